import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the main menu and what it opens, and the quit, in the running MIDlet. The tests run
 * in name order on one game; the last one quits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startGame(LEFT_SOFT);
	}

	/** Moves the main menu's cursor forward to a row. */
	static void menuRow(int row) throws Exception {
		for (int i = 0; i < 6 && game.cursor != row; i++) {
			press(UP);
		}
		assertEquals(row, game.cursor);
	}

	/** Job 1: the splash's sound question, the logo and intro animations, then the main menu. */
	@Test
	public void test01SoundOnPlaysTheChimeAndTheIntroLeadsToTheMainMenu() throws Exception {
		assertEquals(1, SplashCanvas.soundChoice);
		assertNotNull(get(get(Startup.instance, "splash"), "soundPlayer"));
		assertTrue(game.soundEnabled);
		waitFor(game, "screen", 1);
		assertEquals(0, game.gameState);
		// refreshMenu sets the cursor after the menu images have loaded
		waitFor(game, "cursor", 1);
	}

	/** Job 2: up and down scroll the menu wheel in two frames and wrap over rows 1 to 6. */
	@Test
	public void test02MainMenuScrollsAndWrapsAndOpensLevelSelect() throws Exception {
		keyPressed(UP);
		assertEquals(1, PuzzleGame.menuScroll);
		waitFor(PuzzleGame.class, "menuScroll", 0);
		assertEquals(2, game.cursor);
		press(UP, 4);
		assertEquals(6, game.cursor);
		press(UP);
		assertEquals(1, game.cursor);
		keyPressed(DOWN);
		assertEquals(2, PuzzleGame.menuScroll);
		waitFor(PuzzleGame.class, "menuScroll", 0);
		assertEquals(6, game.cursor);
		press(DOWN, 5);
		press(SELECT);
		assertEquals(3, game.screen);
		assertEquals(0, game.cursor);
		press(UP);
		press(SELECT);
		assertEquals(1, game.screen);
		assertEquals(1, game.cursor);
	}

	/** Job 13: the music is started with the game and follows soundEnabled every frame. */
	@Test
	public void test03MusicPlaysFromTheStartAndFollowsTheSoundFlag() throws Exception {
		Player music = ((MusicPlayer) get(canvas, "music")).players[0];
		assertEquals(Player.STARTED, music.getState());
		game.soundEnabled = false;
		Thread.sleep(200);
		assertEquals(Player.PREFETCHED, music.getState());
		game.soundEnabled = true;
		Thread.sleep(200);
		assertEquals(Player.STARTED, music.getState());
	}

	/** Job 8: settings from the main menu. */
	@Test
	public void test04SettingsToggleBestRouteAndSoundThenExit() throws Exception {
		menuRow(2);
		press(SELECT);
		assertEquals(1, game.gameState);
		assertEquals(2, game.cursor);
		press(SELECT);
		assertEquals(0, getInt(game, "bestRouteEnabled"));
		press(DOWN);
		press(SELECT);
		assertTrue(!game.soundEnabled);
		press(SELECT);
		assertTrue(game.soundEnabled);
		press(DOWN);
		press(SELECT);
		assertEquals(0, game.gameState);
		assertEquals(2, game.cursor);
		press(SELECT);
		press(RIGHT_SOFT);
		assertEquals(0, game.gameState);
		assertEquals(2, game.cursor);
		// best route stays off, for the saved record in test07
		assertEquals(0, getInt(game, "bestRouteEnabled"));
	}

	/** Job 9: the help and about pages. */
	@Test
	public void test05HelpAndAboutAreLeftWithSelectOrTheLeftSoftKey() throws Exception {
		menuRow(3);
		press(SELECT);
		assertEquals(2, game.gameState);
		press(SELECT);
		assertEquals(0, game.gameState);
		assertEquals(3, game.cursor);
		press(UP);
		press(SELECT);
		assertEquals(3, game.gameState);
		press(LEFT_SOFT);
		assertEquals(0, game.gameState);
		assertEquals(4, game.cursor);
	}

	/** Job 10: quit and visit-portal dialogs. */
	@Test
	public void test06QuitAndPortalDialogsGoBackOrOnToThePortalNote() throws Exception {
		menuRow(5);
		press(SELECT);
		assertEquals(7, game.gameState);
		assertNotNull(get(game, "lastImage"));
		press(LEFT_SOFT);
		assertEquals(0, game.gameState);
		menuRow(6);
		press(SELECT);
		assertEquals(2, getInt(game, "exitDialog"));
		press(RIGHT_SOFT);
		assertEquals(0, game.gameState);
		menuRow(5);
		press(SELECT);
		press(RIGHT_SOFT);
		assertEquals(7, game.gameState);
		assertEquals(1, getInt(game, "exitDialog"));
		assertEquals(0, game.exitRequested);
	}

	/** Job 11: the record saved on quit, one 4-byte record; then the MIDlet is destroyed. */
	@Test
	public void test07ConfirmOnThePortalNoteSavesTheRecordAndEndsTheMidlet() throws Exception {
		press(LEFT_SOFT);
		assertEquals(1, game.exitRequested);
		for (int i = 0; i < 100 && get(canvas, "music") != null; i++) {
			Thread.sleep(20);
		}
		assertNull(get(canvas, "music"));
		byte[] record = savedRecord();
		assertEquals(4, record.length);
		assertEquals(0, record[0]);
		assertEquals(0, record[1]);
		assertEquals(1, record[2]);
		assertEquals(0, record[3]);
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Startup.instance);
	}
}
