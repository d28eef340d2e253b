import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and the saved record rest on, driven frame by frame through PuzzleGame. */
public class MenuRulesTest extends GameTestCase {

	@BeforeClass
	public static void start() {
		startDevice();
	}

	/** Level select runs over rows 0 to 6 and settings over 2 to 4, each wrapping at both ends. */
	@Test
	public void levelSelectAndSettingsCursorsWrap() throws Exception {
		PuzzleGame puzzle = newGame();
		frame(puzzle, 5);
		assertEquals(3, puzzle.screen);
		int[] levelKeys = {4, 4, 4, 4, 4, 4, 4, 3};
		int[] levelRows = {1, 2, 3, 4, 5, 6, 0, 6};
		for (int i = 0; i < levelKeys.length; i++) {
			frame(puzzle, levelKeys[i]);
			assertEquals(levelRows[i], puzzle.cursor);
		}
		frame(puzzle, 5);
		frame(puzzle, 3);
		frame(puzzle, 5);
		assertEquals(1, puzzle.gameState);
		int[] settingsKeys = {3, 3, 4, 4};
		int[] settingsRows = {4, 3, 4, 2};
		for (int i = 0; i < settingsKeys.length; i++) {
			frame(puzzle, settingsKeys[i]);
			assertEquals(settingsRows[i], puzzle.cursor);
		}
	}

	/**
	 * The record holds the high score big-endian in two bytes, clamped to 65535, then the music
	 * and best-route flags; each save replaces the last record.
	 */
	@Test
	public void savedRecordHoldsTheClampedHighScoreAndTheFlags() throws Exception {
		PuzzleGame puzzle = newGame();
		set(puzzle, "score", 1234);
		frame(puzzle, 0);
		puzzle.saveScore();
		assertArrayEquals(new byte[] {4, (byte) 210, 1, 1}, savedRecord());
		frame(puzzle, 3);
		frame(puzzle, 5);
		frame(puzzle, 5);
		set(puzzle, "score", 70000);
		frame(puzzle, 0);
		puzzle.saveScore();
		assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 1, 0}, savedRecord());
		set(puzzle, "score", 0);
		frame(puzzle, 0);
		puzzle.saveScore();
		assertArrayEquals(new byte[] {(byte) 255, (byte) 255, 1, 0}, savedRecord());
	}
}
