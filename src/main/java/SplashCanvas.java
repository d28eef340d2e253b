/*
 * Shows a title and a sound question until a soft key is pressed, then plays a scripted logo
 * animation and hands the display to the game canvas. The constructor builds the IntroCanvas,
 * loads the splash images and starts a thread that repaints every 100 ms and, once answered is
 * set, increments stage. paint maps stage to what it draws: stages 11 to 40 draw row stage - 10 of
 * script, and past 50 the images are dropped and the IntroCanvas becomes current. keyPressed
 * stores the choice in the static soundChoice, which IntroCanvas.paint polls to start its intro.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashCanvas extends Canvas implements Runnable {
	private Image[] logoFrames;
	private Image bgImage;
	private Image logo51Image;
	private Image titleImage;
	private Image soundAskImage;
	/**
	 * Vertical offsets that paint adds to y 120 for ordinary logo frames, so 16 draws a frame at y
	 * 136 and -3 at y 117.
	 */
	private int[] offsets = {
		16, 14, 5, 1, -3, -2, 2};
	/**
	 * When paired with image 5, these values pick a drawing instead of a y offset: markers[0] and
	 * markers[2] draw logo51Image at y 93 or 92, markers[1] draws logoFrames[5] at y 120, and
	 * markers[3] draws nothing.
	 */
	private int[] markers = {
		18, 15, -2, 0};
	private int duration = 40;
	/**
	 * Base x for each of the three columns; frames are drawn 30 px to the left of it.
	 */
	private int[] columnX = {
		50, 120, 190};
	// one row per animation step: three (image, offset) pairs, then the step duration
	private int[][] script = {
			{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
			{2, offsets[2], 0, offsets[2], 1, offsets[2], duration},
			{2, offsets[1], 0, offsets[1], 1, offsets[1], duration},
			{2, offsets[0], 0, offsets[0], 1, offsets[0], duration, 2},
			{-1, markers[0], -1, markers[0], -1, markers[0], duration},
			{-1, markers[0], 5, markers[0], -1, markers[0], duration},
			{-1, markers[0], 5, markers[1], -1, markers[0], duration},
			{-1, markers[0], 5, markers[2], -1, markers[0], duration},
			{-1, markers[0], 5, markers[3], -1, markers[0], duration},
			{-1, markers[0], 5, markers[0], -1, markers[0], duration},
			{-1, markers[0], 5, markers[1], 5, markers[0], duration, 1},
			{5, markers[2], 5, markers[1], 5, markers[0], duration},
			{5, markers[3], 5, markers[2], 5, markers[1], duration},
			{5, markers[0], 5, markers[3], 5, markers[2], duration},
			{5, markers[1], 5, markers[0], 5, markers[3], duration},
			{5, markers[2], 2, offsets[0], 5, markers[0], duration},
			{5, markers[3], 2, offsets[1], 5, markers[1], duration},
			{5, markers[0], 2, offsets[2], 5, markers[2], duration},
			{5, markers[1], 2, offsets[3], 5, markers[3], duration},
			{5, markers[2], 2, offsets[4], 5, markers[0], duration},
			{5, markers[3], 2, offsets[5], 5, markers[1], duration},
			{3, offsets[0], 2, offsets[6], 5, markers[2], duration},
			{3, offsets[1], 2, offsets[6], 5, markers[3], duration},
			{3, offsets[2], 2, offsets[6], 5, markers[0], duration},
			{3, offsets[3], 2, offsets[6], 5, markers[1], duration},
			{3, offsets[4], 2, offsets[6], 5, markers[2], duration},
			{3, offsets[5], 2, offsets[6], 5, markers[3], duration},
			{4, offsets[0], 2, offsets[6], 3, offsets[6], duration},
			{4, offsets[1], 2, offsets[6], 3, offsets[6], duration},
			{4, offsets[2], 2, offsets[6], 3, offsets[6], duration},
			{4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
	};
	/**
	 * Written only by the run thread and by paint; paint uses it to pick the splash phase.
	 */
	private int stage = 0;
	private boolean answered;
	private Thread thread;
	private static Font font = Font.getFont(Font.FACE_SYSTEM,
											Font.STYLE_BOLD,
											Font.SIZE_SMALL);
	public IntroCanvas mainCanvas;
	/**
	 * 0 until a soft key is pressed, then 1 for sound on or 2 for sound off. It is static so that
	 * IntroCanvas can read it without a reference to this canvas.
	 */
	public static int soundChoice = 0;

	static {
		font.getHeight();
		font.charWidth('口');
	}

	public SplashCanvas(Startup midlet) {
		setFullScreenMode(true);
		// Built here, so its game thread starts and its music loads while the splash is still
		// showing.
		mainCanvas = new IntroCanvas(midlet);
		answered = false;

		// Any failure stops loading at that point and leaves the remaining image fields null.
		try {
			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
			}
			bgImage = Image.createImage("/logo/bg.png");
			logo51Image = Image.createImage("/logo/logo51.png");
			Image.createImage("/logo/logo52.png");
			titleImage = Image.createImage("/logo.png");
			soundAskImage = Image.createImage("/soundAsk.png");
		}
		catch (Exception ex) {}

		thread = new Thread(this);
		thread.start();

	}

	public final void paint(Graphics g) {
		g.setFont(font);
		// Until the choice is made, each repaint clears the screen, centres the title and puts the
		// question image at the bottom edge.
		if (!answered) {
			g.setColor(0x000000);
			g.fillRect(0, 0, PuzzleGame.GAME_WIDTH, PuzzleGame.GAME_HEIGHT);
			g.drawImage(titleImage,
						IntroCanvas.game.GAME_WIDTH / 2 -
						titleImage.getWidth() / 2,
						IntroCanvas.game.GAME_HEIGHT / 2 -
						titleImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(soundAskImage, 0, IntroCanvas.game.GAME_HEIGHT -
						soundAskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		// The first paint in stages 2 to 10 sets stage to 10, so the script starts on the thread's
		// next tick. For example: answer, tick to 1, tick to 2, paint sets 10, then a tick to 11
		// draws row 1.
		if (stage >= 2 && stage <= 10) {
			stage = 10;
			return;
		}

		// Stages 41 to 50 reach neither branch and draw nothing.
		if (stage > 10 && stage <= 40) {
			g.setColor(0x000000);
			g.fillRect(0, 0, PuzzleGame.GAME_WIDTH, PuzzleGame.GAME_HEIGHT);
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int k = 0; k < 3; k++) {
				// k << 1 picks column k's image index and (k << 1) + 1 its offset, and -1 leaves
				// the column empty. Images 3 and 4 are drawn at column 0's and column 2's x,
				// whichever column lists them.
				if (script[stage - 10][k << 1] != -1) {
					int logoX = columnX[k];
					if (script[stage - 10][k << 1] == 3) {
						logoX = columnX[0];
					}
					else if (script[stage - 10][k << 1] == 4) {
						logoX = columnX[2];
					}

					// For example, stage 15 uses row 5, {-1, 18, 5, 18, -1, 18}: only column 1
					// draws, with logo51Image at x 120 - 1 - 30 = 89 and y 93.
					if (script[stage - 10][k << 1] == 5) {
						int[] logo51ShiftX = {
							0, -1, -1
						};
						if (script[stage - 10][(k << 1) + 1] ==
							markers[0]) {
							g.drawImage(logo51Image,
										logoX + logo51ShiftX[k] - 30,
										93, Graphics.TOP | Graphics.LEFT);
						}
						else if (script[stage - 10][(k << 1) + 1] ==
								 markers[1]) {
							g.drawImage(logoFrames[script[stage - 10][k << 1]],
										logoX - 30,
										120, Graphics.TOP | Graphics.LEFT);
						}
						else if (script[stage - 10][(k << 1) + 1] ==
								 markers[2]) {
							g.drawImage(logo51Image,
										logoX + logo51ShiftX[k] - 30,
										92, Graphics.TOP | Graphics.LEFT);
						}
					}
					else {
						// Y is offset + 120; for example, offsets[6] = 2 gives y 122 and
						// offsets[0] = 16 gives y 136.
						g.drawImage(logoFrames[script[stage - 10][k << 1]],
									logoX - 30,
									script[stage - 10][(k << 1) + 1] +
									150 - 30, Graphics.TOP |
									Graphics.LEFT);
					}
				}
			}
		}
		else if (stage > 50) {
			// Frees the splash images, stops and closes the choice sound, ends the thread and shows
			// the game canvas.
			stage = 0;
			for (int k = 0; k < 6; k++) {
				logoFrames[k] = null;
			}
			bgImage = null;
			logo51Image = null;
			titleImage = null;
			soundAskImage = null;
			stopSound();
			thread = null;
			// stage was reset to 0 first, so a paint during the thread's last tick matches no
			// branch and does not repeat the handoff.
			Startup.instance.display.setCurrent(mainCanvas);
		}
	}

	public final void keyPressed(int keyCode) {
		// Only the first choice counts, because answered is set here. The left soft key plays
		// /sound1.mid once, reusing the player on later presses; the right soft key stops it.
		if (!answered) {
			if (keyCode == -6) {
				if (soundPlayer == null) {
					try {
						soundPlayer = Manager.createPlayer(getClass().
							getResourceAsStream("/sound1.mid"), "audio/midi");
						soundPlayer.realize();
						soundPlayer.setLoopCount(1);
						soundPlayer.start();
					}
					catch (IOException ex) {
						ex.printStackTrace();
					}
					catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
				else {
					try {
						soundPlayer.start();
					}
					catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
				// IntroCanvas.paint polls this value to set game.soundEnabled and begin its intro.
				soundChoice = 1;
				answered = true;
			}
			else if (keyCode == -7) {
				soundChoice = 2;
				stopSound();
				answered = true;
			}
		}
	}

	private Player soundPlayer;

	public final void keyReleased(int keyCode) {}

	public final void run() {
		// The thread ends once paint has handed the display on, and stage advances only after a
		// choice is made.
		while (thread != null) {
			try {
				if (this.answered) {
					this.stage++;
				}
				// Stage advances once per 100 ms tick. With the jump from 2 to 10, the handoff at
				// stage 51 comes roughly 4.3 s after the choice.
				Thread.sleep(100L);
				repaint();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Stops the player, then closes it; close still runs when stop throws.
	 */
	private void stopSound() {
		if (soundPlayer != null) {
			try {
				soundPlayer.stop();
			}
			catch (MediaException ex) {
				ex.printStackTrace();
			}
			soundPlayer.close();
		}
	}
}
