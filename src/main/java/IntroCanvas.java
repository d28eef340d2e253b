/*
 * Runs the game loop and owns the screen after the splash. A background thread updates the shared
 * PuzzleGame about every 41 ms, repaints, and starts or stops the looping MIDI to match
 * game.soundEnabled until exitRequested becomes nonzero, then saves the score and destroys the
 * MIDlet. paint first waits for SplashCanvas.soundChoice, then plays a scripted intro through the
 * upper row, lower row, name rise and waitingKey states, and after that lets PuzzleGame draw.
 * keyPressed ends the intro and turns device key codes into game.keyCode values. hideNotify,
 * showNotify and keyPressed share paused and resumePending to mute sound during interruptions and
 * to show the pause overlay.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas implements Runnable {

	private final Startup midlet;
	private MusicPlayer music;
	/**
	 * Static so that SplashCanvas reaches this same game instance through IntroCanvas.game, for
	 * the screen size, before this canvas is current.
	 */
	public static PuzzleGame game = new PuzzleGame();
	private int frameCounter;
	/**
	 * Stays -1 while paint waits for the sound choice, and becomes 0 once a choice is seen, which
	 * sends the next step into the branch that loads the intro images.
	 */
	private int phase = -1;
	private Image coverImage;
	/**
	 * introPending and introShown together pick what paint draws: waiting for the choice, the
	 * intro animation, or the game screen once both are false.
	 */
	private boolean introPending = true;
	private boolean introShown = false;
	private boolean lowerRowPhase;
	private boolean upperRowPhase;
	private boolean nameRisePhase;
	/**
	 * Picks which of the two 31-pixel frames stacked in a sprite image shows: the sprite is drawn
	 * at the clip's top for the first frame and 31 px higher for the second.
	 */
	private boolean flip = true;
	/**
	 * Counter shared by all intro phases. The lower row starts from the value where the upper row
	 * stopped, and the later phases reset it to 0. While sliding it moves in steps of 6, so offset
	 * % 12 == 0 holds every second frame and the frame toggles every two frames.
	 */
	private short offset = 0;

	private Image eatImage, nameImage, bizuiImage, zhangzuiImage, anyKeyImage;
	private boolean slideInDone = false;
	private boolean waitingKey = false;

	public IntroCanvas(Startup midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		music = new MusicPlayer();
		music.loadSound(0, "/84.mid");
		new Thread(this).start();
	}

	public final void run() {
		// Each tick runs update, a synchronous repaint, then sleeps out the rest of 41 ms, so the
		// loop runs at most about 24 frames a second and a slow frame is not made up.
		while (game.exitRequested == 0) {
			long time = System.currentTimeMillis();
			game.updateGame();
			repaint();
			serviceRepaints();
			int elapsed = (int) (System.currentTimeMillis() - time);
			if (elapsed < 41) {
				try {
					Thread.sleep(41 - elapsed);
				}
				catch (Exception ex) {}
			}
			// Checked on every tick, so any change to game.soundEnabled, including the one
			// hideNotify makes, reaches the player within one frame.
			if (this.music != null) {
				if (game.soundEnabled) {
					this.music.resumeMedia(0);
				}
				else {
					this.music.pauseMedia(0);
				}
			}
		}
		// The score is saved and the player closed before the MIDlet is destroyed, and the thread
		// ends after this.
		game.saveScore();
		this.music.release();
		System.gc();
		this.music = null;
		this.midlet.notifyDestroyed();
	}

	private boolean startRequested;

	protected final void paint(Graphics g) {
		if (introPending) {
			// Polled on every paint until the splash records a choice: 1 turns sound on, 2 turns
			// it off, and any other value keeps waiting.
			if (phase == -1) {
				if (SplashCanvas.soundChoice == 1) {
					game.soundEnabled = true;
					startRequested = true;
				}
				else if (SplashCanvas.soundChoice == 2) {
					game.soundEnabled = false;
					startRequested = true;
				}
			}
			if (startRequested) {
				phase = 0;
			}
			if (phase == 0) {
				this.frameCounter++;
				if (this.frameCounter >= 24) {
					this.phase++;
					this.frameCounter = 0;
				}
				// Both flags change in this same paint, so this block runs only once: it loads the
				// intro images and arms the upper-row phase, and the next paint goes to the
				// animation branch.
				introPending = false;
				introShown = true;
				// Drops any key code left in the game from before the intro.
				game.keyCode = 0;
				coverImage = loadImage("/menu/cover.png");
				eatImage = loadImage("/cg/eat.png");
				bizuiImage = loadImage("/cg/bizui.png");
				zhangzuiImage = loadImage("/cg/zhangzui.png");
				nameImage = loadImage("/menu/name.png");
				anyKeyImage = loadImage("/cg/anykey.png");
				upperRowPhase = true;
				lowerRowPhase = false;
				nameRisePhase = false;
				flip = true;
			}
		}
		else if (introShown) {
			// The clip is reset to the full screen first because each phase below narrows it, and
			// the cover has to be redrawn whole on every frame.
			g.setClip(0, 0, game.GAME_WIDTH, game.GAME_HEIGHT);
			g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (upperRowPhase) {
				// Reveals eatImage from the right edge to 5 px inside the sprite's left side, so
				// the row appears behind the sprite as it moves left.
				g.setClip(game.GAME_WIDTH - offset + 5, 30, offset, 31);
				g.drawImage(eatImage, 0, 30, Graphics.TOP | Graphics.LEFT);
				g.setClip(game.GAME_WIDTH - offset, 30, 31, 31);
				if (flip) {
					g.drawImage(zhangzuiImage, game.GAME_WIDTH - offset, 30,
								Graphics.TOP | Graphics.LEFT);
					if (offset % 12 == 0) {
						flip = !flip;
					}
				}
				else {
					// Drawing 31 px above the clip's top shows the image's second frame, rows 31
					// to 61, through the 31-pixel clip.
					g.drawImage(zhangzuiImage, game.GAME_WIDTH - offset, -1,
								Graphics.TOP | Graphics.LEFT);
					if (offset % 12 == 0) {
						flip = !flip;
					}
				}
				// The sprite moves left 6 px a frame. For example, with a width of 240 the phase
				// ends when offset reaches 276, the first multiple of 6 above 271, which leaves
				// the sprite at x -36, fully off screen.
				offset += 6;
				if (offset > (game.GAME_WIDTH + 31)) {
					upperRowPhase = false;
					lowerRowPhase = true;
				}
			}
			else if (lowerRowPhase) {
				// The upper row is now drawn whole. The lower row is revealed from the left edge
				// up to the sprite, which moves right as offset falls by 6.
				g.drawImage(eatImage, 0, 30, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 90, game.GAME_WIDTH - offset + 5, 31);
				g.drawImage(eatImage, 0, 90, Graphics.TOP | Graphics.LEFT);
				g.setClip(game.GAME_WIDTH - offset, 90, 31, 31);
				if (flip) {
					g.drawImage(bizuiImage, game.GAME_WIDTH - offset, 90,
								Graphics.TOP | Graphics.LEFT);
					if (offset % 12 == 0) {
						flip = !flip;
					}
				}
				else {
					g.drawImage(bizuiImage, game.GAME_WIDTH - offset, 59,
								Graphics.TOP | Graphics.LEFT);
					if (offset % 12 == 0) {
						flip = !flip;
					}
				}
				offset -= 6;
				// offset stays a multiple of 6, so it reaches 0 before it goes negative. Resetting
				// it to 0 gives the name rise a fresh counter.
				if (offset < 0) {
					upperRowPhase = false;
					lowerRowPhase = false;
					nameRisePhase = true;
					offset = 0;
				}
			}
			else if (nameRisePhase) {
				g.drawImage(eatImage, 0, 30, Graphics.TOP | Graphics.LEFT);
				g.drawImage(eatImage, 0, 90, Graphics.TOP | Graphics.LEFT);
				// The clip's bottom edge lies 5 px below y 90. The name, drawn with its top at 90
				// - offset, rises one pixel a frame out from behind that edge and stops after
				// getHeight() frames.
				g.setClip( (game.GAME_WIDTH - nameImage.getWidth()) / 2,
						  90 - nameImage.getHeight() + 5, nameImage.getWidth(),
						  nameImage.getHeight());
				g.drawImage(nameImage, game.GAME_WIDTH / 2, 90 - offset,
							Graphics.TOP | Graphics.HCENTER);
				offset++;
				if (offset == nameImage.getHeight()) {
					nameRisePhase = false;
					offset = 0;
					waitingKey = true;
				}
			}
			else if (waitingKey) {
				g.drawImage(eatImage, 0, 30, Graphics.TOP | Graphics.LEFT);
				g.drawImage(eatImage, 0, 90, Graphics.TOP | Graphics.LEFT);
				g.drawImage(nameImage, game.GAME_WIDTH / 2, 45,
							Graphics.TOP | Graphics.HCENTER);
				g.drawImage(anyKeyImage, game.GAME_WIDTH / 2,
							game.GAME_HEIGHT - 50,
							Graphics.TOP | Graphics.HCENTER);
				// The sprite slides in from the right 6 px a frame while offset is below
				// GAME_WIDTH - 212. For example, with a width of 240 it is drawn at offsets 0, 6,
				// 12, 18, 24 and 30; at 30 the slide ends and offset restarts at 0 as an idle
				// timer.
				if (!slideInDone) {
					g.setClip(game.GAME_WIDTH - offset, 59, 31, 31);
					if (flip) {
						g.drawImage(zhangzuiImage, game.GAME_WIDTH - offset, 59,
									Graphics.TOP | Graphics.LEFT);
						if (offset % 12 == 0) {
							flip = !flip;
						}
					}
					else {
						g.drawImage(zhangzuiImage, game.GAME_WIDTH - offset, 28,
									Graphics.TOP | Graphics.LEFT);
						if (offset % 12 == 0) {
							flip = !flip;
						}
					}
					if (offset < game.GAME_WIDTH - 240 + 31 - 3) {
						offset += 6;
					}
					else {
						slideInDone = true;
						offset = 0;
					}
				}
				else {
					// Idle animation at fixed x GAME_WIDTH - 30. Right after the slide, the first
					// frame holds for offsets 0 to 3 and toggles at 3, then the second frame holds
					// for 4 and 5 and resets offset. From then on each cycle shows 3 frames of the
					// first and 2 of the second.
					g.setClip(game.GAME_WIDTH - 30, 59, 31, 31);
					if (flip) {
						g.drawImage(zhangzuiImage, game.GAME_WIDTH - 30, 59,
									Graphics.TOP | Graphics.LEFT);
						if (offset > 2) {
							flip = !flip;
						}
					}
					else {
						g.drawImage(zhangzuiImage, game.GAME_WIDTH - 30, 28,
									Graphics.TOP | Graphics.LEFT);
						if (offset > 4) {
							flip = !flip;
							offset = 0;
						}
					}
					offset++;
				}
			}
		}
		else if (! (introPending || introShown)) {
			// Both flags false means the intro is over, and PuzzleGame draws the whole screen from
			// here on.
			game.paintScreen(g);
		}
		// Drawn after every other branch so that the overlay covers whatever the current screen
		// drew.
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(0, 0, game.GAME_WIDTH, game.GAME_HEIGHT);
			String message = "\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\n\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\n\u8fd4\u56de\u6e38\u620f\uff01\n";
			// break the message into lines that fit the screen width
			Vector lines = new Vector(50);
			// The added newline flushes the last line. The message already ends with a newline, so
			// the final entry is an empty line, and each blank line in the message also becomes an
			// empty entry.
			String text = message + '\n';
			int lineStart = 0;
			int lineWidth = 0;
			for (int n = 0; n < text.length(); n++) {
				// A line ends at a newline, which is then skipped, or when the running width
				// reaches GAME_WIDTH; in that case the character at n starts the next line.
				if ((lineWidth += PuzzleGame.font.charWidth(text.charAt(n))) >= game.GAME_WIDTH
					|| text.charAt(n) == '\n') {
					lines.addElement(text.substring(lineStart, n));
					lineStart = n;
					if (text.charAt(n) == '\n') {
						lineStart++;
					}
					lineWidth = 0;
				}
			}
			String[] messageLines = new String[lines.size()];
			for (int n = 0; n < lines.size(); n++) {
				messageLines[n] = (String) lines.elementAt(n);
			}
			// each line centred, black text with a yellow outline
			for (int n = 0; n < messageLines.length; n++) {
				String line = messageLines[n];
				int x = (game.GAME_WIDTH - PuzzleGame.font.stringWidth(line)) / 2;
				// Rows are 22 px apart and the block is centred vertically. For example, 7 lines
				// with a height of 320 start at y (320 - 154) / 2 = 83, then 105, 127 and so on.
				int y = (game.GAME_HEIGHT - messageLines.length * 22) / 2 + n * 22;
				g.setColor(16776960);
				// Six copies shifted by 1 px (left, right, up, down, up-left and down-right) form
				// the outline before the black text is drawn on top.
				g.drawString(line, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(line, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	private boolean paused = false;
	private boolean resumePending = false;

	/**
	 * Shows the pause overlay only during play (screen 2) when the in-game menu is hidden. If
	 * sound was on, it is muted and resumePending records that so keyPressed, or showNotify away
	 * from the overlay, can restore it.
	 */
	protected final void hideNotify() {
		if ( (game.screen == 2) && game.pauseMenu) {
			paused = false;
		}
		else if ( (game.screen == 2) && !game.pauseMenu) {
			paused = true;
		}
		// Muting only clears game.soundEnabled, and the run loop pauses the player on its next
		// tick.
		if (game.soundEnabled) {
			resumePending = true;
			game.soundEnabled = !game.soundEnabled;
		}
	}

	/**
	 * Away from the pause overlay no key restores the sound, so it comes back when the canvas is
	 * shown again.
	 */
	protected final void showNotify() {
		if (!paused && resumePending) {
			game.soundEnabled = true;
			resumePending = false;
		}
	}

	/**
	 * Returns null when the resource can't be read, after printing the stack trace. Callers store
	 * the result as it is.
	 */
	private static Image loadImage(String fileName) {
		try {
			return Image.createImage(fileName);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected final void keyPressed(int keyCode) {
		// Only key -6 leaves the overlay. It is then consumed by setting keyCode to 0, so the same
		// press neither ends the intro nor opens the in-game menu.
		if (paused && keyCode == -6) {
			if (!game.soundEnabled && resumePending) {
				game.soundEnabled = !game.soundEnabled;
			}
			resumePending = false;
			paused = false;
			keyCode = 0;
		}
		// Any key after the intro frees all intro images and switches to the main menu (screen 1,
		// gameState 0).
		if (waitingKey && keyCode != 0) {
			introShown = false;
			coverImage = null;
			anyKeyImage = null;
			eatImage = null;
			bizuiImage = null;
			zhangzuiImage = null;
			nameImage = null;
			System.gc();
			game.screen = 1;
			game.gameState = 0;
			game.loadMainImages();
			game.refreshMenu();
			waitingKey = false;
			keyCode = 0;
		}
		// map key codes to internal action codes
		int action = 0;
		// Device codes map in two steps, first to 101 to 105 and then to game.keyCode 1 to 5. For
		// example, 53 (Canvas.KEY_NUM5) or -5 gives 105 and then 5, and 56 (KEY_NUM8) or -2 gives
		// 102 and then 4. A consumed key (0) and unmapped codes leave game.keyCode unchanged.
		switch (keyCode) {
			case -7:
				game.keyCode = 7;
				return;
			// During play, when not loading, this key opens the in-game menu with a cursor range
			// of 0 to 3 and clears game.keyCode, so the press leaves no pending key code.
			case -6:
			case -99:
				game.keyCode = 6;
				if ( (game.screen == 2) && !game.loading &&
					!game.pauseMenu) {
					game.cursor = 0;
					game.cursorMin = 0;
					game.cursorMax = 3;
					game.pauseMenu = true;
					game.keyCode = 0;
				}
				return;
			case -5:
			case 53:
				action = 105;
				break;
			case -4:
			case 54:
				action = 104;
				break;
			case -3:
			case 52:
				action = 103;
				break;
			case -2:
			case 56:
				action = 102;
				break;
			case -1:
			case 50:
				action = 101;
				break;
			default:
				break;
		}
		switch (action) {
			case 105:
				game.keyCode = 5;
				break;
			case 104:
				game.keyCode = 2;
				break;
			case 103:
				game.keyCode = 1;
				break;
			case 102:
				game.keyCode = 4;
				// In gameState 0, up and down also start the menuScroll animation, 1 or 2.
				if (game.gameState == 0) {
					game.menuScroll = 2;
				}
				break;
			case 101:
				game.keyCode = 3;
				if (game.gameState == 0) {
					game.menuScroll = 1;
				}
				break;
			default:
				break;
		}
	}

	protected final void keyReleased(int keyCode) {}
}
