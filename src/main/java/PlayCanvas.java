/*
 * Runs one screen of a territory-capture game on a 176x208 display: a 14-pixel score bar on top
 * and a 176x194 playing field below it. The player leaves the claimed ground and draws a trail.
 * When the trail closes, the free field is split in two and the half with fewer enemies, or the
 * smaller half on a tie, is occupied, painted from the level's gallery image and scored. The loop
 * is posted through Display.callSerially: run throttles it, and update either waits on a message
 * screen through advanceScreen or steps enemies, wave fragments, player, territory, bonus, timer
 * and popups in a fixed order. paint copies only the 65x65 grid cells that sprites touched from a
 * cached board image. Key handlers feed the keyState bit set, the messageShowing and paused flags
 * gate the steps, and progress is kept in record store "C" as three ints.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the canvas itself can be queued with callSerially as the game loop; the
 * static game state and the flags below are shared by the loop, the key handlers and paint.
 */
class PlayCanvas extends FullCanvas implements Runnable {

    // < PlayCanvas Methods >

    // constructor
    protected PlayCanvas() {
        // The layout below assumes the whole 176x208 display: the HUD takes rows 0 to 13 and the
        // field starts at row 14.
        setFullScreenMode(true);
        // Makes the first paint black out the full screen once before any cell-based redraw
        // starts.
        clearPending = true;
        // These rectangles are allocated once and reused as scratch on every frame, so collision
        // checks create no garbage.
        hitBox = new Rect(0, 0, 0, 0);
        spareBox = new Rect(0, 0, 0, 0);

        // create HUD sprite
        scoreBarImage = Image.createImage(176, 14);

        // create "waves" as fragments
        Image waveImage = GameMidlet.spriteSheet.getImage(9);
        // Eight wave fragments, one per motion value 0 to 7 given by spawnFragment, so a single
        // burst from the wasp uses the whole pool.
        fragments = new Actor[8];
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = new Actor();
            fragments[i].projectile = true;
            // Frames are square, with the image height as both width and height, so the sheet's
            // frames lie side by side.
            fragments[i].sprite = new Sprite(waveImage, waveImage.getHeight(),
                    waveImage.getHeight());
            fragments[i].edgeMask = 14;
            fragments[i].setCollisionBox(0, 0, waveImage.getHeight(), waveImage.getHeight());
            fragments[i].stride = 2;
        }

        // create enemies
        enemies = new Actor[ENEMY_COUNT];
        Image enemyImage = GameMidlet.gemImage(0);
        // Stops one short of the end so that the last slot can be built below with the wasp image
        // and shooter flag.
        for (int i = 0; i < enemies.length - 1; i++) {
            enemies[i] = new Actor();
            enemies[i].sprite = new Sprite(enemyImage, enemyImage.getHeight(),
                    enemyImage.getHeight());
            enemies[i].edgeMask = 14;
            // The collision box is inset by one pixel on every side of the frame, so edges must
            // overlap by more than that to count.
            enemies[i].setCollisionBox(1, 1, enemyImage.getHeight() - 2,
                    enemyImage.getHeight() - 2);
        }

        // create special enemy
        Image waspImage = GameMidlet.waspImage(0);
        // The inset is one eighth of the frame size. For a 16-pixel wasp, j is 2 and the box is
        // 12x12 starting at (2,2).
        int j = waspImage.getHeight() / 8;
        enemies[enemies.length - 1] = new Actor();
        enemies[enemies.length - 1].sprite = new Sprite(waspImage,
                waspImage.getHeight(), waspImage.getHeight());
        enemies[enemies.length - 1].edgeMask = 14;
        enemies[enemies.length - 1].setCollisionBox(j, j, waspImage.getHeight() - 2 * j,
                waspImage.getHeight() - 2 * j);
        // With shooter set, updateEnemies makes this actor fire wave fragments.
        enemies[enemies.length - 1].shooter = true;

        // create popups
        popups = new Popup[POPUP_COUNT];
        // Fixed pool of popups. showPopup takes the first inactive one and drops the text if all
        // are busy.
        for (int i = 0; i < popups.length; i++) {
            popups[i] = new Popup();
        }

        // create bonus item
        bonusItem = new Actor();
        Image bonusImage = GameMidlet.spriteSheet.getImage(8);
        bonusItem.sprite = new Sprite(bonusImage, bonusImage.getHeight(),
                bonusImage.getHeight());
        bonusItem.edgeMask = 14;
        bonusItem.setCollisionBox(1, 1, bonusImage.getHeight() - 2,
                bonusImage.getHeight() - 2);

        // create digit object
        Image digitImage = GameMidlet.spriteSheet.getImage(10);
        // drawHud draws frames 1, 0 and 3 of this sprite between the score, level, lives and
        // percentage numbers.
        digitSprite = new DigitSprite(digitImage, digitImage.getHeight(),
                digitImage.getHeight());

        // create board object
        board = new Board();
        // create territory object
        territory = new Territory();

        // fill grid
        gridWidth = 3;
        gridHeight = 4;
        fillGrid = new char[gridWidth][];
        for (int i = 0; i < fillGrid.length; i++) {
            fillGrid[i] = new char[gridHeight];
        }

