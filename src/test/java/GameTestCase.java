import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless device inside the test JVM, and reads the game's
 * private state by reflection. Each test class has a JVM of its own (see the pom), so the
 * game's statics start afresh in every class.
 */
public abstract class GameTestCase {
	// the canvas key codes of the game's direction codes: 1 left, 2 right, 3 up, 4 down
	static final int[] DIRECTION_KEYS = {0, -3, -4, -1, -2};
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2;

	// the running MIDlet's canvas and game, for the tests that start Startup
	static IntroCanvas canvas;
	static PuzzleGame game;
	// the screen that frame() paints, for the tests that drive a PuzzleGame themselves
	static Image screenImage;

	/** Starts the device with the launcher only, for tests that drive a PuzzleGame frame by frame. */
	static void startDevice() {
		Headless.main(new String[0]);
		screenImage = Image.createImage(240, 320);
	}

	/**
	 * Starts the Startup MIDlet as the host does, answers the sound question with soundKey, waits
	 * through the logo and intro animations and presses a key for the main menu.
	 */
	static void startGame(int soundKey) throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "Startup"});
		SplashCanvas splash = (SplashCanvas) get(Startup.instance, "splash");
		for (int i = 0; i < 250 && Startup.instance.display.getCurrent() != splash; i++) {
			Thread.sleep(20);
		}
		Assert.assertSame(splash, Startup.instance.display.getCurrent());
		splash.keyPressed(soundKey);
		canvas = splash.mainCanvas;
		game = IntroCanvas.game;
		waitFor(canvas, "waitingKey", Boolean.TRUE, 30000);
		Assert.assertSame(canvas, Startup.instance.display.getCurrent());
		keyPressed(SELECT);
	}

	/**
	 * Hands a key to the running game's canvas on the host's event thread, as the host does, so
	 * that it never falls in the middle of a paint, and waits until the canvas has taken it.
	 */
	static void keyPressed(final int key) throws Exception {
		final boolean[] done = {false};
		Startup.instance.display.callSerially(new Runnable() {
			public void run() {
				canvas.keyPressed(key);
				done[0] = true;
			}
		});
		for (int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(5);
		}
		Assert.assertTrue("key " + key + " taken", done[0]);
	}

	/** Presses a key on the running game's canvas and waits for the game loop to take it. */
	static void press(int key) throws Exception {
		keyPressed(key);
		for (int i = 0; i < 50 && PuzzleGame.keyCode != 0; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(150);
	}

	/** Presses a key a number of times. */
	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Slides the running game's ball one way and waits until it has stopped or crashed. A key that
	 * lands between the two play blocks of one updateGame is taken by the second as a cursor key
	 * and the ball stays put; the key is then pressed again. The frame that stops the ball sets
	 * gamePhase before it redraws the board and scores the target, so the slide ends after it.
	 */
	static void slide(int direction) throws Exception {
		int start = getInt(game, "posX") ^ getInt(game, "posY") << 4;
		for (int tries = 0; tries < 3 && getInt(game, "gamePhase") == 0
			&& start == (getInt(game, "posX") ^ getInt(game, "posY") << 4); tries++) {
			press(DIRECTION_KEYS[direction]);
			for (int i = 0; i < 200 && getInt(game, "gamePhase") == 1; i++) {
				Thread.sleep(10);
			}
		}
		Thread.sleep(50);
	}

	/** From the main menu, picks a row of level select and starts the run. */
	static void startRun(int row) throws Exception {
		for (int i = 0; i < 6 && game.cursor != 1; i++) {
			press(UP);
		}
		press(SELECT);
		Assert.assertEquals(3, game.screen);
		press(DOWN, row);
		press(SELECT);
		Assert.assertTrue(game.showIntro);
		press(SELECT);
		Assert.assertEquals(2, game.screen);
	}

	/** In the running game, slides into a wall, eating targets first until a way to one is free. */
	static void crash() throws Exception {
		byte[] moves = (byte[]) get(game, "demoMoves");
		for (int i = 0; crashDirection(game) == 0; i++) {
			slide(moves[i]);
		}
		slide(crashDirection(game));
		Assert.assertEquals(2, getInt(game, "gamePhase"));
	}

	/**
	 * Waits for the best-route demo that follows a crash to start, then ends it with a key. The
	 * demo's board is built in the frame that sets demoMode, and that clears keyCode, so the key
	 * is pressed after it, and again if the demo dropped it as one of the player's direction keys.
	 */
	static void endDemo(int key) throws Exception {
		waitFor(game, "demoMode", 1);
		waitFor(game, "gamePhase", 0);
		for (int i = 0; i < 3 && getInt(game, "demoMode") == 1; i++) {
			press(key);
		}
		waitFor(game, "countdown", 0);
	}

	/** A direction with no target between the ball and the wall, or 0. */
	static int crashDirection(PuzzleGame puzzle) throws Exception {
		byte[][] map = (byte[][]) get(puzzle, "mapData");
		int[] stepX = {0, -1, 1, 0, 0};
		int[] stepY = {0, 0, 0, -1, 1};
		for (int d = 1; d <= 4; d++) {
			boolean free = true;
			int x = (getInt(puzzle, "posX") >> 16) + stepX[d];
			int y = (getInt(puzzle, "posY") >> 16) + stepY[d];
			for (; x >= 0 && x < 8 && y >= 0 && y < 8; x += stepX[d], y += stepY[d]) {
				free &= map[x][y] == 0;
			}
			if (free) {
				return d;
			}
		}
		return 0;
	}

	/** Plays the board's recorded moves from the first given one, until no target is left. */
	static void clearBoard(int first) throws Exception {
		byte[] moves = (byte[]) get(game, "demoMoves");
		for (int i = first; targets(game) > 0; i++) {
			slide(moves[i]);
			Assert.assertTrue("move " + i + " stops on a target", getInt(game, "gamePhase") != 2);
		}
	}

	/** A new game at the main menu, as the intro's last key leaves it. */
	static PuzzleGame newGame() {
		PuzzleGame puzzle = new PuzzleGame();
		puzzle.screen = 1;
		puzzle.gameState = 0;
		puzzle.loadMainImages();
		puzzle.refreshMenu();
		return puzzle;
	}

	/** One frame of the game loop, after the canvas has set a key code (0: no key pressed). */
	static void frame(PuzzleGame puzzle, int code) {
		if (code != 0) {
			PuzzleGame.keyCode = (byte) code;
		}
		puzzle.updateGame();
		puzzle.paintScreen(screenImage.getGraphics());
	}

	/** Frames, with no key, until the field holds the value. */
	static void frameUntil(PuzzleGame puzzle, String name, int value) throws Exception {
		for (int i = 0; i < 5000 && getInt(puzzle, name) != value; i++) {
			frame(puzzle, 0);
		}
		Assert.assertEquals(name, value, getInt(puzzle, name));
	}

	/** Slides the ball frame by frame until it stops or crashes. */
	static void play(PuzzleGame puzzle, int direction) throws Exception {
		frame(puzzle, direction);
		while (getInt(puzzle, "gamePhase") == 1) {
			frame(puzzle, 0);
		}
	}

	/** From the main menu at row 1, picks a row of level select and starts the run, frame by frame. */
	static void startRun(PuzzleGame puzzle, int row) {
		frame(puzzle, 5);
		for (int i = 0; i < row; i++) {
			frame(puzzle, 4);
		}
		frame(puzzle, 5);
		frame(puzzle, 0);
		frame(puzzle, 5);
		Assert.assertEquals(2, puzzle.screen);
	}

	/** Waits until the field holds the value, then asserts it. */
	static void waitFor(Object target, String name, Object value, int millis) throws Exception {
		for (int i = 0; i < millis / 20 && !value.equals(get(target, name)); i++) {
			Thread.sleep(20);
		}
		Assert.assertEquals(name, value, get(target, name));
	}

	static void waitFor(Object target, String name, int value) throws Exception {
		for (int i = 0; i < 500 && getInt(target, name) != value; i++) {
			Thread.sleep(20);
		}
		Assert.assertEquals(name, value, getInt(target, name));
	}

	/** A field's value; target is an object, or a class for a static field. */
	static Object get(Object target, String name) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, int value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	/** The targets left on the board. */
	static int targets(PuzzleGame puzzle) throws Exception {
		byte[][] map = (byte[][]) get(puzzle, "mapData");
		int count = 0;
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				count += map[x][y] != 0 ? 1 : 0;
			}
		}
		return count;
	}

	/** A copy of the board. */
	static String board(PuzzleGame puzzle) throws Exception {
		byte[][] map = (byte[][]) get(puzzle, "mapData");
		StringBuffer text = new StringBuffer();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				text.append(map[x][y]);
			}
			text.append('\n');
		}
		return text.toString();
	}

	/** The one saved record. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("nekodat0", false);
		Assert.assertEquals(1, store.getNumRecords());
		byte[] data = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		return data;
	}

}
