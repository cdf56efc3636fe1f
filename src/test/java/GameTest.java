/*
 * Plays the whole MIDlet through Phone. Each test starts clean with a new game. It then presses
 * keys, moves actors or writes fields by name. Finally it waits until the game's fields or the
 * screen's colours reach the expected state. Placing enemies also stops them, so a trail can be
 * drawn around known points. Changes to game state go through Phone.onEventThread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The game's jobs, played from the menu of the real MIDlet. */
public class GameTest {
	/**
	 * The colours the tests look for: the free field, the player, an enemy and the level's
	 * picture.
	 */
	static final int GREY = 0x333333, PLAYER = 0x00FF00, ENEMY = 0xFF00FF, PICTURE = 0x3366CC;

	@Before
	public void startClean() {
		Phone.startClean();
		Phone.newGame();
	}

	static PlayCanvas game() {
		return GameMidlet.gameCanvas;
	}

	static Actor player() {
		return (Actor) Phone.field(game(), "player");
	}

	static Actor[] enemies() {
		return (Actor[]) Phone.field(game(), "enemies");
	}

	/** Waits until the field shows the colour at its point, below the 14 px HUD. */
	static void fieldShows(String what, int rgb, int x, int y) {
		Phone.shows(what, rgb, x, y + 14);
	}

