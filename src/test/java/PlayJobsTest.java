import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, play, the demo, game over, the pause menu and the interruption, in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest extends GameTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startGame(LEFT_SOFT);
		waitFor(game, "screen", 1);
	}

	/** Job 3: level select picks a stage set, shows the stage intro, and select starts the run. */
	@Test
	public void test01LevelSelectStartsTheRunAtTheRowsStageSet() throws Exception {
		press(SELECT);
		assertEquals(3, game.screen);
		assertEquals(0, game.cursor);
		press(DOWN, 2);
		press(SELECT);
		assertTrue(game.showIntro);
		assertEquals(8, getInt(game, "stage"));
		Thread.sleep(100);
		assertNotNull(get(game, "stageBg"));
		press(SELECT);
		assertEquals(2, game.screen);
		assertEquals(3, getInt(game, "lives"));
		assertEquals(0, getInt(game, "score"));
		// a board may hold fewer targets than its stage's count when a move finds no free cell
		assertTrue(targets(game) > 0 && targets(game) <= 9);
	}

	/** Job 4: the particle effect runs; targets are eaten and clearing the board starts the next stage. */
	@Test
	public void test02PlayEatsTargetsAndClearingLeadsToTheNextStage() throws Exception {
		int[][] dots = ((ParticleSystem) get(game, "particleSystem")).particles;
		int before = dots[0][0] * 1000 + dots[0][1];
		Thread.sleep(100);
		assertTrue(before != dots[0][0] * 1000 + dots[0][1]);
		int count = targets(game);
		slide(((byte[]) get(game, "demoMoves"))[0]);
		assertEquals(10, getInt(game, "score"));
		assertEquals(count - 1, targets(game));
		clearBoard(1);
		assertEquals(3, getInt(game, "gamePhase"));
		assertTrue(getInt(game, "score") > 10 * count);
		waitFor(game, "stage", 9);
		// startStage builds the next board after stage has advanced
		waitFor(game, "gamePhase", 0);
		assertTrue(targets(game) > 0);
		assertEquals(3, getInt(game, "lives"));
	}

	/** Job 5: a crash with best route on replays the same board from the same cell; a key ends it. */
	@Test
	public void test03CrashStartsTheBestRouteDemoOnTheSameBoard() throws Exception {
		String lost = board(game);
		int startX = getInt(game, "posX");
		int startY = getInt(game, "posY");
		crash();
		assertEquals(2, getInt(game, "lives"));
		waitFor(game, "demoMode", 1);
		// The demo may move in the frame right after the one that builds its board, so the board
		// is read as soon as it stands, before a target can be eaten.
		for (int i = 0; i < 2000 && getInt(game, "gamePhase") == 2; i++) {
			Thread.sleep(1);
		}
		assertEquals(lost, board(game));
		assertEquals(startX >> 16, getInt(game, "routeStartX"));
		assertEquals(startY >> 16, getInt(game, "routeStartY"));
		endDemo(DIRECTION_KEYS[1]);
		assertEquals(0, getInt(game, "demoMode"));
		assertEquals(0, getInt(game, "gamePhase"));
		assertEquals(9, getInt(game, "stage"));
		assertEquals(2, getInt(game, "lives"));
	}

	/** Job 6: at 0 lives the run is over, and select returns to the main menu. */
	@Test
	public void test04LosingTheLastLifeEndsTheRun() throws Exception {
		while (getInt(game, "lives") > 0) {
			crash();
			endDemo(SELECT);
		}
		// the lose picture: still in play with no demo and no countdown
		assertEquals(2, game.screen);
		assertEquals(0, getInt(game, "demoMode"));
		press(SELECT);
		waitFor(game, "screen", 1);
		assertEquals(0, game.gameState);
	}

	/** Job 7: the pause menu's four items, and the question before going back to the main menu. */
	@Test
	public void test05PauseMenuContinuesOpensSettingsAndHelpAndAsksBeforeLeaving() throws Exception {
		startRun(0);
		press(LEFT_SOFT);
		assertTrue(game.pauseMenu);
		assertEquals(0, game.cursor);
		press(DOWN);
		press(UP);
		press(SELECT);
		assertTrue(!game.pauseMenu);
		press(LEFT_SOFT);
		press(DOWN);
		press(LEFT_SOFT);
		assertEquals(1, game.screen);
		assertEquals(1, game.gameState);
		press(DOWN, 2);
		press(SELECT);
		assertEquals(2, game.screen);
		assertTrue(!game.pauseMenu);
		press(LEFT_SOFT);
		press(DOWN, 2);
		press(SELECT);
		assertEquals(2, game.gameState);
		press(SELECT);
		assertEquals(2, game.screen);
		press(LEFT_SOFT);
		press(UP);
		press(SELECT);
		assertEquals(4, game.screen);
		press(RIGHT_SOFT);
		assertEquals(2, game.screen);
		assertTrue(game.pauseMenu);
		press(SELECT);
		assertEquals(4, game.screen);
		press(LEFT_SOFT);
		assertEquals(1, game.screen);
		assertEquals(0, game.gameState);
		// row 0 of the main menu takes the run up again, on the same board
		assertEquals(0, game.cursor);
		String left = board(game);
		press(SELECT);
		assertEquals(2, game.screen);
		assertEquals(left, board(game));
		assertTrue(!game.pauseMenu);
		press(LEFT_SOFT);
		press(UP);
		press(SELECT);
		press(LEFT_SOFT);
		assertEquals(1, game.screen);
	}

	/** Job 12: the host pausing the MIDlet in play covers the screen and mutes the music. */
	@Test
	public void test06InterruptionShowsThePauseOverlayUntilTheLeftSoftKey() throws Exception {
		startRun(0);
		Player music = ((MusicPlayer) get(canvas, "music")).players[0];
		assertTrue(game.soundEnabled);
		Startup.instance.pauseApp();
		assertEquals(Boolean.TRUE, get(canvas, "paused"));
		assertTrue(!game.soundEnabled);
		Thread.sleep(200);
		assertEquals(Player.PREFETCHED, music.getState());
		press(LEFT_SOFT);
		assertEquals(Boolean.FALSE, get(canvas, "paused"));
		assertTrue(game.soundEnabled);
		assertTrue(!game.pauseMenu);
		assertEquals(Player.STARTED, music.getState());
	}
}
