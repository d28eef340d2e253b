import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last stage set played to its end in the running MIDlet, started with the sound off. */
public class LastStageJobTest extends GameTestCase {

	/** Jobs 1 and 6: sound off at the splash; clearing stage 23 adds 200 a life and ends the run. */
	@Test
	public void clearingStage23AddsTheLifeBonusAndEndsTheRun() throws Exception {
		startGame(RIGHT_SOFT);
		assertEquals(2, SplashCanvas.soundChoice);
		waitFor(game, "screen", 1);
		assertTrue(!game.soundEnabled);
		startRun(5);
		for (int stage = 20; stage < 23; stage++) {
			assertEquals(stage, getInt(game, "stage"));
			clearBoard(0);
			waitFor(game, "stage", stage + 1);
			waitFor(game, "gamePhase", 0);
		}
		int score = getInt(game, "score");
		int lives = getInt(game, "lives");
		int eaten = targets(game);
		clearBoard(0);
		int bonus = getInt(game, "score") - score - eaten * 10 - lives * 200;
		assertTrue("time bonus " + bonus, bonus >= 0 && bonus <= 50 && bonus % 10 == 0);
		waitFor(game, "lives", 0);
		assertEquals(2, game.screen);
		press(SELECT);
		waitFor(game, "screen", 1);
	}
}
