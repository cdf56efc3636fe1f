/*
 * Drives the real MIDlet through the Phone helper, one test for each main-menu entry. Each test
 * starts with empty record stores and steps the menu ring to an item. It then presses keys and
 * checks screen pixels, MainCanvas static state and the sound. Checks that go through Phone.shows
 * or waitFor poll until they hold, because the game paints its frames apart from the presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, played on the real MIDlet. */
public class MenuTest {
	/**
	 * Deleting the stores first keeps settings, scores or a saved game from one test out of the
	 * next.
	 */
	@Before
	public void startClean() {
		Phone.startClean();
	}

	@Test
	public void startShowsTheMenuWhoseItemsWrapAroundWithoutContinue() {
		assertEquals("new game", Phone.menuItem());
		Phone.shows("menu background", 0x203060, 88, 100);
		Phone.shows("left arrow", 0xFF3344, 10, 200);
		Phone.shows("right arrow", 0xFF3344, 166, 200);
		Phone.waitFor("menu music", () -> GameMidlet.sound.isPlaying());

		// From "new game", LEFT wraps to the last item.
		Phone.press(Phone.LEFT);
		assertEquals("exit", Phone.menuItem());
		Phone.press(Phone.RIGHT);
		assertEquals("no saved game: continue is left out", "new game", Phone.menuItem());
	}

	@Test
	public void settingsAreChangedSavedAndLoadedAtTheNextStart() {
		Phone.selectMenu("settings");
		Phone.waitFor("settings", () -> MainCanvas.state == MainCanvas.STATE_SETTINGS);
		// FIRE on the first row toggles vibration, which starts on.
		Phone.press(Phone.FIRE);
		assertFalse(MainCanvas.vibrationOn);
		Phone.press(Phone.DOWN);
		Phone.shows("highlight bar on the music row", MainCanvas.COLOR_HIGHLIGHT, 3, 36);
		// Read before the press, so the check below is on the player that was playing.
		Player music = (Player) Phone.field(GameMidlet.sound, "player");
		Phone.press(Phone.RIGHT);
		assertFalse("music stops", GameMidlet.sound.isPlaying());
		assertEquals("its player is closed", Player.CLOSED, music.getState());
		Phone.press(Phone.DOWN);
		// Two LEFT presses lower the volume row, reaching the 40 checked after the restart.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);

		// Restarts on the same record stores, so the asserts below see only what was saved.
		Phone.start();
		assertFalse(MainCanvas.vibrationOn);
		assertFalse(MainCanvas.musicOn);
		assertEquals(40, MainCanvas.musicVolume);
		assertFalse(GameMidlet.sound.isPlaying());
	}

	@Test
	public void instructionsShowTheTextAndTheLegend() {
		Phone.selectMenu("instructions");
		Phone.waitFor("help", () -> MainCanvas.state == MainCanvas.STATE_HELP);
		// Counts white points on row 12; more than 20 means text is drawn there.
		assertTrue("the help text", Phone.count(0xFFFFFF, 12) > 20);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertTrue("the help text", Phone.count(0xFFFFFF, 12) > 20);

		Phone.press(Phone.SOFT_LEFT);
		// The first SOFT_LEFT shows the legend; the second hides it again.
		Phone.shows("the +500 item of the legend", 0x00FFFF, 43, 79);
		Phone.press(Phone.SOFT_LEFT);
		assertNotEquals(0x00FFFF, Phone.pixel(43, 79));

		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void topScoreShowsTheDefaults() {
		Phone.selectMenu("top score");
		Phone.waitFor("top score", () -> MainCanvas.state == MainCanvas.STATE_TOP_SCORE);
		MainCanvas menu = GameMidlet.mainCanvas;
		assertEquals("[nova, nova, nova, nova, nova]", menu.topScoreNames.toString());
		assertEquals("[250, 200, 150, 100, 50]", menu.topScoreValues.toString());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void galleryHasNoImageBeforeALevelIsWon() {
		Phone.selectMenu("gallery");
		Phone.waitFor("gallery", () -> MainCanvas.state == MainCanvas.STATE_GALLERY);
		// An index of -1 means no level has unlocked an image.
		assertEquals(-1, MainCanvas.lastUnlockedIndex);
		Phone.shows("no picture", 0x333333, 88, 60);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void creditsShowTheGradientAndTheLogo() {
		Phone.selectMenu("credits");
		Phone.waitFor("credits", () -> MainCanvas.state == MainCanvas.STATE_CREDITS);
		Phone.shows("top of the gradient", 0xF69ECC, 2, 0);
		Phone.shows("logo", 0xFFCC00, 88, 70);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone.selectMenu("exit");
		// A null MIDlet context means the emulator has ended the MIDlet.
		Phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
		assertFalse(GameMidlet.sound.isPlaying());
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
	}
}
