import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, driven frame by frame through PuzzleGame. */
public class PlayRulesTest extends GameTestCase {
	@BeforeClass
	public static void start() {
		startDevice();
	}

	/**
	 * Every generated board keeps its targets off the start cell and the four blocked top-row
	 * cells, and its recorded moves eat them all; each clear adds 10 a target and the capped time
	 * bonus, and leads to the next stage, up to stage 23's 200 a life and the end of the run.
	 */
	@Test
	public void everyBoardIsClearedByItsRecordedMovesUpToTheLastStage() throws Exception {
		PuzzleGame puzzle = newGame();
		startRun(puzzle, 0);
		byte[] stageTargets = (byte[]) get(puzzle, "stageTargets");
		for (int stage = 0; stage < 24; stage++) {
			assertEquals(stage, getInt(puzzle, "stage"));
			byte[][] map = (byte[][]) get(puzzle, "mapData");
			int count = targets(puzzle);
			assertTrue(count > 0 && count <= stageTargets[stage]);
			assertEquals(0, map[getInt(puzzle, "routeStartX")][getInt(puzzle, "routeStartY")]);
			assertEquals(0, map[0][0] + map[1][0] + map[6][0] + map[7][0]);
			int score = getInt(puzzle, "score");
			byte[] moves = (byte[]) get(puzzle, "demoMoves");
			for (int i = 0; i < count; i++) {
				play(puzzle, moves[i]);
				assertEquals("stage " + stage + " move " + i, count - 1 - i, targets(puzzle));
			}
			assertEquals(3, getInt(puzzle, "gamePhase"));
			assertEquals(score + count * 10 + 50 + (stage == 23 ? 3 * 200 : 0), getInt(puzzle, "score"));
			frameUntil(puzzle, "countdown", 0);
		}
		assertEquals(0, getInt(puzzle, "lives"));
		assertEquals(2, puzzle.screen);
		frame(puzzle, 5);
		frame(puzzle, 0);
		assertEquals(1, puzzle.screen);
	}