	/** Stops the level's enemies and puts them at the points (x, y, x, y, ...). */
	static void placeEnemies(final int... points) {
		// Motion 0 stops an enemy. Actor.move then adds nothing to progress, which stays below 4,
		// so every step is 0 pixels. Enemies past the listed points stop where they are.
		Phone.onEventThread(() -> {
			Actor[] enemies = enemies();
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].motion = 0;
				if (2 * i < points.length) {
					enemies[i].setPosition(points[2 * i], points[2 * i + 1]);
				}
			}
		});
	}

	static void putPlayer(final int x, final int y) {
		Phone.onEventThread(() -> player().setPosition(x, y));
	}

	/** Draws a trail from the player: up to the row, then left or right to the side border. */
	static void drawCorner(int row, int sideways) {
		Phone.holdUntil(Phone.UP, "the row", () -> player().posY <= row);
		// The sideways leg ends on the field's edge, column 0 or 175, so the trail reaches safe
		// ground there.
		int border = sideways == Phone.LEFT ? 0 : 175;
		Phone.holdUntil(sideways, "the side border", () -> player().posX == border);
		Phone.sleep(200);
	}

	static int activeEnemies() {
		int n = 0;
		for (Actor a : enemies()) {
			n += a.active ? 1 : 0;
		}
		return n;
	}

	static boolean message() {
		return (Boolean) Phone.field(game(), "messageShowing");
	}

	@Test
	public void newGameShowsTheHudTheFieldThePlayerAndTheEnemies() {
		assertEquals(3, GameMidlet.lives);
		assertEquals(1, GameMidlet.level);
		assertEquals(0, GameMidlet.score);
		Phone.shows("time bar", 0xFF3300, 10, 0);
		assertEquals("three HUD icons", 3 * 8, Phone.count(0xAAAAAA, 8));
		fieldShows("border", 0xC52101, 0, 100);
		fieldShows("player on the bottom edge", PLAYER, 88, 190);
		// Level 1 gives gemCount = min(1 + 1, 11) = 2.
		assertEquals("level 1 has two enemies", 2, activeEnemies());
		placeEnemies(40, 60, 120, 60);
		fieldShows("enemy", ENEMY, 40, 60);
		fieldShows("free field", GREY, 88, 100);
	}

	@Test
	public void aClosedTrailCapturesTheSideWithoutEnemies() {
		placeEnemies(40, 60, 120, 60);
		// The player goes up from the bottom edge to row 166, left to column 62 and back down to
		// the edge. This closes a box that holds neither enemy at row 60.
		Phone.holdUntil(Phone.UP, "the row", () -> player().posY <= 166);
		Phone.holdUntil(Phone.LEFT, "the column", () -> player().posX <= 62);
		Phone.hold(Phone.DOWN, 200);
		Territory territory = (Territory) Phone.field(game(), "territory");
		Phone.waitFor("the capture", () -> territory.filledArea() > 0);
		Phone.sleep(200);
		fieldShows("painted with the level's picture", PICTURE, 84, 188);
		fieldShows("grey", GREY, 100, 100);
		assertEquals("enemies outside stay", 2, activeEnemies());
		assertEquals(3, GameMidlet.lives);
		// 341 is one hundredth of the 176 x 194 = 34144 field cells, rounded down, so this is the
		// captured percentage.
		int percent = territory.filledArea() / 341;
		assertTrue(percent >= 1);
		assertEquals("5 points per 1 %", 5 * percent, GameMidlet.score);
	}

	@Test
	public void aTieCapturesTheSmallerSideWithItsEnemy() {
		// The trail from (130,193) up to row 164 and right to column 175 encloses enemy 0 at
		// (155,182). Enemy 1 at (40,40) is on the other side, so each side holds one enemy.
		placeEnemies(155, 182, 40, 40);
		putPlayer(130, 193);
		drawCorner(164, Phone.RIGHT);
		Phone.waitFor("the capture", () -> activeEnemies() == 1);
		assertFalse("the caught enemy", enemies()[0].active);
		fieldShows("picture", PICTURE, 170, 188);
		fieldShows("grey", GREY, 40, 100);
		assertTrue("50 for the enemy", GameMidlet.score >= 50);
	}

	@Test
	public void steppingBackOntoTheTrailCancelsTheCapture() {
		placeEnemies(40, 40, 120, 40);
		// Going up to row 180 and straight back down to row 193 retraces the trail, which encloses
		// nothing.
		Phone.holdUntil(Phone.UP, "the row", () -> player().posY <= 180);
		Phone.holdUntil(Phone.DOWN, "the border", () -> player().posY == 193);
		Phone.sleep(300);
		assertEquals(0, GameMidlet.score);
		assertEquals(0, ((Territory) Phone.field(game(), "territory")).filledArea());
		assertEquals(3, GameMidlet.lives);
	}

	@Test
	public void anEnemyOnTheTrailCostsALifeUnlessTheShieldIsOn() {
		// Enemy 0 stands in the player's column 88, so climbing to row 140 runs the trail through
		// it.
		placeEnemies(88, 150, 40, 40);
		Phone.onEventThread(() -> player().activateShield());
		Phone.holdUntil(Phone.UP, "the row", () -> player().posY <= 140);
		assertEquals("shielded", 3, GameMidlet.lives);

		// With zero shield time, Actor.update drops the shield on its next call, since shieldTime
		// - delta <= 0. The enemy still on the trail then costs a life.
		Phone.onEventThread(() -> player().shieldTime = 0);
		Phone.waitFor("the lost life", () -> GameMidlet.lives == 2);
		assertTrue(message());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level again", () -> !message());
		assertEquals("the player starts again", 193, player().posY);
	}

	@Test
	public void enemiesBounceOffTheFreeFieldsEdgesAndTurnBackInACorner() {
		Actor wall = enemies()[0];
		Actor corner = enemies()[1];
		Phone.onEventThread(() -> {
			headUpRight(wall, 60);
			headUpRight(corner, 167);
		});
		// Turning is checked on the private heading fields, since only they show a bounce's
		// result.
		Phone.waitFor("the turns", () -> (Integer) Phone.field(wall, "headingY") == 1
				&& (Integer) Phone.field(corner, "headingX") == -1);
		assertEquals("down after the top border", 1, Phone.field(wall, "headingY"));
		assertEquals(1, Phone.field(wall, "headingX"));
		assertTrue(wall.posY > 9);
		assertEquals("back from the corner", -1, Phone.field(corner, "headingX"));
		assertEquals(1, Phone.field(corner, "headingY"));
		// The right border is column 175, so the corner enemy's collision box must stay left of
		// it.
		assertTrue("never into the border", corner.drawX + corner.collisionBox.right <= 175);
	}

	/**
	 * Starts an enemy at row 9 heading up and right. With motion 4, Actor.move adds 4 quarter
	 * pixels per step, so it moves exactly one pixel diagonally. At x 60 only the top border is
	 * near, so only headingY should flip. At x 167 the right border is near as well, and both
	 * headings should flip, as Actor.reverse does.
	 */
	static void headUpRight(Actor enemy, int x) {
		enemy.setPosition(x, 9);
		enemy.setDirection(0);
		Phone.setField(enemy, "headingX", 1);
		Phone.setField(enemy, "headingY", -1);
		enemy.motion = 4;
	}

	@Test
	public void pauseFreezesTheGameUntilAKey() {
		// The right soft key pauses. The time and an enemy's position are sampled, and neither may
		// change over the next second.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.sleep(200);
		int time = (Integer) Phone.field(game(), "timeLeft");
		Actor enemy = enemies()[0];
		int x = enemy.posX;
		int y = enemy.posY;
		Phone.sleep(1000);
		Phone.shows("paused banner", 0x000000, 2, 108);
		assertEquals(time, Phone.field(game(), "timeLeft"));
		assertEquals(x, enemy.posX);
		assertEquals(y, enemy.posY);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the enemies to move again", () -> x != enemy.posX || y != enemy.posY);
		// Had the paused second been charged on resuming, timeLeft would have dropped by at least
		// 1000.
		assertTrue("the paused time is not lost", time - (Integer) Phone.field(game(), "timeLeft") < 1000);

		// A Form hides the game canvas for a second. After the canvas is shown again, that hidden
		// second must not be charged either.
		Phone.onEventThread(() -> Display.getDisplay(GameMidlet.instance).setCurrent(new Form("a call")));
		Phone.sleep(1000);
		int hidden = (Integer) Phone.field(game(), "timeLeft");
		int hx = enemy.posX;
		int hy = enemy.posY;
		Phone.onEventThread(() -> Display.getDisplay(GameMidlet.instance).setCurrent(game()));
		Phone.waitFor("the game to go on when shown again", () -> hx != enemy.posX || hy != enemy.posY);
		assertTrue("the hidden time is not lost", hidden - (Integer) Phone.field(game(), "timeLeft") < 1000);
	}

	@Test
	public void bonusItemsGiveScoreLifeShieldAndTime() {
		Actor item = (Actor) Phone.field(game(), "bonusItem");
		int[] kinds = { 0, 1, 2, 3 };
		for (int kind : kinds) {
			Phone.onEventThread(() -> {
				// The time is reset to 10000 before each item, so only the last item's effect on
				// timeLeft remains when it is checked.
				Phone.setField(game(), "timeLeft", 10000);
				item.kind = kind;
				item.setPosition(player().posX, player().posY);
				item.active = true;
			});
			Phone.waitFor("the item taken", () -> !item.active);
		}
		assertEquals(500 + 50 + 50 + 50, GameMidlet.score);
		assertEquals(4, GameMidlet.lives);
		assertTrue(player().shielded);
		assertTrue((Integer) Phone.field(game(), "timeLeft") > 20000);

		// The item still stands at the player's unchanged position, so making it active again is
		// enough for a pickup.
		GameMidlet.lives = 9;
		Phone.onEventThread(() -> {
			item.kind = 1;
			item.active = true;
		});
		Phone.waitFor("the item taken", () -> !item.active);
		assertEquals("at most 9 lives", 9, GameMidlet.lives);
	}

	@Test
	public void theTimeRunningOutCostsALife() {
		// One millisecond left runs the clock out on the next frame.
		Phone.onEventThread(() -> Phone.setField(game(), "timeLeft", 1));
		Phone.waitFor("time out", () -> GameMidlet.lives == 2 && message());
		assertEquals("time out!", Phone.field(game(), "messageText").toString());
	}

	@Test
	public void theWaspOfLevelThreeFiresEightShots() {
		// Slot 11 is the wasp's. At level 3, gemCount gives min(3 + 1, 11) = 4 gems, so the count
		// below subtracts the wasp.
		Actor wasp = enemies()[11];
		Phone.onEventThread(() -> {
			GameMidlet.level = 3;
			game().startLevel();
			// Centred in the 176 x 194 field and held still there.
			wasp.setPosition(88, 97);
			wasp.motion = 0;
		});
		assertTrue(wasp.active);
		assertEquals("level 3's gems", 4, activeEnemies() - 1);
		Actor[] shots = (Actor[]) Phone.field(game(), "fragments");
		Phone.waitFor("eight shots", () -> {
			int flying = 0;
			for (Actor shot : shots) {
				flying += shot.active ? 1 : 0;
			}
			return flying == 8;
		});
	}

	@Test
	public void winningALevelShowsItsPictureUnlocksItAndStartsTheNext() {
		// Both enemies sit in the bottom-left corner closed by the trail from (30,193) up to row
		// 172 and left to column 0.
		placeEnemies(10, 186, 20, 186);
		putPlayer(30, 193);
		drawCorner(172, Phone.LEFT);
		Phone.waitFor("success", () -> message() && (Boolean) Phone.field(game(), "levelWon"));
		// Winning level 1 unlocks gallery index 0.
		assertEquals(0, MainCanvas.lastUnlockedIndex);
		// The first FIRE shows the whole picture. The second starts level 2, where gemCount gives
		// min(2 + 1, 11) = 3 enemies.
		Phone.press(Phone.FIRE);
		Phone.sleep(200);
		fieldShows("the level's picture whole", PICTURE, 20, 182);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 2", () -> GameMidlet.level == 2 && !message());
		assertEquals("more enemies", 3, activeEnemies());

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
		Phone.selectMenu("gallery");
		Phone.waitFor("gallery", () -> MainCanvas.state == MainCanvas.STATE_GALLERY);
		Phone.shows("the unlocked picture", PICTURE, 88, 60);
	}

	@Test
	public void gameOverWithATopScoreAsksForTheNameAndKeepsIt() {
		// One life and a running-out clock end the game, and 300 points are expected to reach the
		// top five.
		GameMidlet.lives = 1;
		GameMidlet.score = 300;
		Phone.onEventThread(() -> Phone.setField(game(), "timeLeft", 1));
		Phone.waitFor("game over", () -> GameMidlet.lives == 0 && message());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the name entry", () -> Phone.current() instanceof ResultScreen);
		((TextBox) Phone.current()).setString("ann");
		// ResultScreen.commandAction stores the typed name, adds and sorts the score, saves the
		// list and shows the menu.
		pressSoftButton("SOFT2");
		Phone.waitFor("the top scores", () -> MainCanvas.state == MainCanvas.STATE_TOP_SCORE);
		assertEquals("ann", GameMidlet.mainCanvas.getScoreName(0));
		assertEquals(300, GameMidlet.mainCanvas.getScoreValue(0));

		Phone.press(Phone.FIRE);
		// After a restart the name must come back from the saved list, which still holds five
		// entries.
		Phone.start();
		assertEquals("kept across restarts", "ann", GameMidlet.mainCanvas.getScoreName(0));
		assertEquals(5, GameMidlet.mainCanvas.topScoreNames.size());
	}

	@Test
	public void gameOverWithALowScoreGoesStraightToTheList() {
		GameMidlet.lives = 1;
		// The score is still 0 after the new game, too low for the list, so no name entry appears
		// and the menu stays current.
		Phone.onEventThread(() -> Phone.setField(game(), "timeLeft", 1));
		Phone.waitFor("game over", () -> message());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the top scores", () -> MainCanvas.state == MainCanvas.STATE_TOP_SCORE);
		assertSame(GameMidlet.mainCanvas, Phone.current());
		assertEquals("nova", GameMidlet.mainCanvas.getScoreName(0));
	}

	@Test
	public void winningLevelSevenEndsTheGame() {
		Phone.onEventThread(() -> GameMidlet.level = 7);
		placeEnemies(10, 186, 20, 186);
		putPlayer(30, 193);
		drawCorner(172, Phone.LEFT);
		Phone.waitFor("success", () -> message());
		// As at level 1, two FIRE presses pass the success message and the picture. After level 7
		// they lead to name entry instead of another level.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the name entry", () -> Phone.current() instanceof ResultScreen);
	}

	@Test
	public void theLeftSoftKeySavesTheGameAndContinueResumesIt() throws Exception {
		Phone.onEventThread(() -> {
			GameMidlet.level = 4;
			GameMidlet.lives = 2;
		});
		// The left soft key saves and leaves for the menu, whose cursor is then on continue.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
		assertEquals("continue", Phone.menuItem());
		Phone.press(Phone.FIRE);
		Phone.waitForGame();
		assertEquals(4, GameMidlet.level);
		Phone.onEventThread(() -> GameMidlet.level = 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu", () -> MainCanvas.state == MainCanvas.STATE_MAIN_MENU);
		// After two saves, store "C" must hold a single record.
		RecordStore saved = RecordStore.openRecordStore("C", false);
		assertEquals("a save replaces the one before", 1, saved.getNumRecords());
		saved.closeRecordStore();

		// After a restart the menu opens on new game. LEFT steps round the ring to continue, which
		// is offered because a save exists.
		Phone.start();
		assertEquals("new game", Phone.menuItem());
		Phone.press(Phone.LEFT);
		assertEquals("a saved game: continue is in the ring", "continue", Phone.menuItem());
		Phone.press(Phone.FIRE);
		Phone.waitForGame();
		assertEquals("the latest save", 5, GameMidlet.level);
		assertEquals(2, GameMidlet.lives);
	}

	/** Presses a soft button as a player's click on it does. */
	static void pressSoftButton(String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Every soft button with the name gets one press and one release; '\0' passes no key
		// character.
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			if (((SoftButton) b).getName().equals(name)) {
				input.buttonPressed((J2SEButton) b, '\0');
				input.buttonReleased((J2SEButton) b, '\0');
			}
		}
	}
}
