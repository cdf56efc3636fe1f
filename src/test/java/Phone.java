import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs GameMidlet in MicroEmulator's headless mode and presses its keys as a player does. */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet, or ends the running one and starts it again on the same record stores. */
	static void start() {
		GameMidlet previous = GameMidlet.instance;
		if (previous == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		} else {
			if (MIDletBridge.getMIDletContext(previous) != null) {
				onEventThread(new Runnable() {
					public void run() {
						MainCanvas.state = MainCanvas.STATE_EXIT;
						GameMidlet.quitApp();
					}
				});
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the main menu", () -> GameMidlet.instance != previous && MainCanvas.state == MainCanvas.STATE_MAIN_MENU
				&& current() == GameMidlet.mainCanvas);
	}

	/** A first start: no settings, scores, gallery or saved game are stored. */
	static void startClean() {
		if (GameMidlet.instance != null) {
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		start();
	}

	static void onEventThread(Runnable r) {
		Display.getDisplay(GameMidlet.instance).callSerially(r);
		sleep(300);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** A press as long as a player's: the game reads the keys held at its next frame. */
	static void press(int key) {
		hold(key, 100);
		sleep(100);
	}

	static void hold(int key, long millis) {
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
	}

	static void holdUntil(int key, String what, BooleanSupplier done) {
		display().keyPressed(key);
		waitFor(what, done);
		display().keyReleased(key);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** The menu item on the bottom bar; each press is seen to move the ring before the next. */
	static void selectMenu(String item) {
		for (int i = 0; i < 8 && !item.equals(menuItem()); i++) {
			int before = MainCanvas.menuIndex;
			press(RIGHT);
			waitFor("the next menu item", () -> MainCanvas.menuIndex != before);
		}
		waitFor(item, () -> item.equals(menuItem()));
		press(FIRE);
	}

	static String menuItem() {
		String[] items = { "continue", "new game", "settings", "instructions", "top score", "gallery", "credits",
				"exit" };
		return items[MainCanvas.menuIndex];
	}

	/** Starts a new game from the menu and waits for the game screen. */
	static void newGame() {
		selectMenu("new game");
		waitForGame();
	}

	/** Waits for the game screen that a menu item started. */
	static void waitForGame() {
		waitFor("the game screen", () -> current() instanceof PlayCanvas && current() == GameMidlet.gameCanvas);
		sleep(200);
	}

	/** A private field of the program's own objects, read to set up or check a scene. */
	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void setField(Object owner, String name, Object value) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the screen shows the colour at the point (the game paints its frames apart). */
	static void shows(String what, int rgb, int x, int y) {
		waitFor(what + ": 0x" + Integer.toHexString(rgb) + " at " + x + "," + y + ", not 0x"
				+ Integer.toHexString(pixel(x, y)), () -> pixel(x, y) == rgb);
	}

	/** How many points of the screen's row show the colour. */
	static int count(int rgb, int y) {
		int n = 0;
		for (int x = 0; x < 176; x++) {
			n += pixel(x, y) == rgb ? 1 : 0;
		}
		return n;
	}

	/** The RGB colour the screen shows at the point. */
	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
				.getDeviceDisplay()).getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}
}
