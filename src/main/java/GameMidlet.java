import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Holds the state shared by the menu (MainCanvas) and the game (PlayCanvas), and the
 * loading and text helpers both of them call.
 */
public class GameMidlet extends MIDlet {
	static GameMidlet instance;
	static MainCanvas mainCanvas;
	static PlayCanvas gameCanvas;
	static SpriteSheet spriteSheet;
	static MidiPlayer sound;

	static boolean savedGameExists;
	static boolean continueRequested;
	static boolean gameActive;
	static Displayable activeScreen;
	static long transitionTime;

	static int level;
	static int lives;
	static int score;

	static int loadProgress;
	static int loadTotal;

	private static final Random random = new Random();

	/** Text is white on whatever the caller filled behind it. */
	private static final int TEXT_COLOR = 0xFFFFFF;

	protected void startApp() {
		// startApp runs again after a pause; the start itself happens once.
		if (instance == this) {
			return;
		}
		instance = this;
		sound = new MidiPlayer();
		mainCanvas = new MainCanvas();
		MainCanvas.loadSettings();
		Display.getDisplay(this).setCurrent(mainCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		sound.releasePlayer();
	}

	static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	static Image loadImage(String path) {
		loadProgress++;
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new IllegalArgumentException(path);
		}
	}

	/** The level picture with this index, 176 x 194; the gallery shows the unlocked ones. */
	static Image loadGalleryImage(int index) {
		return loadImage("/p" + index + ".png");
	}

	static Image gemImage(int i) {
		return spriteSheet.getImage(i);
	}

	static Image waspImage(int i) {
		return spriteSheet.getImage(4 + i);
	}

	/** Enemies on the current level: one more each level, at most 11 (slot 12 is the wasp's). */
	static int gemCount() {
		return Math.min(level + 1, 11);
	}

	/** A random number with |result| < n; it may be negative. */
	static int random(int n) {
		return random.nextInt() % n;
	}

	static void nextLevel() {
		level++;
	}

	private static Font font(boolean large) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, large ? Font.SIZE_LARGE : Font.SIZE_SMALL);
	}

	static int textWidth(String s) {
		return font(false).stringWidth(s);
	}

	static void drawText(String s, int x, int y, Graphics g) {
		drawText(s, x, y, g, font(false));
	}

	private static void drawText(String s, int x, int y, Graphics g, Font font) {
		int color = g.getColor();
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
	}

	static void drawLeft(String s, int y, Graphics g, Canvas canvas) {
		drawText(s, 5, y, g);
	}

	static void drawRight(String s, int y, Graphics g, Canvas canvas) {
		drawText(s, canvas.getWidth() - textWidth(s) - 5, y, g);
	}

	static void drawCentered(String s, int y, Graphics g, Canvas canvas) {
		drawText(s, (canvas.getWidth() - textWidth(s)) / 2, y, g);
	}

	/** A message centred in the area (x, y, w, h) on a black box, in the large font when large. */
	static void drawMessage(Graphics g, String text, int w, int h, int x, int y, boolean large) {
		Font font = font(large);
		int textW = font.stringWidth(text);
		int textH = font.getHeight();
		int left = x + (w - textW) / 2;
		int top = y + (h - textH) / 2;
		g.setColor(0x000000);
		g.fillRect(left - 4, top - 2, textW + 8, textH + 4);
		drawText(text, left, top, g, font);
	}

	/** A black bar across the canvas with the text centred in it. */
	static void drawBanner(String text, int y, Graphics g, Canvas canvas) {
		g.setColor(0x000000);
		g.fillRect(0, y - 2, canvas.getWidth(), font(false).getHeight() + 4);
		drawCentered(text, y, g, canvas);
	}

	/** Fills the area with an ARGB colour, its alpha blending it over what is drawn already. */
	static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
