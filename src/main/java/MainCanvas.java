/*
 * Drives the game's front end on a full-screen canvas: a loading screen, a sliding main menu,
 * settings, scrollable help, a top-score list, an unlockable image gallery and credits, plus
 * hand-off to and from the play canvas. A single static state value selects what paint draws, how
 * keyPressed reacts and what run does. run is queued through Display.callSerially so that states
 * needing work (loading, starting or leaving a game) advance on the UI thread, and the main menu
 * keeps queueing itself to animate. Settings, top scores and gallery progress live in separate
 * record stores as small DataOutputStream records, and a fourth store is checked here just for
 * whether it holds records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Also acts as a RecordComparator whose compare orders records by a leading int, highest first.
 */
class MainCanvas extends FullCanvas implements Runnable , RecordComparator {	
	/**
	 * State codes stored in the static state field; paint, keyPressed and run each switch on it.
	 */
	static final int STATE_LOADING       = 0;
	static final int STATE_WAIT_GAME     = 2;
	static final int STATE_START_GAME    = 3;
	static final int STATE_RETURN_MENU   = 4;
	static final int STATE_MENU_SLIDE    = 5;
	static final int STATE_MAIN_MENU     = 6;
	static final int STATE_CREDITS       = 7;
	static final int STATE_SETTINGS      = 8;
	static final int STATE_HELP          = 9;
	static final int STATE_TOP_SCORE     = 10;
	static final int STATE_GALLERY       = 11;
	static final int STATE_TOP_SCORE_LOAD= 12;
	static final int STATE_SENDING_SCORE = 13;
	static final int STATE_EXIT     	 = 14;
	static final int COLOR_HIGHLIGHT     = 0xFF3344;
	/**
	 * Alias of STATE_TOP_SCORE, so both names select the same screen.
	 */
	static final int STATE_SCORE_LIST    = STATE_TOP_SCORE;
	
	/**
	 * Static, so the current screen is shared with other classes. It is set to STATE_EXIT once the
	 * play canvas takes over, after which paint returns at once and run only collects garbage.
	 */
	static int state;
	/**
	 * menuIndex indexes menuItems; previousMenuIndex holds the item being slid out while a slide
	 * animation runs.
	 */
	static int menuIndex;
	static int previousMenuIndex;
	/**
	 * Row highlighted on the settings screen, from 0 to 3.
	 */
	static int selectedOption;
	
	/**
	 * Dropped before a game starts and reloaded on return, which frees memory while the play
	 * canvas runs.
	 */
	public Image backgroundImage;
	
	private Image creditsImage;	
	
	private Vector menuItems = null;
	private boolean leftPressed, rightPressed;
	
	/**
	 * Arrow bounce: state 0 rests, state 1 moves the arrow outward one pixel per paint up to 3,
	 * and state 2 moves it back to 0 before it returns to rest.
	 */
	private int leftArrowState;
	private int leftArrowOffset;
	private int rightArrowState;
	private int rightArrowOffset;
	
	/**
	 * Slide step counters: 0 when idle and 1 to 10 while a menu label slides. Each main-menu paint
	 * advances one step.
	 */
	private int rightTextSlide;
	private int leftTextSlide;
	
	static DigitSprite arrowSprite;
	
	static DigitSprite bonusIcons;	
	
	/**
	 * Height of the black soft-key bar at the bottom of the 208-pixel-high screen.
	 */
	private int bottomBarHeight = 15;
	
	/**
	 * Persisted in record store A in this order: musicOn, musicVolume, vibrationOn.
	 */
	static boolean musicOn;
	static int musicVolume;
	static boolean vibrationOn;
	
	/**
	 * Parallel lists in which entry i of topScoreNames belongs to entry i of topScoreValues.
	 * sortScores keeps them highest first and trims them to five.
	 */
	public Vector topScoreNames = new Vector();
	public Vector topScoreValues = new Vector();
	static String pendingText = "";
	
	/**
	 * textY is the help text's top y and goes negative as the user scrolls down. rowHeight and
	 * pageHeight are set by drawWrappedText, and textFits records whether its final line fit
	 * inside the text area, which is what stops down-scrolling.
	 */
	private int scrollOffset = 0;
	private int textY = 5;
	private int textPadding = 2;
	private int lineGap = 15;
	private int pageCount = 0;
	private int rowHeight;
	private int pageHeight;
	private boolean textFits = false;
	private boolean showHelpPopup = false;
	private int textAreaHeight = 188;
	
	/**
	 * Highest gallery image index unlocked, or -1 when none. It is saved together with
	 * galleryEnabled in record store D.
	 */
	static int lastUnlockedIndex = -1;
	static boolean galleryEnabled;
	
	static String playerName;
	static String playerCode;
	
	/**
	 * Current gallery image, from 0 to lastUnlockedIndex, or -1 before the gallery has shown an
	 * image.
	 */
	private int galleryIndex = -1;
	private Image galleryImage;
	private StringBuffer galleryLabel;
	private boolean galleryToggled;
	
	
	
	/**
	 * Set when the static background must be drawn again on the next paint, for example after
	 * showNotify or a screen change. The main menu and credits clear it once they have drawn.
	 */
	private boolean needsRedraw = true;
	
	/**
	 * Sets defaults and reads gallery progress and saved-game presence right away; images and
	 * scores are loaded later by run under STATE_LOADING.
	 */
	public MainCanvas () {	
		setFullScreenMode(true);
		
		lastUnlockedIndex = -1;
		galleryEnabled = false;
		
		playerName = "player";
		playerCode = "000000";
		
		
		// A missing store D leaves lastUnlockedIndex at -1, which the gallery shows as nothing
		// unlocked.
		loadGalleryProgress();
		
		// Decides whether continue can be reached: the menu's lower wrap bound is 0 with a saved
		// game and 1 without.
		GameMidlet.savedGameExists = hasSavedGame();

		leftPressed = false; rightPressed=false;		
		// Starts on new game (index 1), because continue at index 0 may be unavailable.
		menuIndex = 1;
		previousMenuIndex = 1;
		selectedOption = 0;
		menuItems = new Vector();
		menuItems.addElement("continue");
		menuItems.addElement("new game");
		menuItems.addElement("settings");
		menuItems.addElement("instructions");
		menuItems.addElement("top score");
		menuItems.addElement("gallery");
		menuItems.addElement("credits");
		menuItems.addElement("exit");
		// Defaults used until loadSettings reads store A; createSettingsRecord writes these values
		// when no record exists.
		musicOn = true;
		musicVolume = 50;
		vibrationOn = true;
		
		state = STATE_LOADING;		
	}	
	