	/**
	 * A slide stops on the first target in its way; one with no target crashes at the wall and
	 * costs a life, and with best route off a new board of the same stage follows.
	 */
	@Test
	public void slidesStopOnTheFirstTargetOrCrashAtTheWall() throws Exception {
		PuzzleGame puzzle = newGame();
		frame(puzzle, 3);
		frame(puzzle, 5);
		frame(puzzle, 5);
		assertEquals(0, getInt(puzzle, "bestRouteEnabled"));
		frame(puzzle, 4);
		frame(puzzle, 4);
		frame(puzzle, 5);
		frame(puzzle, 4);
		startRun(puzzle, 0);
		byte[][] map = (byte[][]) get(puzzle, "mapData");
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				map[x][y] = 0;
			}
		}
		int x = getInt(puzzle, "posX") >> 16;
		int y = getInt(puzzle, "posY") >> 16;
		int step = x < 4 ? 1 : -1;
		map[x + 2 * step][y] = 1;
		map[x + 3 * step][y] = 1;
		play(puzzle, step > 0 ? 2 : 1);
		assertEquals(0, getInt(puzzle, "gamePhase"));
		assertEquals((x + 2 * step << 16) + 32768, getInt(puzzle, "posX"));
		assertEquals(1, targets(puzzle));
		assertEquals(10, getInt(puzzle, "score"));
		int seed = getInt(puzzle, "levelSeed");
		play(puzzle, y < 4 ? 3 : 4);
		assertEquals(2, getInt(puzzle, "gamePhase"));
		assertEquals(y < 4 ? 32768 : 491520, getInt(puzzle, "posY"));
		assertEquals(2, getInt(puzzle, "lives"));
		frameUntil(puzzle, "countdown", 0);
		assertEquals(0, getInt(puzzle, "demoMode"));
		assertEquals(0, getInt(puzzle, "gamePhase"));
		assertEquals(0, getInt(puzzle, "stage"));
		assertTrue(seed != getInt(puzzle, "levelSeed"));
	}

	/**
	 * After a crash with best route on, the same seed and start cell give the same board again,
	 * and the demo plays it out by itself at no cost in lives or score, then the stage restarts.
	 */
	@Test
	public void demoReplaysTheLostBoardAndClearsItByItself() throws Exception {
		PuzzleGame puzzle = newGame();
		startRun(puzzle, 1);
		String lost = board(puzzle);
		int startX = getInt(puzzle, "posX") >> 16;
		int startY = getInt(puzzle, "posY") >> 16;
		byte[] moves = (byte[]) get(puzzle, "demoMoves");
		for (int i = 0; crashDirection(puzzle) == 0; i++) {
			play(puzzle, moves[i]);
		}
		play(puzzle, crashDirection(puzzle));
		int score = getInt(puzzle, "score");
		frameUntil(puzzle, "demoMode", 1);
		// the demo may send its first move in the frame that builds its board
		assertEquals(lost, board(puzzle));
		assertEquals(startX, getInt(puzzle, "routeStartX"));
		assertEquals(startY, getInt(puzzle, "routeStartY"));
		frameUntil(puzzle, "gamePhase", 3);
		assertEquals(1, getInt(puzzle, "demoMode"));
		assertEquals(score, getInt(puzzle, "score"));
		assertEquals(2, getInt(puzzle, "lives"));
		frameUntil(puzzle, "demoMode", 0);
		assertEquals(4, getInt(puzzle, "stage"));
		assertEquals(0, getInt(puzzle, "gamePhase"));
	}

	/** The bonus clock runs only while the ball waits: 10 for every 36 ticks left, 50 at most, 0 at none. */
	@Test
	public void timeBonusFollowsTheTicksLeftWhileTheBallWaits() throws Exception {
		PuzzleGame puzzle = newGame();
		startRun(puzzle, 0);
		for (int stage = 0; stage < 2; stage++) {
			int count = targets(puzzle);
			// stage 1 is started in a frame that then ticks the clock once
			assertEquals(192 + 12 * count - stage, getInt(puzzle, "bonusTime"));
			byte[] moves = (byte[]) get(puzzle, "demoMoves");
			play(puzzle, moves[0]);
			assertEquals(192 + 12 * count - stage - 1, getInt(puzzle, "bonusTime"));
			// stage 0 waits until 100 ticks are left, stage 1 until long after the clock ran out
			frameUntil(puzzle, "bonusTime", stage == 0 ? 100 + count - 1 : 0);
			for (int i = 0; i < 50 * stage; i++) {
				frame(puzzle, 0);
			}
			int score = getInt(puzzle, "score");
			for (int i = 1; i < count; i++) {
				play(puzzle, moves[i]);
			}
			int bonus = getInt(puzzle, "score") - score - (count - 1) * 10;
			assertEquals(stage == 0 ? 20 : 0, bonus);
			frameUntil(puzzle, "countdown", 0);
		}
	}

	/**
	 * On a clear the nine balls of the ring are drawn on a circle around the ball's cell, and fly
	 * apart from that circle at countdown 40.
	 */
	@Test
	public void stageClearRingSpreadsNineBallsAroundTheBall() throws Exception {
		PuzzleGame puzzle = newGame();
		startRun(puzzle, 0);
		byte[] moves = (byte[]) get(puzzle, "demoMoves");
		for (int i = 0; targets(puzzle) > 0; i++) {
			play(puzzle, moves[i]);
		}
		frameUntil(puzzle, "countdown", 45);
		// the ring at radius 20: sphere pixels well away from the ball's centre
		int centerX = getInt(puzzle, "posX") * 30 >> 16;
		int centerY = (getInt(puzzle, "posY") * 30 >> 16) + 40;
		int[] pixels = new int[240 * 320];
		screenImage.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		int far = 0;
		for (int i = 0; i < pixels.length; i++) {
			int dx = i % 240 - centerX;
			int dy = i / 240 - centerY;
			if ((pixels[i] & 0xffffff) == 0x96dcff && dx * dx + dy * dy > 14 * 14) {
				far++;
			}
		}
		assertTrue("ring pixels " + far, far > 5 * 30);
		frameUntil(puzzle, "countdown", 40);
		int[][] particles = (int[][]) get(puzzle, "particles");
		int balls = 0;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][5] == 3 && particles[i][4] > 0) {
				double dx = (particles[i][0] - getInt(puzzle, "posX")) * 30 / 65536.0;
				double dy = (particles[i][1] - getInt(puzzle, "posY")) * 30 / 65536.0;
				double radius = Math.sqrt(dx * dx + dy * dy);
				assertTrue("radius " + radius, radius > 22 && radius < 27);
				balls++;
			}
		}
		// a ball is dropped where the pool's slot is still taken by the last explosion
		assertTrue(balls > 0);
	}

	/**
	 * The particle effect moves its dots down every frame; a dot that leaves the screen or ends its
	 * life comes back on the screen.
	 */
	@Test
	public void particleEffectKeepsMovingInsideTheScreen() throws Exception {
		PuzzleGame puzzle = newGame();
		startRun(puzzle, 0);
		int[][] dots = ((ParticleSystem) get(puzzle, "particleSystem")).particles;
		int returns = 0;
		for (int frame = 0; frame < 300; frame++) {
			int[][] before = new int[dots.length][];
			for (int i = 0; i < dots.length; i++) {
				before[i] = (int[]) dots[i].clone();
			}
			frame(puzzle, 0);
			for (int i = 0; i < dots.length; i++) {
				assertTrue(dots[i][0] >= 0 && dots[i][0] < 240 && dots[i][1] >= 0 && dots[i][1] < 320);
				if (dots[i][1] != before[i][1] + before[i][3] || dots[i][4] != before[i][4] - 1) {
					// back at a new place only once it left the screen or its life ran out
					assertTrue(before[i][1] + before[i][3] >= 320 || before[i][4] == 1);
					returns++;
				}
				assertTrue(before[i][3] >= 2);
			}
		}
		assertTrue(returns > 30);
	}
}