        // start game
        startGame();
    }

    // < Internal Methods >

    void release() {
        // Drops the references held by the canvas so the heap can reclaim sprites and images.
        // paint and update dereference these fields, so the canvas is not usable after this call.
        for (int i = 0; i < fragments.length; i++) {
            fragments[i].sprite = null;
            fragments[i] = null;
        }
        fragments = null;
        for (int i = 0; i < enemies.length - 1; i++) {
            enemies[i].sprite = null;
            enemies[i] = null;
        }
        enemies = null;
        for (int i = 0; i < popups.length; i++) {
            popups[i] = null;
        }
        popups = null;
        for (int i = 0; i < fillGrid.length; i++) {
            fillGrid[i] = null;
        }
        fillGrid = null;
        bonusItem.sprite = null;
        bonusItem = null;
        digitSprite = null;
        board = null;
        territory = null;
        // The buffers are final and cannot be nulled, so they are emptied instead.
        messageText.setLength(0);
        scoreText.setLength(0);
        boardImage = null;
        scoreBarImage = null;
        System.gc();
    }

    /**
     * messageShowing makes update call advanceScreen instead of the play steps; levelWon,
     * finalLevel and paused pick what advanceScreen does next.
     */
    private boolean messageShowing;
    private boolean levelWon;
    private boolean finalLevel;
    private boolean paused;
    private boolean messageLarge;
    private final StringBuffer messageText = new StringBuffer();
    private final StringBuffer scoreText = new StringBuffer();

    /** Show a message at the top of the canvas */
    private void showMessage(String message, boolean large) {
        // Clearing keyState means the message waits for a fresh press of a mapped key. A key
        // already held when the message appears has its bit wiped and does not dismiss it.
        messageShowing = true;
        messageText.setLength(0);
        messageText.append(message);
        messageLarge = large;
        keyState = 0;
    }

    /**
     * Reads the first record of store "C" as lives, level and score, then restarts the current
     * level with them. Any exception sends the finally block to the defaults branch. That covers a
     * missing store, since the create flag is false, an empty store, where nextRecordId throws,
     * and a record shorter than 12 bytes.
     */
    public void loadProgress() {
        System.gc();
        boolean success = true;
        RecordStore recordStore = null;
        try {
            // false means a missing store raises an exception rather than creating an empty one.
            recordStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = recordStore.enumerateRecords(null, null,
                    false);
            int recId = re.nextRecordId();
            byte[] recordData = recordStore.getRecord(recId);
            DataInputStream in;
            in = new DataInputStream(new ByteArrayInputStream(recordData));
            GameMidlet.lives = in.readInt();
            GameMidlet.level = in.readInt();
            GameMidlet.score = in.readInt();
            // a later save writes finalScore, so it starts from the loaded score
            finalScore = GameMidlet.score;
            recordData = null;
            re = null;
            in = null;
        } catch (Exception e) {
            success = false;
        } finally {
            // Closed on both the success and the failure path, and errors from closing are
            // ignored.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            // The defaults branch first creates the store and writes a record with create set to
            // true. It then sets the game to 3 lives, level 1 and score 0.
            if (!success) {
                // Create default configs
                saveProgress(true);
                GameMidlet.lives = 3;
                GameMidlet.level = 1;
                GameMidlet.score = 0;
            }
        }
        // The level is rebuilt from whatever lives, level and score were loaded or defaulted, and
        // all message and pause flags are cleared so play resumes at once.
        startLevel();
        messageShowing = false;
        levelWon = false;
        finalLevel = false;
        paused = false;
    }

    /**
     * Writes lives, level and finalScore as three big-endian ints, 12 bytes in all. firstTime
     * allows the store to be created. Every exception is swallowed, so a failed save leaves play
     * unaffected.
     */
    public void saveProgress(boolean firstTime) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("C", firstTime);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bOut);
            out.writeInt(GameMidlet.lives);
            out.writeInt(GameMidlet.level);
            out.writeInt(finalScore);
            // the store keeps one record, the latest save, which loadProgress reads
            while (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.enumerateRecords(null, null, false).nextRecordId());
            }
            // The byte array is taken from the stream only after all three ints are written, so
            // the record holds the full 12 bytes.
            recordStore.addRecord(bOut.toByteArray(), 0, bOut.toByteArray().length);
            recordStore.closeRecordStore();
            out = null;
            bOut = null;
            System.gc();
        } catch (Exception e) {
        } finally {
            // Covers the case where an exception skipped the close above. An exception from this
            // second close is ignored too.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /** simple key state consts */
    public static final int KEY_UP = 1 << 1;
    /**
     * Each key gets its own bit, so several held keys combine in keyState. movePlayer ignores a
     * direction whose opposite bit is also set.
     */
    public static final int KEY_DOWN = 1 << 6;
    public static final int KEY_LEFT = 1 << 2;
    public static final int KEY_RIGHT = 1 << 5;
    public static final int KEY_FIRE = 1 << 8;
    /**
     * These bits are declared but keyPressed never sets them; only up, down, left, right and fire
     * reach keyState.
     */
    public static final int KEY_GAME_A = 1 << 9;
    public static final int KEY_GAME_B = 1 << 10;
    public static final int KEY_GAME_C = 1 << 11;
    public static final int KEY_GAME_D = 1 << 12;

    /** Is a key being pressed? */
    protected boolean keyHeld;

    /** The last key code pressed */
    protected int lastKeyCode;

    /** The state of simple keys */
    protected int keyState;

    /** Game modes */
    static final int MODE_MENU = 0, MODE_SETTINGS = 1, MODE_HELP = 2,
            MODE_PAUSE = 3, MODE_PLAY = 4, MODE_SCORE = 5, MODE_OVER = 6,
            MODE_TOPSCORES = 7, MODE_RESTART = 8, MODE_TRANSIT = 9,
            MODE_EXIT = 10;

    /** Game current mode */
    static int gameState;

    /** Whether the whole screen is cleared on the next paint */
    private boolean clearPending;

    // < Game Data >

    /** Game directions */
    static final int DIR_UP = 0, DIR_LEFT = 1, DIR_DOWN = 2;

    /** Timing, scoring and step constants */
    private static final int TIME_BONUS = 15000;
    /**
     * TIME_BONUS serves two uses: the upper bound of the random bonus timer and the milliseconds
     * added by a time bonus item.
     */
    private static final int INITIAL_SCORE = 0;
    /**
     * Default pixels moved per frame along each axis. spawnPlayer and the right and down moves can
     * set a step of 1 to fix parity or reach the edge.
     */
    private static final int START_STEP = 2;
    private static final int LIFE_CAP = 8;

    /** Enemy characteristics */
    private static final int ENEMY_COUNT = 12;

    /** Maximum number of popup messages */
    private static final int POPUP_COUNT = 10;

    /** For convenience */
    private int direction = DIR_UP, stepX = START_STEP, stepY = START_STEP,
            savedStepX = START_STEP, savedStepY = START_STEP;

    /** Total number of cells */
    private int totalCells;

    /** Bonus timer in milliseconds (1 second equals 1000 ms) */
    private static final int TIME_LIMIT = 90000;
    /**
     * bonusTimer does not follow the clock: each update subtracts timeDrain, which is BONUS_DECAY.
     * A 15000 timer therefore lasts about 333 updates. timeLeft is real milliseconds, and
     * finalScore is the score that saveProgress writes.
     */
    private static final int BONUS_DECAY = 45;
    private int bonusTimer, timeLeft, timeDrain, finalScore;

    /** Frame rate and related stuff */
    private int tickCounter = 0;
    private int frameCount = 0;
    private int pendingFrames;

    // < Game Screen Images >

    private Image boardImage;
    /**
     * Gallery image for the current level, loaded by prepareLevel. It is drawn into captured areas
     * and shown whole while phase is 1.
     */
    private Image flashImage;
    private Image scoreBarImage;

    // < Game Entities >

    private Actor player = null;
    private Actor bonusItem = null;
    private Actor[] enemies;
    private Actor[] fragments;

    /** the box for spawning POPUPS */
    private Popup[] popups;

    // < Game Utilities >

    /** Phase */
    private int phase;

    /** Layer manager to simplify sprite handling */
    private LayerManager layers = null;

    /** The playing field */
    private Board board;

    /** The game territory for field section purposes */
    private Territory territory;

    /**
     * repaintNeeded makes the next paint copy the whole board image, not just dirty cells.
     * scoreDirty makes drawHud rebuild the score bar.
     */
    private boolean repaintNeeded;
    private boolean scoreDirty;
    private DigitSprite digitSprite;

    // < Screen Grid Data >

    /**
     * We're dealing with a screen grid consisting of 65x65 cells. A 176x208
     * screen will have a width of 3 and height of 4.
     */
    private static final int CELL_W = 65;
    private static final int CELL_H = 65;

    /** Determines width and height of the fill grid */
    private static int gridHeight, gridWidth;

    /**
     * Serves as a fill grid. Each two-dimensional cell in this grid states
     * whether its corresponding cell in world coordinates needs to be filled
     * with the board image.
     */
    private static char[][] fillGrid;

    /** For determining time left */
    static long lastTickTime = 0, frameDelta = 0;

    /** For checking hits */
    private Rect hitBox, spareBox;

    // < Game Methods >

    /** Resets the board and the territory */
    void initBoard() {
        // Bounds are inclusive pixel coordinates 0 to 175 and 0 to 193, while the territory covers
        // the 176x194 region.
        board.reset();
        territory.reset();
        // Set board borders
        board.setBounds(0, 0, 175, 193);
        territory.init(0, 0, 176, 194, 0, 0);
        // set number of cells and the player's starting point
        board.addPoint(1, 88, 193);
        // Percentages use totalCells / 100 = 341 cells per percent, with integer division.
        totalCells = 34144; // 176 * 194
    }

    /** Creates the player at the bottom centre of the field */
    void spawnPlayer() {
        // The old player is released and collected before a new sprite is allocated, which limits
        // peak heap use.
        player = null;
        System.gc();

        // create player
        player = new Actor();
        Image playerImage = GameMidlet.spriteSheet.getImage(7);
        int margin = playerImage.getHeight() / 5;
        player.edgeMask = 14;
        player.sprite = new Sprite(playerImage, playerImage.getHeight(),
                playerImage.getHeight());
        player.setCollisionBox(margin, margin, playerImage.getHeight() - 2 * margin,
                playerImage.getHeight() - 2 * margin);
        player.setPosition(88, 193);
        direction = DIR_UP;
        player.setDirection(direction);
        player.active = true;

        // keep the player's x on an even coordinate
        stepX = player.posX % 2;
        if (stepX != 0) {
            player.posX--;
        }
        stepX = START_STEP;
        savedStepX = stepX;
        stepY = player.posY % 2;
        if (stepY == 0) {
            stepY = START_STEP;
        }
        savedStepY = stepY;
    }

    /**
     * Populates the game field with new enemies. The number of enemies depends
     * on the level
     */
    void spawnEnemies() {
        // deactivate all enemies
        deactivateAll(enemies);
        // randomize locations
        Image gemImage = GameMidlet.gemImage(0);
        // Gems fill slots from index 0 upward, so this count decides how many of the leading slots
        // go live.
        int gemCount = GameMidlet.gemCount();
        for (int i = 0; i < gemCount; i++) {
            // The spawn range keeps a margin of half a frame plus one pixel. For a 16-pixel gem
            // the offset is drawn from random(142), and Math.abs keeps it non-negative, so x falls
            // between 9 and 150 given a result under 142.
            int x = Math.abs(GameMidlet.random(176
                    - 2 * (gemImage.getHeight() + 1))) + gemImage.getHeight()
                    / 2 + 1;
            int y = Math.abs(GameMidlet.random(194
                    - 2 * (gemImage.getHeight() + 1))) + gemImage.getHeight()
                    / 2 + 1;
            // Motion is 4 plus the absolute value of random(4).
            int speed = Math.abs(GameMidlet.random(4)) + 4;
            Actor actor = enemies[i];
            actor.sprite = new Sprite(gemImage, gemImage.getHeight(),
                    gemImage.getHeight());
            actor.edgeMask = 14;
            actor.setPosition(x, y);
            actor.motion = speed;
            actor.active = true;
        }
        // (level - 1) % 3 + 1 cycles 1, 2, 3, so levels 3, 6, 9 and so on add the wasp.
        // updateTerritory also lowers the win threshold on these levels.
        if ((((GameMidlet.level - 1) % 3) + 1) == 3) {
            // additionally, create the wasp
            Image waspImage = GameMidlet.waspImage(0);
            int x = Math.abs(GameMidlet.random(176
                    - 2 * (waspImage.getHeight() + 1))) + waspImage.getHeight()
                    / 2 + 1;
            int y = Math.abs(GameMidlet.random(194
                    - 2 * (waspImage.getHeight() + 1))) + waspImage.getHeight()
                    / 2 + 1;
            int speed = Math.abs(GameMidlet.random(4)) + 4;
            Actor actor = enemies[enemies.length - 1];
            actor.edgeMask = 14;
            actor.sprite = new Sprite(waspImage, waspImage.getHeight(),
                    waspImage.getHeight());
            actor.shooter = true;
            actor.setPosition(x, y);
            actor.motion = speed;
            actor.active = true;
        }
    }

    /** for caching the level's flash image */
    private int lastLevelIndex;

    void prepareLevel() {
        // Gallery images cycle over seven indices: levels 1 and 8 share index 0. The image is
        // loaded only when the index changes, and startGame sets lastLevelIndex to -1 to force the
        // first load.
        int levelIndex = (GameMidlet.level - 1) % 7;
        if (lastLevelIndex != levelIndex) {
            flashImage = GameMidlet.loadGalleryImage(levelIndex);
            lastLevelIndex = levelIndex;
        }
        // The board image is created once and then reused; each level clears it to dark grey and
        // requests a full blit.
        if (boardImage == null) {
            boardImage = Image.createImage(176, 194);
        }
        Graphics gg = boardImage.getGraphics();
        gg.setColor(0x333333);
        gg.fillRect(0, 0, 176, 194);
        repaintNeeded = true;
    }

    /** Places the bonus item on the first active enemy */
    void placeBonus() {
        // kind 0 to 3 picks the effect in collectBonus, and the same value selects the sprite
        // frame.
        int bi = Math.abs(GameMidlet.random(4));
        int x = 0;
        int y = 0;
        // The loop stops at the first active enemy whose x is non-zero. If none is found, the item
        // appears at (0,0).
        for (int i = 0; i < enemies.length && x == 0; i++) {
            if (enemies[i].active) {
                x = enemies[i].posX;
                y = enemies[i].posY;
            }
        }
        bonusItem.kind = bi;
        bonusItem.sprite.setFrame(bi);
        bonusItem.setPosition(x, y);
        bonusItem.active = true;
    }

    void resetBonusTimer() {
        // The wait is the absolute value of random(15000), raised to at least 5000.
        bonusTimer = Math.abs(GameMidlet.random(TIME_BONUS));
        if (bonusTimer < 5000) {
            bonusTimer = 5000; // sanity check
        }
    }

    void startLevel() {
        // prepareLevel comes first because it provides the board image. initBoard must run before
        // spawnPlayer because the first trail point and the player share the start spot.
        prepareLevel();
        initBoard();
        deactivateAll(enemies);
        deactivateAll(fragments);
        resetPopups();
        spawnPlayer();
        spawnEnemies();
        scoreDirty = true;
        bonusItem.active = false;
        resetBonusTimer();
        // The level clock restarts at 90 seconds. Dying or winning calls startLevel again, so
        // captured territory is not kept across a lost life.
        timeLeft = TIME_LIMIT;
        // the clock starts again at the level's first update
        lastTickTime = 0;
        timeDrain = BONUS_DECAY;
        phase = 0;
        finalLevel = false;
    }

    /** Starts a new game from the first level */
    void startGame() {
        // A new LayerManager is created, and the old one is dropped and collected first.
        layers = null;
        System.gc();
        layers = new LayerManager();
        // The game starts with 3 lives.
        GameMidlet.lives = 3;
        GameMidlet.level = 1;
        GameMidlet.score = INITIAL_SCORE;
        // -1 matches no gallery index, so prepareLevel always reloads the image for the new game's
        // first level.
        lastLevelIndex = -1;
        startLevel();

        // more initialization
        gameState = MODE_MENU;
        paused = false;
        messageShowing = false;

        GameMidlet.gameActive = true;
    }

    /**
     * Counts active slots. updateEnemies uses a count of zero as a level win.
     */
    private int countActive(Actor[] actors) {
        int activeCount = 0;
        for (Actor a : actors) {
            if (a.active) {
                activeCount++;
            }
        }
        return activeCount;
    }

    void resetPopups() {
        for (int i = 0; i < popups.length; i++) {
            popups[i].active = false;
        }
    }

    /**
     * Tolerates null slots, so it also works on arrays whose elements were cleared by release.
     */
    void deactivateAll(Actor[] actors) {
        int N = actors.length;
        for (int i = 0; i < N; i++) {
            if (actors[i] != null) {
                actors[i].active = false;
            }
        }
    }

    private static long lastRunTime = 0;

    /** Game loop, scheduled through callSerially */
    public void run() {
        // Runs less than 40 ms after the previous frame finished are reposted without doing
        // anything. This caps the loop near 25 updates a second without a timer thread.
        if (System.currentTimeMillis() - lastRunTime < 40) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            return;
        }

        // are we the active screen?
        Displayable current = Display.getDisplay(GameMidlet.instance).getCurrent();
        // When another screen is current, the loop ends without reposting itself. showNotify posts
        // it again when the canvas returns.
        if (current != this) {
            return;
        }

        // update the game
        if (gameState != PlayCanvas.MODE_SETTINGS && gameState != PlayCanvas.MODE_HELP) {
            update();
            requestRepaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        // Stamped after update and painting, so the 40 ms gap is measured from the end of the
        // frame.
        lastRunTime = System.currentTimeMillis();
    }

    /* event handlers */

    protected void keyPressed(int keyCode) {
        // Each mapped key accepts either the numeric key or the matching game action. Unmapped
        // keys set only keyHeld, so any press unpauses and forces a full redraw, but only the five
        // mapped keys touch keyState.
        lastKeyCode = keyCode;
        int gameAction = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            keyState |= KEY_DOWN;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            keyState |= KEY_UP;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            keyState |= KEY_LEFT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            keyState |= KEY_RIGHT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            keyState |= KEY_FIRE;
            keyHeld = true;
        } else {
            keyHeld = true;
        }
        if (keyHeld) {
            paused = false; // any action will unpause the game
            repaintNeeded = true;
            scoreDirty = true;
        }
    }

    /**
     * Clears only the released key's bit. keyHeld becomes false on any release, even while another
     * key is still held.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            keyState &= 0xffff & ~KEY_DOWN;
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            keyState &= 0xffff & ~KEY_UP;
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            keyState &= 0xffff & ~KEY_LEFT;
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            keyState &= 0xffff & ~KEY_RIGHT;
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            keyState &= 0xffff & ~KEY_FIRE;
            keyHeld = false;
        } else {
            keyHeld = false;
        }
    }

    /**
     * Only lowers lives and shows a message. The restart happens in advanceScreen on the next key:
     * it restarts the same level while lives remain, and leaves for the menu or result screen at
     * zero.
     */
    private void loseLife(boolean outOfTime) {
        GameMidlet.sound.playLifeLost();

        // lose a life
        GameMidlet.lives--;
        scoreDirty = true;

        if (GameMidlet.lives > 0) {
            showMessage(outOfTime ? "time out!" : "life lost!", false);
        } else {
            // game over
            GameMidlet.sound.playGameOver();
            showMessage("game over!", false);
        }
    }

    private void spawnFragment(Actor mainActor, int actorIndex) {
        // Starts the fragment at the shooter's position. The slot index becomes its motion value,
        // so the eight calls in updateEnemies give eight different values.
        Actor a = fragments[actorIndex];
        a.posX = mainActor.posX;
        a.posY = mainActor.posY;
        a.motion = actorIndex;
        a.active = true;
    }

    private void checkEnemyHits() {
        if (messageShowing) {
            return;
        }
        // Moves each active fragment and drops it once it leaves 0..176 by 0..194.
        int N = fragments.length;
        for (int i = 0; i < N; i += 1) {
            Actor a = fragments[i];
            if (a.active) {
                fragments[i].move();
                int x = fragments[i].posX;
                int y = fragments[i].posY;
                // deallocate the wave if it drifted off the screen
                if (x < 0 || x > 176 || y < 0 || y > 194) {
                    fragments[i].active = false;
                    repaint();
                    continue;
                }

                // check if the wave hit the player
                if (!player.shielded && player.collidesWith(a)) {
                    loseLife(false);
                    return;
                }
            }
        }
    }

    /* gameplay methods for entities */

    private void showPopup(int x, int y, String message) {
        // Takes the first free slot; when all ten are active, the text is not shown.
        int N = popups.length;
        for (int i = 0; i < N; i += 1) {
            if (!popups[i].active) {
                // add a new phrase popup
                int width = GameMidlet.textWidth(message);
                // The popup is 10 pixels tall. x is clamped into 0..176-width and y into 10..184.
                // For a 20-pixel text at x=170, x becomes 156.
                int height = 5 + 5;
                Popup p = popups[i];
                x = x < 0 ? 0 : x;
                y = y < height ? height : y;
                x = x + width > 176 ? 176 - width : x;
                y = y + height > 194 ? 194 - height : y;
                p.x = x;
                p.y = y;
                p.age = 0;
                p.text = message;
                // Life of 500, counted down by Popup.update from frameDelta; the text is dropped
                // when life reaches zero or y goes above the field.
                p.life = 500;
                p.active = true;
                return;
            }
        }
    }

    private void updatePopups() {
        if (messageShowing) {
            return;
        }
        int N = popups.length;
        for (int i = 0; i < N; i++) {
            if (!popups[i].active) {
                continue;
            }
            Popup popup = popups[i];
            popup.update(frameDelta);
            if (popup.y < 0 || popup.life <= 0) {
                popup.active = false;
            }
        }
    }

    private void updateEnemies() {
        if (messageShowing) {
            return;
        }
        int N = enemies.length;
        for (int i = 0; i < N; i += 1) {
            if (!enemies[i].active) {
                continue;
            }
            Actor enemy = enemies[i];
            enemy.update(frameDelta);

            // Update wasp enemy
            if (enemy.shooter) {
                // The wasp alternates between two states whenever fireTimer has run out. In state
                // 0 it fires all eight fragments and waits 1000; in state 1 it waits 5000 without
                // firing.
                if (enemy.fireTimer <= 0) {
                    if (enemy.fireState == 0) {
                        enemy.fireTimer = 1000;
                        enemy.fireState = 1;
                        // spawn wasp lasers
                        spawnFragment(enemy, 0);
                        spawnFragment(enemy, 1);
                        spawnFragment(enemy, 2);
                        spawnFragment(enemy, 3);
                        spawnFragment(enemy, 4);
                        spawnFragment(enemy, 5);
                        spawnFragment(enemy, 6);
                        spawnFragment(enemy, 7);
                    } else {
                        enemy.fireTimer = 5000;
                        enemy.fireState = 0;
                    }
                }
            }

            // check the enemy's new position against the board
            // hitBox is shared scratch. Here it holds the enemy's collision box offset by its draw
            // position.
            hitBox.set(enemy.collisionBox);
            hitBox.left += enemy.drawX;
            hitBox.top += enemy.drawY;
            hitBox.right += enemy.drawX;
            hitBox.bottom += enemy.drawY;
            // check hit with the player's trail
            if (!player.shielded && board.hitsTrail(hitBox)) {
                loseLife(false);
                return;
            } else {
                // Hitting more than one board rectangle, as at a corner, reverses the enemy. A
                // single hit asks the board for a bounce direction. The heading is updated and the
                // enemy moves in every non-fatal case.
                int rectCount = board.countHits(hitBox);
                if (rectCount > 0) {
                    // if it hit something, change its direction
                    if (rectCount > 1) {
                        enemy.reverse();
                    } else {
                        enemy.setDirection(board.bounceDirection(hitBox));
                    }
                }
                enemy.updateHeading();
                enemy.move();
            }
        }

        // Capturing every enemy also wins the level, with the same success handling as reaching
        // the territory percentage.
        if (countActive(enemies) == 0) {
            showMessage("success!", true);
            levelWon = true;
            finalScore = GameMidlet.score;
            // Levels 7 and above are final: advanceScreen then leaves the game after the flash
            // image instead of loading another level.
            finalLevel = GameMidlet.level >= 7;
            GameMidlet.mainCanvas.saveGalleryProgress(false);
            return;
        }
    }

    private void collectBonus() {
        if (messageShowing) {
            return;
        }
        if (!bonusItem.active) {
            return;
        }

        // The position is read before the switch so popups appear where the player stood at
        // collection.
        int px = player.posX;
        int py = player.posY;
        // The item is collected when either sprite reports a collision, or when it lies inside
        // captured territory, so enclosing it also collects it.
        if (player.collidesWith(bonusItem) || bonusItem.collidesWith(player)
                || territory.contains(bonusItem.posX, bonusItem.posY)) {
            // collect it
            switch (bonusItem.kind) {
            case 0:
                GameMidlet.score += 500;
                scoreDirty = true;
                showPopup(px, py, "+500");
                break;
            case 1:
                // Lives rise only while below 9, so 9 is the most this item can give.
                if (GameMidlet.lives < 9) {
                    GameMidlet.lives++;
                }
                GameMidlet.score += 50;
                scoreDirty = true;
                break;
            case 2:
                player.activateShield();
                GameMidlet.score += 50;
                scoreDirty = true;
                showPopup(px, py, "+50");
                break;
            case 3:
                // Time is added only if the result stays below TIME_LIMIT. With 70000 ms left it
                // becomes 85000; with 80000 left nothing is added, but the 50 points still count.
                if (timeLeft + TIME_BONUS < TIME_LIMIT) {
                    timeLeft += TIME_BONUS;
                }
                GameMidlet.score += 50;
                scoreDirty = true;
                showPopup(px, py, "+50");
                break;
            }
            // play sound
            GameMidlet.sound.playBonus();
            bonusItem.active = false;
        }
    }

    void movePlayer() {
        if (messageShowing) {
            return;
        }
        // The old direction and position are kept so a turn adds a trail corner at the spot where
        // the turn happened.
        int prevDir = direction;
        int x = player.posX;
        int y = player.posY;
        player.update(frameDelta);
        // Keys are tried in the order up, left, down, right. A key whose opposite is also held is
        // skipped, and with only up and down held the code falls to the final branch.
        if ((keyState & KEY_UP) != 0 && (keyState & KEY_DOWN) == 0) {
            direction = DIR_UP;
            // add a corner to the trail when turning
            if (prevDir != direction) {
                board.addCorner(x, y);
            }
            // change or keep direction
            player.setDirection(direction);
            // scroll
            if (y > 0) {
                player.moveBy(0, -stepY);
                // After each up move the step returns to START_STEP, so the 1-pixel first step
                // from spawnPlayer happens only once.
                stepY = START_STEP;
            }
        } else if ((keyState & KEY_LEFT) != 0 && (keyState & KEY_RIGHT) == 0) {
            direction = DIR_LEFT;
            // add a corner to the trail when turning
            if (prevDir != direction) {
                board.addCorner(x, y);
            }
            // change or keep direction
            player.setDirection(direction);
            if (x > 0) {
                player.moveBy(-stepX, 0);
                stepX = START_STEP;
            }
        } else if ((keyState & KEY_DOWN) != 0 && (keyState & KEY_UP) == 0) {
            direction = DIR_DOWN;
            // add a corner to the trail when turning
            if (prevDir != direction) {
                board.addCorner(x, y);
            }
            // change or keep direction
            player.setDirection(direction);
            // Near the bottom, width goes negative and stepY becomes its magnitude. At y=192,
            // width is -1, stepY becomes 1, and the player lands exactly on 193. The inner check
            // is always true once width is negative.
            if (y < 193) {
                int width = 193 - (y + 2);
                if (width < 0) {
                    if (width < START_STEP) {
                        stepY = width * -1;
                    }
                }
                player.moveBy(0, stepY);
            }
        } else if ((keyState & KEY_RIGHT) != 0 && (keyState & KEY_LEFT) == 0) {
            direction = DIR_LEFT + 2;
            // add a corner to the trail when turning
            if (prevDir != direction) {
                board.addCorner(x, y);
            }
            // change or keep direction
            player.setDirection(direction);
            // Right moves use the same edge trim: at x=174 the step becomes 1 and the player ends
            // on 175.
            if (x < 175) {
                int width = 175 - (x + 2);
                if (width < 0) {
                    if (width < START_STEP) {
                        stepX = width * -1;
                    }
                }
                player.moveBy(stepX, 0);
            }
        } else {
            // With no direction key held, the player keeps moving in the last direction only while
            // the board reports a trail start, that is while a trail is being drawn; otherwise the
            // player stands still.
            if (board.trailStart() != null) {
                switch (direction) {
                case DIR_UP:
                    player.moveBy(0, -stepY);
                    stepY = START_STEP;
                    break;
                case DIR_LEFT:
                    player.moveBy(-stepX, 0);
                    stepX = START_STEP;
                    break;
                case DIR_DOWN: {
                    int width = 193 - (y + 2);
                    if (width < 0) {
                        if (width < START_STEP) {
                            stepY = width * -1;
                        }
                    }
                    player.moveBy(0, stepY);
                }
                    break;
                case DIR_LEFT + 2: {
                    int width = 175 - (x + 2);
                    if (width < 0) {
                        if (width < START_STEP) {
                            stepX = width * -1;
                        }
                    }
                    player.moveBy(stepX, 0);
                }
                    break;
                default:
                    break;
                }
            }
        }
    }

    void advanceScreen() {
        // Acts only while a message is showing and a mapped key bit is set, and consumes those
        // bits. Otherwise it returns without changes.
        if (messageShowing && keyState != 0) {
            keyState = 0;
        } else {
            return;
        }
        // A pause during a message ends both the pause and the message and redraws, without
        // advancing.
        if (paused) {
            paused = false;
            messageShowing = false;
            repaintNeeded = true;
            requestRepaint();
            return;
        }

        // move to next screen, or stop game
        if (finalLevel) {
            if (phase == 0) {
                phase++;
                return;
            } else if (phase == 1) {
                phase++;
            }
            levelWon = false;
            GameMidlet.gameActive = false;
            MainCanvas.menuIndex = 1;
            GameMidlet.activeScreen = GameMidlet.mainCanvas;
            GameMidlet.transitionTime = 0;
            MainCanvas.state = MainCanvas.STATE_TOP_SCORE_LOAD;
            if (GameMidlet.mainCanvas.qualifiesForTopScores(GameMidlet.score)) {
                ResultScreen rs = new ResultScreen(GameMidlet.score);
                Display.getDisplay(GameMidlet.instance).setCurrent(rs);
            } else {
                Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.mainCanvas);
            }
            GameMidlet.gameActive = false;
            return;
        }
        // With no lives left the game ends. MODE_HELP also makes run stop reposting the loop.
        if (GameMidlet.lives == 0) {
            gameState = MODE_HELP;
            GameMidlet.gameActive = false;
            MainCanvas.menuIndex = 1;
            GameMidlet.activeScreen = GameMidlet.mainCanvas;
            GameMidlet.transitionTime = 0;
            MainCanvas.state = MainCanvas.STATE_TOP_SCORE_LOAD;
            if (GameMidlet.mainCanvas.qualifiesForTopScores(GameMidlet.score)) {
                ResultScreen rs = new ResultScreen(GameMidlet.score);
                Display.getDisplay(GameMidlet.instance).setCurrent(rs);
            } else {
                Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.mainCanvas);
            }
            GameMidlet.gameActive = false;
            return;
        }
        // A won level takes two presses, like the final level, and then moves up a level. Without
        // a win, the current level restarts after a lost life or time out.
        if (levelWon) {
            if (phase == 0) {
                phase++;
                return;
            } else if (phase == 1) {
                phase++;
            }
            levelWon = false;
            GameMidlet.nextLevel(); // level up
        }
        startLevel(); // move to new level
        repaintNeeded = true;
        scoreDirty = true;
        messageShowing = false;
        requestRepaint();
    }

    void teleportPlayer() {
        // Does nothing when no trail exists. Otherwise it drops the trail, locks the board and
        // puts the player back on the trail's first point. The step sizes saved there are restored
        // so the player's parity matches that spot.
        HitInfo hitInfo = board.trailStart();
        if (hitInfo == null) {
            return;
        }
        board.clearTrail();
        board.setLocked(true);
        // move player back to the start of the trail
        player.setPosition(hitInfo.x, hitInfo.y);
        player.resetMotion();
        stepX = savedStepX;
        stepY = savedStepY;
    }

    /**
     * Counts active enemies whose collision box, placed at the enemy's position, overlaps any
     * rectangle in the given areas.
     */
    private int countEnemiesIn(Vector areas) {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                Actor enemy = enemies[i];
                hitBox.set(enemy.collisionBox);
                hitBox.left += enemy.posX;
                hitBox.top += enemy.posY;
                hitBox.right += enemy.posX;
                hitBox.bottom += enemy.posY;
                if (Territory.intersects(areas, hitBox)) {
                    count++; // this enemy lies inside the areas
                }
            }
        }
        return count;
    }

    void updateTerritory() {
        if (messageShowing) {
            return;
        }
        int oX = player.posX;
        int oY = player.posY;
        int sectionType = territory.classify(oX, oY);
        // Standing on the trail locks the board, so the type -1 branch below then drops the trail
        // instead of closing it.
        if (board.isOnTrail(oX, oY)) {
            board.setLocked(true);
        }
        // Only section type 0, the free field, marks the player as out. Every other type clears it.
        if (sectionType == 0) {
            board.setPlayerOut(true);
        } else {
            board.setPlayerOut(false);
        }
        // Reaching a type -1 spot with an unlocked board closes the trail and captures. When the
        // board is locked, the trail is dropped and a new one starts from here.
        if (sectionType == -1) {
            if (!board.isLocked()) {
                // Adds the closing trail point before the split, so the free field is cut along
                // the finished trail.
                board.addPoint(2, oX, oY);
                // split the board's free field into two areas
                Vector areaA = new Vector();
                Vector areaB = new Vector();
                board.split(areaA, areaB);
                // clear the board to make the process faster
                board.reset();
                // determine which of the two areas to occupy: the one with
                // fewer enemies, or on a tie the smaller one
                Vector filledArea = null;
                Vector freeArea = null;
                // This is the rect count before occupy. Only the rects that this capture appends
                // are painted with the flash image and summed into capturedArea.
                int firstNewRect = territory.rects.size();
                int capturedArea = 0;
                // Normalized copies are used to count enemies and measure area and are what gets
                // occupied. The raw areas are what board.freeArea receives.
                Vector mergedA = Territory.normalize(areaA);
                Vector mergedB = Territory.normalize(areaB);
                int enemiesInA = countEnemiesIn(mergedA);
                int enemiesInB = countEnemiesIn(mergedB);
                // Enemies decide first. With 1 enemy in A and 0 in B, B is occupied. With equal
                // counts, the smaller total area is occupied, and B wins a tie in area.
                if (enemiesInA == enemiesInB) {
                    if (Territory.totalArea(mergedA) < Territory.totalArea(mergedB)) {
                        // occupy area A
                        filledArea = mergedA;
                        freeArea = areaB;
                    } else {
                        // occupy area B
                        filledArea = mergedB;
                        freeArea = areaA;
                    }
                } else if (enemiesInA < enemiesInB) {
                    // occupy area A
                    filledArea = mergedA;
                    freeArea = areaB;
                } else {
                    // occupy area B
                    filledArea = mergedB;
                    freeArea = areaA;
                }
                // occupy the chosen area
                territory.occupy(filledArea);
                // free the cells of the other area
                board.freeArea(freeArea);
                GameMidlet.sound.playFill();
                Graphics gg = boardImage.getGraphics();
                // Each new rectangle is painted from the same spot of the flash image, clipped to
                // its own bounds, so captured ground shows the matching part of the gallery
                // picture.
                for (int i = firstNewRect; i < territory.rects.size(); i++) {
                    Rect rect = (Rect) territory.rects.elementAt(i);
                    gg.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom
                            - rect.top);
                    gg.drawImage(flashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    capturedArea += rect.area();
                }
                repaintNeeded = true;
                scoreDirty = true;

                // deallocate vectors
                mergedA.removeAllElements();
                mergedA = null;
                mergedB.removeAllElements();
                mergedB = null;
                areaA.removeAllElements();
                areaA = null;
                areaB.removeAllElements();
                areaB = null;

                // award the player
                int madePercentage = capturedArea / (totalCells / 100);
                int totalPercentage = territory.filledArea() / (totalCells / 100);
                // add to score (5 points for every 1% in field cells)
                int scoreIncrement = madePercentage * 5;
                // special bonus that doubles for every further 5%
                if (madePercentage / 5 >= 1) {
                    int bonus = 2;
                    for (int i = 1; i < madePercentage / 5; i++) {
                        bonus *= 2;
                    }
                    scoreIncrement += bonus;
                }
                GameMidlet.score += scoreIncrement;

                // check if player trapped any enemies
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].active && territory.contains(enemies[i].posX, enemies[i].posY)) {
                        // caught a gem
                        GameMidlet.sound.playCapture();
                        GameMidlet.score += 50;
                        showPopup(enemies[i].posX, enemies[i].posY, "+50");
                        scoreDirty = true;
                        enemies[i].active = false;
                    }
                }

                // if the territory covers the required % of all cells, we win
                int percentageNeeded = 90;
                if (((GameMidlet.level - 1) % 3 + 1) == 3) {
                    percentageNeeded = 80;
                }
                if (totalPercentage >= percentageNeeded) {
                    // Runs before showMessage because collectBonus returns early while a message
                    // shows. A bonus inside the newly captured area is therefore still awarded.
                    collectBonus();
                    showMessage("success!", true);
                    levelWon = true;
                    finalScore = GameMidlet.score;
                    finalLevel = GameMidlet.level >= 7;
                    GameMidlet.mainCanvas.saveGalleryProgress(false);
                    return;
                }
            } else {
                // The dropped trail is removed, the board unlocked, and a fresh type 1 point
                // starts a new trail at the player's position.
                board.clearTrail();
                // the dropped trail is drawn on the screen only: restore the board there
                repaintNeeded = true;
                if (board.isLocked()) {
                    board.setLocked(false);
                }
                board.addPoint(1, oX, oY);
                // save player's recent step dimensions
                savedStepX = stepX;
                savedStepY = stepY;
            }
        } else if (sectionType == 1) {
            // On a type 1 spot, the board is unlocked and a trail point is added here, with the
            // step sizes saved as in the branch above.
            if (board.isLocked()) {
                board.setLocked(false);
            }
            board.addPoint(1, oX, oY);
            // save player's recent step dimensions
            savedStepX = stepX;
            savedStepY = stepY;
        }
        // refresh the board's cells
        board.refresh(oX, oY);
    }

    void updateTimer() {
        // A zero clock, set after messages, pauses, level starts and showNotify, gives a delta of
        // 0 on the first frame instead of charging the idle time.
        if (lastTickTime <= 0) {
            lastTickTime = System.currentTimeMillis();
        }
        // update time left
        long delta = System.currentTimeMillis() - lastTickTime;
        timeLeft -= delta;
        // update runs this after enemies, player and bonus, so those steps use the delta from the
        // previous frame.
        frameDelta = delta;
        lastTickTime = System.currentTimeMillis();
        // Running out of time costs a life, with the time out message.
        if (timeLeft <= 0) {
            loseLife(true);
            return;
        }
    }

    void updateBonus() {
        // When the countdown ends, a visible bonus disappears or a hidden one is placed, and a new
        // random wait starts either way.
        bonusTimer -= timeDrain;
        if (bonusTimer <= 0) {
            if (bonusItem.active) {
                bonusItem.active = false;
            } else {
                placeBonus();
            }
            resetBonusTimer();
        }
    }

    final void update() {
        // -6 and -7 are the soft key codes checked here. The left soft key returns to the main
        // menu in settings mode, which also makes run stop its loop.
        if (lastKeyCode == -6) { // left soft key
            gameState = MODE_SETTINGS;
            keyHeld = false;
            lastKeyCode = 0;
            MainCanvas.menuIndex = 0;
            GameMidlet.activeScreen = GameMidlet.mainCanvas;
            GameMidlet.transitionTime = 0;
            MainCanvas.state = MainCanvas.STATE_RETURN_MENU;
            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.mainCanvas);
            return;
        } else if (lastKeyCode == -7) { // right soft key
            paused = !paused;
            keyHeld = false;
            lastKeyCode = 0;
        }
        // While a message or the pause shows, the clock stays reset and only advanceScreen runs.
        // Each play step that checks messageShowing skips its work once an earlier step in this
        // frame has shown a message.
        if (messageShowing || paused) {
            // time spent on a message or paused does not count
            lastTickTime = 0;
            advanceScreen();
        } else {
            updateEnemies();
            checkEnemyHits();
            movePlayer();
            updateTerritory();
            collectBonus();
            updateBonus();
            updateTimer();
            updatePopups();
        }
    }

    protected void showNotify() {
        // the loop ended while hidden: start it again, and the hidden time does not count
        lastTickTime = 0;
        Display.getDisplay(GameMidlet.instance).callSerially(this);
        repaint();
        // The whole board and HUD are redrawn, because the screen may have been overwritten while
        // the canvas was hidden.
        repaintNeeded = true;
        scoreDirty = true;
        paused = false;
    }

    protected void hideNotify() {
        // Pausing freezes the play steps. The loop itself ends because run sees another current
        // screen.
        paused = true;
    }

    private void drawHud(Graphics g) {
        // draw the HUD
        if (scoreDirty) {
            // paint a new score bar
            Graphics gg = scoreBarImage.getGraphics();
            // Positions are multiples of the width of "A". With a width of 6, the level is drawn
            // at x=83, the lives at 122 and the percentage at 152, with sprite frames at 74, 110
            // and 140.
            int digitWidth = GameMidlet.textWidth("A");
            gg.setColor(0x000000);
            gg.fillRect(0, 0, 176, 14);
            gg.setColor(0xFFFF00);
            // scoreText is reused for each number and emptied after each draw, so it must be empty
            // when this block starts.
            scoreText.append(String.valueOf(GameMidlet.score));
            GameMidlet.drawText(scoreText.toString(), 1, 5,
                    gg);
            digitSprite.setFrame(1);
            digitSprite.setPosition(176 - digitWidth * 17, 8);
            digitSprite.draw(gg);
            scoreText.setLength(0);
            // ---------------- level
            int level = GameMidlet.level;
            scoreText.append(String.valueOf(level));
            GameMidlet.drawText(scoreText.toString(),
                    176 - (digitWidth * 15)
                            - 3, 5, gg);
            digitSprite.setFrame(0);
            digitSprite.setPosition(176 - digitWidth * 11, 8);
            digitSprite.draw(gg);
            scoreText.setLength(0);
            // ---------------- lives
            scoreText.append(String.valueOf(GameMidlet.lives));
            GameMidlet.drawText(scoreText.toString(),
                    176 - (digitWidth * 9),
                    5, gg);
            digitSprite.setFrame(3);
            digitSprite.setPosition(176 - digitWidth * 6, 8);
            digitSprite.draw(gg);
            scoreText.setLength(0);
            // ---------------- territory completion
            scoreText.append(String.valueOf(territory.filledArea()
                    / (totalCells / 100)));
            GameMidlet.drawText(scoreText.toString(),
                    176 - (digitWidth * 4),
                    5, gg);
            scoreText.setLength(0);
            scoreDirty = false;
            System.gc();
        }
        g.drawImage(scoreBarImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        // draw a line relating to time
        g.setColor(0x000000);
        // Rows 0 to 3 of the bar are blanked each frame before the time and shield bars are drawn
        // there.
        g.fillRect(0, 0, 176, 4);
        g.setClip(0, 0, 176, 14);
        // Width is 176 * (timeLeft % 89999) / 90000. With 45000 ms left the bar is 88 pixels wide,
        // and the products stay well inside int range.
        int timeBarWidth = 176 * (timeLeft % (TIME_LIMIT - 1)) / TIME_LIMIT;
        g.setColor(0xFF3300);
        g.fillRect(0, 0, timeBarWidth, 2);

        // draw a bar relating to the power bonus
        if (player.shielded) {
            // The shield bar uses the same scale against 10000: 5000 ms of shield draw 88 pixels.
            int powerBarWidth = 176 * (player.shieldTime % 9999) / 10000;
            g.setColor(0x99FBFA);
            g.fillRect(0, 2, powerBarWidth, 2);
        }
    }

    /**
     * serviceRepaints blocks until paint has finished, so each frame is drawn before run reposts
     * the loop.
     */
    public void requestRepaint() {
        repaint();
        serviceRepaints();
    }

    /**
     * Marks the cells under the four corners. A sprite smaller than a cell covers at most two
     * cells on each axis, so its corners reach every cell it touches. For x=60 and w=10, cells 0
     * and 1 are marked.
     */
    private void markArea(int x, int y, int w, int h) {
        // mark the grid cells under the area's four corners
        markCell(x / CELL_W, y / CELL_H);
        markCell((x + w) / CELL_W, y / CELL_H);
        markCell((x + w) / CELL_W, (y + h) / CELL_H);
        markCell(x / CELL_W, (y + h) / CELL_H);
    }

    /**
     * Indices are clamped to 0..gridWidth and 0..gridHeight, which includes the value equal to the
     * array length. Such an index reaches the catch and the mark is ignored.
     */
    private void markCell(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x > gridWidth) {
            x = gridWidth;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > gridHeight) {
            y = gridHeight;
        }
        try {
            fillGrid[x][y] = 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            // just in case
        }
    }

    /** updates the game field with all objects */
    public void paint(Graphics g) {
        // Blacks out the whole 176x208 screen only on the first paint after construction.
        if (clearPending) {
            // clear the whole area just in case
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            clearPending = false;
        }
        if (repaintNeeded) {
            // A full blit of the board image, below the 14-pixel HUD, replaces all cell restores
            // when a capture, level change or key press has set the flag.
            g.drawImage(boardImage, 0, 14, Graphics.LEFT | Graphics.TOP);
            // reset this flag
            repaintNeeded = false;
        }

        // draw the board
        g.translate(0, 14);
        int cellCount = 0;
        for (int x = 0; x < fillGrid.length; x++) {
            for (int y = 0; y < fillGrid[x].length; y++) {
                int sX = x * CELL_W;
                int sY = y * CELL_H;
                int sW = CELL_W;
                int sH = CELL_H;
                // Each cell marked during the last paint is restored from the board image, which
                // erases the sprites drawn there. Every cell is then unmarked, and this frame's
                // sprites mark new cells after drawing.
                if (fillGrid[x][y] == 1) {
                    // dirty cell
                    // check to speed up by combining dirty cells
                    // check right
                    if (x < fillGrid.length - 1 && fillGrid[x + 1][y] == 1) {
                        fillGrid[x + 1][y] = 0;
                        sW += sW;
                    }
                    // check below
                    if (y < fillGrid[x].length - 1 && fillGrid[x][y + 1] == 1) {
                        fillGrid[x][y + 1] = 0;
                        sH += sH;
                        // check below right
                        if (sW > CELL_W) {
                            fillGrid[x + 1][y + 1] = 0;
                        }
                    }
                    // update the rectangular cell
                    g.setClip(sX, sY, sW, sH);
                    // draw a cutout
                    g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    cellCount++;
                }
                fillGrid[x][y] = 0;
            }
        }
        // draw board objects
        g.setClip(0, 0, 176, 208);
        int borderColor = 0xC52101;
        g.setColor(borderColor);
        // draw territory and the board's bounds
        board.drawBorder(g);
        g.setColor(0xFFFFFF);
        // A shielded player's trail is dotted and cyan, and the stroke returns to solid
        // afterwards.
        if (player.shielded) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0xC0C0);
        }
        // draw the trail
        board.drawTrail(g);

        if (player.shielded) {
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(borderColor);
        g.drawRect(0, 0, 175, 193);
        // draw bonus items
        if (bonusItem.active) {
            bonusItem.draw(g);
            markArea(
                    bonusItem.drawX, bonusItem.drawY,
                    bonusItem.drawWidth, bonusItem.drawHeight);
        }
        // draw all enemies
        int L = enemies.length;
        for (int i = 0; i < L; i++) {
            if (enemies[i].active) {
                enemies[i].draw(g);
                markArea(
                        enemies[i].drawX,
                        enemies[i].drawY, enemies[i].drawWidth,
                        enemies[i].drawHeight);
            }
        }
        // draw custom sprites
        L = fragments.length;
        for (int i = 0; i < L; i++) {
            if (fragments[i].active) {
                Actor a = fragments[i];
                a.draw(g);
                markArea(
                        a.drawX, a.drawY,
                        a.drawWidth, a.drawHeight);
            }
        }

        // draw player
        player.draw(g);
        markArea(
                player.drawX, player.drawY,
                player.drawWidth, player.drawHeight);
        // draw floating texts
        L = popups.length;
        for (int i = 0; i < L; i += 1) {
            if (popups[i].active) {
                Popup p = popups[i];
                p.draw(g);
                // Popups can be wider than a cell, so their area is marked in 65-pixel steps to
                // cover every cell under the text.
                for (int j = p.left; j < p.left + p.width; j += 65) {
                    for (int t = p.top; t < p.top + p.height; t += 65) {
                        markArea(j, t, 65, 65);
                    }
                }
            }
        }
        // During phase 1 the whole gallery image covers the field, and the success message below
        // is hidden.
        if (phase == 1) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(flashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Undoes the field offset so the HUD and messages use screen coordinates.
        g.translate(0, -14);
        g.setClip(0, 0, 176, 194);
        drawHud(g);
        g.setClip(0, 0, 176, 194);
        // draw message
        if (messageShowing && phase != 1) {
            GameMidlet.drawMessage(g, messageText.toString(), 176, 194,
                    0, 14, messageLarge);
            System.gc();
        }
        // draw pause message
        if (paused) {
            GameMidlet.drawBanner("paused", 105, g, this);
            System.gc();
        }
    }
}