	/**
	 * Fallback used by loadSettings when the store can't be read.
	 */
	private static final void enableVibration() {
		vibrationOn = true;
	}
	
	/**
	 * Opens or creates store A and adds one record from the current static values when the store
	 * is empty. An existing record is left unchanged, and errors are swallowed, so the settings
	 * then exist only in memory.
	 */
	private static final void createSettingsRecord() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("A", true); 
			if(rms.getNumRecords()==0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(musicOn);
				dos.writeInt(musicVolume);
				dos.writeBoolean(vibrationOn);
				rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			rms.closeRecordStore();
		} catch(Exception ey) { } 
	}
	
	/**
	 * Reads boolean, int, boolean from the first enumerated record of store A. Any failure, such
	 * as a missing store on first run, turns vibration on and creates the store with the current
	 * values, which gives saveSettings a record to overwrite.
	 */
	static final void loadSettings() {
		RecordStore rms = null;
		boolean ok = true;
		try {
			rms = RecordStore.openRecordStore("A", false); 
			// Takes the first id of an unordered enumeration; the store is expected to hold a
			// single record.
			byte[] bytes = rms.getRecord(rms.enumerateRecords(null, null, false).nextRecordId());
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));
			musicOn = reader.readBoolean();
			musicVolume = reader.readInt();
			vibrationOn = reader.readBoolean();
			rms.closeRecordStore();
		} catch(Exception ex) {
			ok = false;
		}
		if(!ok) {
			enableVibration();
			createSettingsRecord();
		}
	}
	
	/**
	 * Overwrites record id 1, which RMS assigns to the first record added to a new store, so this
	 * depends on createSettingsRecord having run. Failures are ignored.
	 */
	static final void saveSettings(){
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("A", false); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(musicOn);
			dos.writeInt(musicVolume);
			dos.writeBoolean(vibrationOn);
			rms.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			rms.closeRecordStore();
		} catch(Exception ey) { }
	}
	
	/**
	 * True when store C opens and holds at least one record. A missing store throws, which yields
	 * false, and the store is closed in either case.
	 */
	public boolean hasSavedGame() {
		boolean hasGame = false;
		RecordStore rms = null;
		try {			
			rms = RecordStore.openRecordStore("C", false);
			if(rms.enumerateRecords(null, null, false).numRecords() > 0) {
				hasGame = true;
			}
		} catch (Exception e) {
			hasGame = false;
		}
		if(rms != null) {
			try {
				rms.closeRecordStore();
			} catch(Exception ec) { }
		}
		rms = null;
		System.gc();
		return hasGame;
	}	
	
	/**
	 * Reads an int and a boolean from the first record of store D into the static gallery fields.
	 * On any error lastUnlockedIndex falls back to -1, while galleryEnabled keeps its current
	 * value.
	 */
	public void loadGalleryProgress() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("D", false); 
			byte[] bytes = rms.getRecord(rms.enumerateRecords(null, null, false).nextRecordId());
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));
			lastUnlockedIndex = reader.readInt();
			galleryEnabled = reader.readBoolean();
		} catch(Exception ex) {
			lastUnlockedIndex = -1;
		}
		if(rms != null) {
			try {
				rms.closeRecordStore();
			} catch(Exception eu) { }
		}
		rms = null;
		System.gc();
	}
	
	/**
	 * Records the gallery image tied to the current level. Images repeat every 7 levels, so level
	 * 9 gives (9-1)%7 = 1. Without force it writes only when that index is above
	 * lastUnlockedIndex. With force it writes even a lower index: lastUnlockedIndex 5 at level 2
	 * is saved as 0.
	 */
	public void saveGalleryProgress(boolean force) {
		int imageIndex = (GameMidlet.level-1) % 7;
		// nothing new unlocked and no forced write
		if(imageIndex <= lastUnlockedIndex & !force) {
			return;
		}
		// Updated before the store write, so the in-memory value changes even if the write fails.
		lastUnlockedIndex = imageIndex;
		
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("D", true); 
			// Deletes the existing records one at a time and enumerates afresh each time, because
			// the deleted id no longer exists. The store then ends with just the new record.
			if(rms.getNumRecords() > 0) {
				do {
					rms.deleteRecord(rms.enumerateRecords(null, null, false).nextRecordId());
				} while(rms.getNumRecords() > 0);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(imageIndex);
			dos.writeBoolean(galleryEnabled);
			rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			rms.closeRecordStore();
		} catch(Exception ey) { }
		finally {
			if(rms != null) {
				try {
					rms.closeRecordStore();
				} catch(Exception ef) { }
			}	
		}		
	}
	
	/**
	 * Seeds five placeholder entries from 50 to 250, and sorting puts 250 first. loadTopScores
	 * then replaces them if store B has records.
	 */
	public void loadDefaultTopScores() {
		clearTopScores();		
		addTopScore("nova", 50);
		addTopScore("nova", 100);
		addTopScore("nova", 150);
		addTopScore("nova", 200);
		addTopScore("nova", 250);
		sortTopScores();
	}
	
    /**
     * Swaps entries elem1 and elem2 in both vectors together, so each name stays with its score.
     */
    private void swapScores(Vector scrs, Vector names, int elem1, int elem2) {
        Integer s1 = (Integer)scrs.elementAt(elem1);
        Integer s2 = (Integer)scrs.elementAt(elem2);
        String n1 = (String)names.elementAt(elem1);
        String n2 = (String)names.elementAt(elem2);
        
        
        scrs.setElementAt(s2, elem1);
        names.setElementAt(n2, elem1);
        
        scrs.setElementAt(s1, elem2);
        names.setElementAt(n1, elem2);
    }
	
	/**
	 * Orders both vectors highest first by comparing each position x with every later y and
	 * swapping when the later score is larger, then drops every entry past the fifth. Example:
	 * 50,250,100 becomes 250,50,100 at x=0 and then 250,100,50 at x=1.
	 */
	public void sortScores(Vector scores, Vector names) {
		for (int x = 0; x < scores.size() - 1; x++) {
			for (int y = x + 1; y < scores.size(); y++) {
				Integer s1 = (Integer)scores.elementAt(x);
				Integer s2 = (Integer)scores.elementAt(y);

				if(s2.intValue() > s1.intValue()) {					
					swapScores(scores, names, x, y);
				}

			} 
		}
		// Removing index 5 repeatedly shifts later entries down until exactly five remain.
		if(scores.size() > 5) {
			do {
				scores.removeElementAt(5);
				names.removeElementAt(5);
			} while(scores.size() > 5);
		}
	}
	
	public void sortTopScores() {
		sortScores(topScoreValues, topScoreNames);
	}
	
	public void clearTopScores() {
		topScoreNames.removeAllElements();
		topScoreValues.removeAllElements();
	}
	
	/**
	 * Appends without sorting; call sortTopScores afterwards to restore the order and the
	 * five-entry limit.
	 */
	public void addTopScore(String name, int value) {
		topScoreNames.addElement(name);
		topScoreValues.addElement( new Integer(value) );
	}
	
	/**
	 * Inserts at index in both vectors and shifts later entries down; nothing is trimmed here.
	 */
	public void insertTopScore(int index, String name, int value) {
		topScoreNames.insertElementAt(name, index);
		topScoreValues.insertElementAt(new Integer(value), index);
	}

	
	/**
	 * Compares against the last entry, which is the lowest once sorted, and a score equal to it
	 * qualifies. The list must hold at least one entry for elementAt(size-1) to succeed.
	 */
	public boolean qualifiesForTopScores(int value) {
		Integer val = null; 
		val = (Integer)topScoreValues.elementAt(topScoreNames.size()-1);
		if(val.intValue() <= value) {
			return true;
		}
		return false;
	}
	
	public String getScoreName(int index) {
		return (String)topScoreNames.elementAt(index);
	}
	
	public int getScoreValue(int index) {
		Integer val = null; 
		val = (Integer)topScoreValues.elementAt(index);
		return val.intValue();
	}

	/**
	 * Replaces the in-memory list only when store B exists and has records; otherwise the defaults
	 * stay. Each record holds a UTF name followed by an int score. The result is re-sorted and
	 * trimmed, and the streams and store are closed in finally.
	 */
	public void loadTopScores() {
		RecordStore rms = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			rms = RecordStore.openRecordStore("B", false); 
			if(rms.getNumRecords() > 0) {
				clearTopScores();
				
				try {
					RecordEnumeration rec = rms.enumerateRecords(null, null, false);
					
					// A do-while is fine here because the record count was checked above to be
					// positive.
					do {
						byte[] bytes = rms.getRecord(rec.nextRecordId());

						bais = new ByteArrayInputStream(bytes);
						dis = new DataInputStream(bais);
						dis.reset();
						addTopScore(dis.readUTF(), dis.readInt());						
						
					} while(rec.hasNextElement());
					
					sortTopScores();
				} catch(RecordStoreNotOpenException ey) { }				
			}
		} catch(IOException ey) { } catch(RecordStoreException eu) { }
		finally {
			if(dis != null) {
				try {
					dis.close();
				} catch(IOException ef) { }
			}
			
			if(bais != null) {
				try {
					bais.close();
				} catch(IOException ex) {}
			}
			
			if(rms != null) {
				try {
					rms.closeRecordStore();
				} catch(RecordStoreException eu) { }
			}
		}		
	}
	
	/**
	 * Rewrites store B from scratch: it deletes all old records, then adds one record per entry in
	 * list order, each holding a UTF name followed by an int.
	 */
	public void saveTopScores(){
		RecordStore rms = null;
		ByteArrayOutputStream baos = null;		
		DataOutputStream dos = null;
		try {
			rms = RecordStore.openRecordStore("B", true); 
			if(rms.getNumRecords() > 0) {
				do {
					rms.deleteRecord(rms.enumerateRecords(null, null, false).nextRecordId());
				} while(rms.getNumRecords() > 0);
			}
			
			for(int i=0;i < topScoreNames.size(); i++) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF( getScoreName(i) );
				dos.writeInt( getScoreValue(i) );
				rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
		} catch(IOException ey) { } catch(RecordStoreException ex) { }
		finally {
			if(dos != null) {
				try {
					dos.close();
				} catch(IOException ef) {}				 
			}
			
			if(baos != null) {
				try {
					baos.close();
				} catch(IOException ef) {}
			}
			
			if(rms != null) {
				try {
					rms.closeRecordStore();
				} catch(RecordStoreException eu) { }
			}
		}	
		
	}
	
	/**
	 * Reads a leading int from each record and puts higher values first: PRECEDES when the first
	 * is larger and FOLLOWS when it is smaller. If a read fails, that side stays 0. Example: 300
	 * against 120 gives PRECEDES.
	 */
	public int compare(byte[] arg1, byte[] arg2) {
		int scr1 = 0;
		int scr2 = 0;
		try {
			DataInputStream dis = null;
			
			dis = new DataInputStream(new ByteArrayInputStream(arg1));
			scr1 = dis.readInt();
			dis.close();
			
			dis = new DataInputStream(new ByteArrayInputStream(arg2));
			scr2 = dis.readInt();
			dis.close();
		} catch (Exception ex) { }
		
		if(scr1 == scr2) return EQUIVALENT;
		if(scr1 < scr2) return FOLLOWS;
		return PRECEDES;
	}
	
	/**
	 * Runs on the UI thread through callSerially, and what it does depends on state. States not
	 * listed here do nothing, which ends the callSerially chain until a key handler queues it
	 * again.
	 */
	public void run() {
		switch(state) {
			// First run: registers this canvas, loads the sprite sheet, menu arrows, bonus icons
			// and both images, seeds and then loads the scores, and moves to the main menu.
			// Seeding first means a missing store B still leaves five entries.
			case STATE_LOADING:
				GameMidlet.mainCanvas = this;
				GameMidlet.spriteSheet = new SpriteSheet("g");				 
				Image menuImage = GameMidlet.spriteSheet.getImage(3);				
				// Frames of 8 by 9 pixels; paint draws frame 0 as the left arrow and frame 1 as
				// the right arrow.
				arrowSprite = new DigitSprite(menuImage, 8, 9);
				
				Image bonusImg = GameMidlet.spriteSheet.getImage(8);
				// Square frames whose side is the image height; the help legend uses frames 0 to
				// 3.
				bonusIcons = new DigitSprite(bonusImg, bonusImg.getHeight(), bonusImg.getHeight());
				
				backgroundImage = GameMidlet.loadImage("/s.png");
				
				creditsImage = GameMidlet.loadImage("/l.png");
				
				loadDefaultTopScores();
				loadTopScores();
				state = STATE_MAIN_MENU;
				System.gc();
				needsRedraw = true;
				repaintNow();		
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			// New game: frees the menu images and music player before building the play canvas,
			// then parks this canvas in STATE_EXIT so its paint and run stop working.
			case STATE_WAIT_GAME:
				backgroundImage = null;
				creditsImage = null;
				System.gc();
				GameMidlet.sound.releasePlayer();
			
				GameMidlet.gameCanvas = new PlayCanvas();				
				state = STATE_EXIT;				
				Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.gameCanvas);
				
			break;
			
			// Continue: the same as a new game, plus loading the saved progress into the play
			// canvas.
			case STATE_START_GAME:
				backgroundImage = null;
				creditsImage = null;
				System.gc();
				
				GameMidlet.sound.releasePlayer();
			
				GameMidlet.gameCanvas = new PlayCanvas();				
				GameMidlet.gameCanvas.loadProgress();
				state = STATE_EXIT;				
				Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.gameCanvas);
			break;
			
			// Reached when showNotify queues run with this state. It saves the game's progress,
			// marks a saved game as present so continue becomes reachable, releases the play
			// canvas and reloads the menu images.
			case STATE_RETURN_MENU:
				GameMidlet.gameCanvas.saveProgress(true);
				GameMidlet.savedGameExists = true;
				GameMidlet.gameCanvas.release();
				GameMidlet.gameCanvas = null;
					
				backgroundImage = GameMidlet.loadImage("/s.png");
				
				creditsImage = GameMidlet.loadImage("/l.png");
				
				System.gc();
				state = STATE_MAIN_MENU;
				needsRedraw = true;
				repaintNow();		
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			
			// Menu loop: each run keeps the music going, repaints once to advance the slide and
			// arrow animations, and queues itself again, so the menu keeps animating while state
			// stays here.
			case STATE_MAIN_MENU:
				GameMidlet.sound.playLoop();
				
				repaintNow();		
				Display.getDisplay(GameMidlet.instance).callSerially(this);
				
				// Drops a leftover play canvas reference so that it can be collected.
				if(GameMidlet.gameCanvas != null) {
					GameMidlet.gameCanvas = null;
					System.gc();
				}
			break;		
			
			// Like returning to the menu, but progress is not saved and the top-score list opens;
			// the return skips the break.
			case STATE_TOP_SCORE_LOAD:
				GameMidlet.gameCanvas.release();
				GameMidlet.gameCanvas = null;
				backgroundImage = GameMidlet.loadImage("/s.png");
				
				creditsImage = GameMidlet.loadImage("/l.png");
				
				System.gc();
				state = STATE_TOP_SCORE;
				repaintNow();		
				Display.getDisplay(GameMidlet.instance).callSerially(this);

				return;
			
			case STATE_EXIT:
				System.gc();
			break;
		}		
	}
	
	/**
	 * Requests a repaint and blocks until it is drawn, so a state change is on screen before the
	 * caller continues. Each call also advances the paint-driven animation counters by one step.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * When the canvas becomes visible, forces a full redraw and restarts run for the states whose
	 * work happens there: loading, returning from a game and loading the score list.
	 */
	protected void showNotify() { 
		needsRedraw = true;
		
		switch(state) {
			case STATE_LOADING:
				Display.getDisplay(GameMidlet.instance).callSerially( this );
			break;
			
			case STATE_RETURN_MENU:
				Display.getDisplay(GameMidlet.instance).callSerially( this );
			break;
			
			case STATE_TOP_SCORE_LOAD:
				Display.getDisplay(GameMidlet.instance).callSerially( this );
			break;
		}
		
		repaint();
	}	

	protected void hideNotify() { }

	/**
	 * Word-wraps text into lines no wider than the clip and draws them from y downward until the
	 * next row would pass textAreaHeight. A line breaks at the last space, period, comma or N
	 * before the overflow. Rows at y<=0 are skipped, so a negative start scrolls the text. Returns
	 * the y below the final line plus lineGap.
	 */
	public int drawWrappedText(Graphics g, int y, String text) {				
		StringBuffer line = new StringBuffer();
		
		int lineWidth = 0;
		int lastSpaceIndex = 0;
		int startIndex = 0;
		int endIndex = 0;
		int clipX = g.getClipX();
		int clipWidth = g.getClipWidth();
		int j = text.length();
		
		// A row is 9 pixels, so the 188-pixel area gives pages of (188/9)*9 = 180 pixels, or 20
		// rows.
		rowHeight = 7+2;						
			
		pageHeight = (textAreaHeight / rowHeight) * rowHeight;
				
		for(int i = 0; i < j && y + rowHeight <= textAreaHeight; i++) {
			char ch = text.charAt(i);
			
			int charWidth = GameMidlet.textWidth(String.valueOf(ch));

			// 'N' forces a line break
			if (ch == ' ' || ch == '.' || ch == ',' || ch == 'N') {
				lastSpaceIndex = i;
			}
			
			// Appends while the line still fits. A forced break or an overflowing character goes
			// to the else branch, which does not add that character.
			if (lineWidth + charWidth <= clipWidth && ch != 'N') {
				line.append(ch);		
				lineWidth += charWidth;
			}
			else {
				// Cuts the line back to the last break point, measured from where this line
				// started. If the break point lies past the buffered text, nothing is cut.
				endIndex = lastSpaceIndex - startIndex;
				if (endIndex > line.length()) {
					endIndex = line.length();
				}
				

				line.delete(endIndex, line.length());
				// Scanning resumes right after the break point, since the loop's i++ steps past
				// it, and the cut-off characters are read again for the next line. Example: a
				// break at a space at index 20 resumes at index 21.
				i = lastSpaceIndex;
				if ((y + rowHeight <= textAreaHeight) && (y>0)) {
					GameMidlet.drawText(line.toString().trim(), clipX, y, g);
				}
				line.setLength(0);
				y += rowHeight;
				startIndex = i;
				lineWidth = 0;
			}
		}
		
		// textFits ends true only when the text ran out with room left for its final partial line,
		// which is then drawn.
		textFits = false;
		if (y + rowHeight <= textAreaHeight){
			GameMidlet.drawText(line.toString(), clipX, y, g);				
			textFits = true;
		}
		
		line.setLength(0);
		line = null;
		// Example: finishing at y=150 with lineGap 12 returns 162.
		return y+lineGap;
	}
	
	/**
	 * Draws the help page in layers: a grey background, a bottom bar with legend and back labels,
	 * the wrapped text clipped to 166 by 188 at (5,5), and, when toggled, the bonus legend popup
	 * over everything.
	 */
	void drawHelpScreen(Graphics g) {
		g.setColor(0x333333);
		g.fillRect(0, 0, 176, 208);		
		
		g.setClip(0, 208-bottomBarHeight, 176, bottomBarHeight);
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );		
		g.setColor(0x000000);
		g.fillRect(0, 208-bottomBarHeight, 176, bottomBarHeight);

		// Bar text y is 208-15+(15-12)/2 = 194, which centres a 12-pixel line in the 15-pixel bar.
		GameMidlet.drawLeft("legend", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
		GameMidlet.drawRight("back", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
		
		g.setClip(5 , 5, 166, 188);
		

		lineGap = (10 + 2);
		int maxY = drawWrappedText(g, textY, "control ship with cursor keys and conquer enemy teritory. avoid collisions with enemies while creating border. also take care of boss enemies and their deadly shots. you can get some extra lifes, score, time and even shields (which makes you invulnerable for a moment) by taking bonus items. in the top of the screen you can see (from left to right) your actual score, your lifes, actual level (followed by stage) and percentual completition of current stage.");
		
		// Computed on a paint while pageCount is 0. Example: text ending at maxY 400 gives 400/180
		// = 2 pages.
		if(pageCount==0) {
			pageCount = maxY / pageHeight;
		}
		
		
		// For 2 pages and rowHeight 9 this gives -(180*1) - 27 = -207.
		scrollOffset = - ( (pageHeight) * (pageCount-1) ) - (3 * rowHeight);
		
		// The 120 by 80 popup is centred at (28,64). Icons sit 15 pixels apart starting at y 79,
		// and each label is drawn 5 pixels above its icon, so frame k lines up with the k-th
		// label.
		if(showHelpPopup) {
			int popupWidth = 120;
			int popupHeight = 80;
			int helpx = (176 - popupWidth)/2;
			int helpy = (208 - popupHeight)/2;
			g.setClip(0, 0, 176, 208);
			g.setColor(0x000000);
			g.fillRect(helpx, helpy, popupWidth, popupHeight);			
			g.setColor(0xDDDDDD);
			g.drawRect(helpx, helpy, popupWidth, popupHeight);
			
			int startx = 15;
			int starty = 15;
			
			bonusIcons.setFrame(0);
			bonusIcons.setPosition(helpx+startx, helpy+starty);
			bonusIcons.draw(g);
			
			bonusIcons.setFrame(1);
			bonusIcons.setPosition(helpx+startx, helpy+starty*2);
			bonusIcons.draw(g);
			
			bonusIcons.setFrame(2);
			bonusIcons.setPosition(helpx+startx, helpy+starty*3);
			bonusIcons.draw(g);
			
			bonusIcons.setFrame(3);
			bonusIcons.setPosition(helpx+startx, helpy+starty*4);
			bonusIcons.draw(g);
			
			GameMidlet.drawText("+500", helpx+startx*2, helpy+10, g);
			GameMidlet.drawText("+life", helpx+startx*2, helpy+10+starty, g);
			GameMidlet.drawText("+shield", helpx+startx*2, helpy+10+starty*2, g);
			GameMidlet.drawText("+time", helpx+startx*2, helpy+10+starty*3, g);
		}
	}
	
	/**
	 * Draws four rows 15 pixels apart from y=20 over a dimmed background, with the highlight bar
	 * behind the row selectedOption names. Option 2, for example, puts the bar at y=50. The row
	 * order matches the positions keyPressed uses.
	 */
	void drawSettingsScreen(Graphics g) {
		g.setColor(0x333333);
		g.fillRect(0, 0, 176, 208);		
		
		g.drawImage(backgroundImage, 0 , 0 , Graphics.TOP | Graphics.LEFT);
		
		GameMidlet.fillTranslucent(g, 0, 0, 176, 208, 0xAA333333);
		
		int y = 20;
		int step = 15;

		g.setColor(COLOR_HIGHLIGHT);
		g.fillRect(2, (y + step * selectedOption), getWidth()-2, step);

		GameMidlet.drawLeft("vibration", y, g, this);
		String vibrString = (vibrationOn ? "on" : "off");		
		GameMidlet.drawRight(vibrString, y, g, this);

		y += step;
		
		GameMidlet.drawLeft("music", y, g, this);
		String musicString = (musicOn ? "on" : "off");		
		GameMidlet.drawRight(musicString, y, g, this);
		
		y += step;
		
		GameMidlet.drawLeft("music vol.", y, g, this);
		GameMidlet.drawRight(musicVolume+"%", y, g, this);
		
		y += step;
		
		GameMidlet.drawLeft("save", y, g, this);
	}
	
	/**
	 * Lists score rows 13 pixels apart from y=15, with the name on the left and the value on the
	 * right. The bottom bar shows sending... while sending and back otherwise.
	 */
	void drawScoreList(Graphics g, boolean isSending) {
		g.setColor(0x333333);
		g.fillRect(0, 0, 176, 208);
		
		g.drawImage(backgroundImage, 0 , 0 , Graphics.TOP | Graphics.LEFT);
		
		GameMidlet.fillTranslucent(g, 0, 0, 176, 208, 0xAA333333);		
		
		int m = 3;
		int size = topScoreNames.size();

		int step = 10 + m;
		int startYOfs = 15;

		for(int i=0;i < size; i++) {
			int drawY = startYOfs+ i*step;
			GameMidlet.drawLeft( getScoreName(i), drawY+1, g, this);
			GameMidlet.drawRight( String.valueOf(getScoreValue(i)), drawY+1, g, this);			
		}
		
		g.setClip(0, 0, 176, 208);
		
		g.setColor(0x000000);
		g.fillRect(0, 208-bottomBarHeight, 176, bottomBarHeight);
		
		if(isSending) {
			GameMidlet.drawCentered("sending...", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
		} else {
			GameMidlet.drawRight("back", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
		}		
	}

	/**
	 * Shows the current image with a counter of galleryIndex+1 over lastUnlockedIndex+1, such as
	 * 2/4, or a notice when nothing is unlocked. handleMenuSelect must have created galleryLabel
	 * and loaded galleryImage before this runs.
	 */
	void drawGalleryScreen(Graphics g) {
		g.setColor(0x333333);
		g.fillRect(0, 0, 176, 208);		
		
		int h = bottomBarHeight;
		
		if(lastUnlockedIndex < 0) {
			GameMidlet.drawCentered("no ulocked image", 208-h-12, g, this);
		} else {
			g.drawImage(galleryImage, 0 , 0 , Graphics.TOP | Graphics.LEFT);
			
			galleryLabel.setLength(0);
			galleryLabel.append(String.valueOf((galleryIndex + 1)));
			galleryLabel.append("/");
			galleryLabel.append(String.valueOf((lastUnlockedIndex + 1)));
			
			GameMidlet.drawRight(galleryLabel.toString(), 208-h-12, g, this);
		}
		
		g.setClip(0, 0, 176, 208);
		g.setColor(0x000000);
		g.fillRect(0, 208-bottomBarHeight, 176, bottomBarHeight);
		GameMidlet.drawRight("back", 208-h+(h-12)/2, g, this);
	}

	/**
	 * The switch covers loading, the wait screen and the main menu; the if blocks below draw the
	 * remaining screens.
	 */
	public void paint(Graphics g) {
		if (state == STATE_EXIT) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		
		switch(state) {
			case STATE_LOADING:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0,  0, 176, 208);
				int width = 158;
				int yOffset = 4;
				g.setColor(0xFFFFFF);
				// The outline sits at x=8, y=191 and is 158 wide, and the red fill spans
				// loadProgress*156/loadTotal: 3 of 6 fills 78 pixels. Math.max keeps a zero total
				// from dividing by zero.
				g.drawRect(4*2, 187+yOffset, width, 7);
				g.setColor(0x0);
				g.fillRect(4*2+2, 187+yOffset+2, width-2, 4);
				g.setColor(0xff0000);
				g.fillRect(4*2+2, 187+yOffset+2, GameMidlet.loadProgress * (width-2) / Math.max(GameMidlet.loadTotal, 1), 4);
			break;
			
			// Every state that hands over to or from the play canvas shares this wait screen.
			case STATE_WAIT_GAME:
			case STATE_START_GAME:
			case STATE_RETURN_MENU:
			case STATE_TOP_SCORE_LOAD:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0,  0, 176, 208);
				GameMidlet.drawCentered("wait please...", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
			break;
			
			case STATE_MAIN_MENU:
			
					
				if(needsRedraw) {
					g.drawImage(backgroundImage, 0 , 0 , Graphics.TOP | Graphics.LEFT);
					
					
					needsRedraw = false;
				}
				
					g.setClip(0, 208-bottomBarHeight, 176, bottomBarHeight);

				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);
					
				g.setClip(0, 0, 176, 208);
				
				// Started by the right key: the old label moves right by getWidth()/10 per step
				// (17 pixels on a 176-wide screen) while the new label enters from one screen
				// width to the left. After step 10 the counter returns to 0.
				if(leftTextSlide > 0) {
					int offset = (getWidth() / 10)  * leftTextSlide;					
					
					int textWidth = GameMidlet.textWidth(menuItems.elementAt(previousMenuIndex).toString());
					int off = ((getWidth() - textWidth) / 2);
					
					GameMidlet.drawText(menuItems.elementAt(previousMenuIndex).toString(), off+offset, 208-bottomBarHeight+(bottomBarHeight-12)/2, g);
			
					
					int nextTextWidth = GameMidlet.textWidth(menuItems.elementAt(menuIndex).toString());
					int nextOff = ((getWidth() - nextTextWidth) / 2-getWidth());
					
					GameMidlet.drawText(menuItems.elementAt(menuIndex).toString(), nextOff+offset, 208-bottomBarHeight+(bottomBarHeight-12)/2, g);
					
					if(leftTextSlide < 10) {	
						leftTextSlide++;
					} else {
						leftTextSlide = 0;
					}
				}
				
				// Mirror of the slide above, started by the left key: the old label leaves to the
				// left and the new one comes in from the right.
				if(rightTextSlide > 0) {
					int offset = (getWidth() / 10)  * rightTextSlide;
					
					int textWidth = GameMidlet.textWidth(menuItems.elementAt(previousMenuIndex).toString());
					int off = ((getWidth() - textWidth) / 2);
					
					GameMidlet.drawText(menuItems.elementAt(previousMenuIndex).toString(), off-offset, 208-bottomBarHeight+(bottomBarHeight-12)/2, g);
					
					int nextTextWidth = GameMidlet.textWidth(menuItems.elementAt(menuIndex).toString());
					int nextOff = ((getWidth() - nextTextWidth) / 2 +getWidth() );
					
					GameMidlet.drawText(menuItems.elementAt(menuIndex).toString(), nextOff-offset, 208-bottomBarHeight+(bottomBarHeight-12)/2, g);
			
					if(rightTextSlide < 10) {
						rightTextSlide++;
					} else {
						rightTextSlide = 0;
					}					
				}
				
				// The centred label appears only between slides, so it never overlaps the moving
				// labels.
				if(rightTextSlide==0 && leftTextSlide==0) {
					GameMidlet.drawCentered(menuItems.elementAt(menuIndex).toString(), 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
				}
				arrowSprite.setFrame(0);
				// The left arrow moves left by its offset and the right arrow moves right, so each
				// one bounces outward when its key is pressed.
				arrowSprite.setPosition(10-leftArrowOffset, 208-bottomBarHeight/2);
				
				arrowSprite.draw(g);
				
				// Over successive paints a bounce draws offsets 0,1,2,3,3,2,1,0 and then rests in
				// state 0.
				if(leftArrowState==1) {
					if(leftArrowOffset < 3) {
						leftArrowOffset++;
					} else {
						leftArrowState = 2;
					}
				} else if(leftArrowState==2) {
					if(leftArrowOffset>0) {
						leftArrowOffset--;
					} else {
						leftArrowState = 0;
					}			
				}

				arrowSprite.draw(g);
				
				arrowSprite.setFrame(1);
				arrowSprite.setPosition(166+rightArrowOffset, 208-bottomBarHeight/2);
				
				if(rightArrowState==1) {
					if(rightArrowOffset < 3) {
						rightArrowOffset++;
					} else {
						rightArrowState = 2;
					}
				} else if(rightArrowState==2) {
					if(rightArrowOffset>0) {
						rightArrowOffset--;
					} else {
						rightArrowState = 0;
					}			
				}
				
				arrowSprite.draw(g);
				
				System.gc();
			break;
		}

		if(state==STATE_SETTINGS) {
			drawSettingsScreen(g);
		}

		if(state==STATE_HELP) {
			drawHelpScreen(g);
		}

		if(state==STATE_TOP_SCORE || state==STATE_SENDING_SCORE) {
			drawScoreList(g, state == STATE_SENDING_SCORE);
		}
		
		if(state==STATE_GALLERY) {
			drawGalleryScreen(g);
		}
		
		// The gradient, text and image are drawn only while needsRedraw is set; later paints
		// redraw just the bottom bar.
		if(state==STATE_CREDITS) {
			if(needsRedraw) {
				int step = 2;
				int r1 = 0x0;
				int g1 = 0x0;
				int b1 = 0x0;
							
				int r2 = 0xF6;
				int g2 = 0x9E;
				int b2 = 0xCC;
			
				for(int i=0;i < 208; i+= step) {
					// Blends from the top colour toward black as i grows. Example: at i=104, red
					// is 0xF6*104/208 = 123.
					int r3 = r1 * i / 208 + r2 * ( 208 - i ) / 208;
					int g3 = g1 * i / 208 + g2 * ( 208 - i ) / 208;
					int b3 = b1 * i / 208 + b2 * ( 208 - i ) / 208;
					// Packs the three channels as 0xRRGGBB.
					int color = ( r3 * 256 * 256 ) + ( g3 * 256 ) + b3;
					g.setColor(color);
					g.fillRect(0, i, 176, step);
				}								
				
				int lineStep = 10;
				int begy = lineStep;
				
				GameMidlet.drawCentered("developed by", begy, g, this);
				GameMidlet.drawCentered("nova games", begy+lineStep, g, this);
				GameMidlet.drawCentered("copyright 2005", begy+2*lineStep, g, this);
				GameMidlet.drawCentered("www.novagames.example", begy+3*lineStep, g, this);	
				GameMidlet.drawCentered("", begy+4*lineStep, g, this);
				
				g.setClip(0, 0, 176, 208);
				g.drawImage(creditsImage, 88, begy+5*lineStep, 
					Graphics.HCENTER | Graphics.TOP);
				
				needsRedraw = false;
			}
			
			g.setClip(0, 0, 176, 208);
			g.setColor(0x000000);
			g.fillRect(0, 208-bottomBarHeight, 176, bottomBarHeight);
		
			GameMidlet.drawRight("back", 208-bottomBarHeight+(bottomBarHeight-12)/2, g, this);
		}			
		
	}
	
	/**
	 * Maps the key to four directions, fire and two soft keys, then acts on the current state.
	 * Soft keys -6 (left) and -7 (right) skip getGameAction and keep the 9999 marker, which
	 * matches no game action.
	 */
	protected void keyPressed(int keys) {
		boolean fireBtn, up, down, right, left;
	
		boolean softRightKey = (keys == -7);
		boolean softLeftKey = (keys == -6);
		
		int gameKey = 9999;
		
		if(keys == -6 || keys == -7) {
			gameKey = 9999;
		} else {
			gameKey = getGameAction(keys);
		}
		
		// Number keys 5, 2, 8, 4 and 6 work as well as the Canvas game actions.
		fireBtn = ( keys == KEY_NUM5 || gameKey == FIRE );
		up = ( keys == KEY_NUM2 || gameKey == UP   );
		down = ( keys == KEY_NUM8 || gameKey == DOWN  );
		
		left = ( keys == KEY_NUM4 || gameKey == LEFT );
		right = ( keys == KEY_NUM6 || gameKey == RIGHT );
		
		leftPressed = left;
		rightPressed = right;
		
		switch(state) {
			case STATE_MAIN_MENU:
				// Left steps back and wraps from the lowest reachable item to exit. Without a
				// saved game continue is skipped, so from new game it wraps to index 7.
				if(left)
				{
					previousMenuIndex = menuIndex;
					if (menuIndex > (GameMidlet.savedGameExists ? 0 : 1))          { menuIndex--; }
				    else                 { menuIndex = menuItems.size() - 1; }
					leftArrowState = 1;
					leftArrowOffset = 0;
				
					rightArrowState = 0;
					rightArrowOffset = 0;

					// The left key starts the slide that moves labels leftward.
					rightTextSlide = 1;
					repaintNow();
				}
				
				// Right steps forward and wraps from exit to continue or to new game.
				if(right)
				{
					previousMenuIndex = menuIndex;
					if (menuIndex < menuItems.size() - 1) { menuIndex++; }
					else                                { menuIndex = (GameMidlet.savedGameExists ? 0 : 1); }
					
					leftArrowState = 0;
					leftArrowOffset = 0;
		
					rightArrowState = 1;
					rightArrowOffset = 0;
				
					leftTextSlide = 1;
					repaintNow();
				}

				if(fireBtn) {
					handleMenuSelect();
				}
			break;

			case STATE_HELP:
				
				// Scrolls one row at a time: up stops once textY is back at 0 or above, and down
				// stops once the final line fit. rowHeight comes from the last help paint.
				if(up)
				{				
					if(textY < 0) {
						textY += rowHeight;
					}
				}
				if(down)
				{
					if (!textFits) {
						textY -= rowHeight;
					}
				}
				
				// Shows or hides the bonus legend popup.
				if(softLeftKey) {
					showHelpPopup = !showHelpPopup;
					
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				
				if(fireBtn || softRightKey) {

					state = STATE_MAIN_MENU;
					needsRedraw = true;
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				repaintNow();
			break;

			case STATE_TOP_SCORE:
				if(fireBtn || softRightKey) {
					
					state = STATE_MAIN_MENU;
					needsRedraw = true;
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				repaintNow();
			break;
			case STATE_SETTINGS: {				
				int vibrationPos = -1;
				int musicPos = -1;
				int volumePos = -1;
				int savePos = -1;

				// Counts the row positions: vibration 0, music 1, volume 2 and save 3, with max
				// ending at 4 for the wrap-around.
				int max = 1;
				vibrationPos = max++ - 1;
				musicPos = max++ - 1;
				volumePos = max++ - 1;
				savePos = max - 1;
				
				if(up) {
					if(selectedOption > 0) selectedOption--;
					else selectedOption = max - 1;
				}
				if(down) {
					if(selectedOption < max - 1) selectedOption++;
					else selectedOption = 0;
				}

				// Right and fire vibrate as feedback when turning vibration on; left toggles it
				// without feedback.
				if(right) {
					if(selectedOption==musicPos) {
						musicOn = !musicOn;
						if(!musicOn) {
							GameMidlet.sound.releasePlayer();
						} else {
							GameMidlet.sound.playLoop();
						}
					}
					
					if(selectedOption==volumePos) {
						// Volume moves in steps of 5 and stops at 100 or 0; from the default 50 it
						// stays a multiple of 5.
						if(musicVolume < 100) musicVolume += 5;
						GameMidlet.sound.setVolume(musicVolume);
					}
					if(selectedOption==vibrationPos) {
						vibrationOn = !vibrationOn;
						if(vibrationOn) GameMidlet.sound.vibrate();
					}					
				}
				
				if(left) {
					if(selectedOption==musicPos) {						
						musicOn = !musicOn;
						if(!musicOn) {
							GameMidlet.sound.releasePlayer();
						} else {
							GameMidlet.sound.playLoop();
						}
					}
					if(selectedOption==volumePos) {
						if(musicVolume > 0) musicVolume -= 5;
						GameMidlet.sound.setVolume(musicVolume);
					}
					if(selectedOption==vibrationPos) {
						vibrationOn = !vibrationOn;
					}					
				}
				
				if(fireBtn) {
					if(selectedOption==vibrationPos) {
						vibrationOn = !vibrationOn;
						if(vibrationOn) GameMidlet.sound.vibrate();
					}
					
					if(selectedOption==musicPos) {
						musicOn = !musicOn;
						if(!musicOn) {
							GameMidlet.sound.releasePlayer();
						} else {
							GameMidlet.sound.playLoop();
						}
					}
										
					// Save writes store A and is this screen's way back to the menu.
					if(selectedOption==savePos) {
						saveSettings();
							
						state = STATE_MAIN_MENU;
						needsRedraw = true;
						repaintNow();
						Display.getDisplay(GameMidlet.instance).callSerially(this);
					}
				}
								
				repaintNow();
			} break;			
			
			// Left and right cycle through images 0 to lastUnlockedIndex with wrap-around. The old
			// image is released and collected before the next one loads, so two full images are
			// never held together.
			case STATE_GALLERY: {
				if(left && lastUnlockedIndex >= 0) {
					if(galleryIndex > 0)
						galleryIndex--;
					else
						galleryIndex = lastUnlockedIndex;
					galleryImage = null;
					System.gc();
					galleryImage = GameMidlet.loadGalleryImage(galleryIndex);
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				if(right && lastUnlockedIndex >= 0) {
					if(galleryIndex < lastUnlockedIndex)
						galleryIndex++;
					else
						galleryIndex = 0;
					
					galleryImage = null;
					System.gc();
					
					galleryImage = GameMidlet.loadGalleryImage(galleryIndex);
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				if(softLeftKey && galleryEnabled) {
					galleryToggled = !galleryToggled;
					needsRedraw = true;
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				// Leaving drops the label buffer and image; handleMenuSelect creates them again on
				// the next visit.
				if(fireBtn || softRightKey) {
					galleryLabel.setLength(0);
					galleryLabel = null;
					galleryImage = null;
					System.gc();

					state = STATE_MAIN_MENU;
					needsRedraw = true;
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				repaintNow();
			} break;			
			
			case STATE_CREDITS: {
				if(fireBtn || softRightKey) {
					state = STATE_MAIN_MENU;
					needsRedraw = true;
					repaintNow();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				
				repaintNow();
			} break;			
		}
	}
	
	/**
	 * Acts on the item at menuIndex in menuItems order: 0 continue, 1 new game, 2 settings, 3
	 * instructions, 4 top score, 5 gallery, 6 credits, 7 exit. For the game items it only sets the
	 * state, and the queued run does the loading after the repaint has shown the wait screen.
	 */
	void handleMenuSelect() {
		
		switch (menuIndex) {
			case 0:
				GameMidlet.mainCanvas = this;
				// Resets the counter the loading bar reads.
				GameMidlet.loadProgress = 0;
				
				state = STATE_START_GAME;							
				GameMidlet.continueRequested = true;
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 1:
				GameMidlet.mainCanvas = this;
				GameMidlet.loadProgress = 0;
				
				state = STATE_WAIT_GAME;
				
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 2:
				state = STATE_SETTINGS;
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;

			case 3:
				state = STATE_HELP;
				// Help opens with the popup hidden and the text scrolled to its top.
				showHelpPopup = false;
				textY = 5;
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 4:
				pageHeight = 188;
				state = STATE_TOP_SCORE;
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 5:
				state = STATE_GALLERY;
				galleryToggled = false;
				galleryLabel = new StringBuffer();
				// With nothing unlocked, galleryIndex and galleryImage are left as they are and
				// the screen shows its notice.
				if(lastUnlockedIndex>=0) {
					galleryIndex = 0;
					galleryImage = GameMidlet.loadGalleryImage(galleryIndex);
				}
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 6:
				state = STATE_CREDITS;
				needsRedraw = true;
				repaintNow();
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			break;
			
			case 7:
				state = STATE_EXIT;
				GameMidlet.quitApp();
			break;
		}	
		repaintNow();
	}

	/**
	 * Sets both press flags from the direction of the released key.
	 */
	protected void keyReleased(int keys)
    {
		boolean left, right;
		
        int gameKey = getGameAction(keys);
    	
		left = ( keys == KEY_NUM4 || gameKey == LEFT );
		right = ( keys == KEY_NUM6 || gameKey == RIGHT );

		leftPressed = !left;
		rightPressed = !right;
    }
}
