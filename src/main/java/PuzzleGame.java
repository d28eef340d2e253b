/*
 * Runs a 240x320 MIDP puzzle game with a main menu, a stage-select screen and an 8x8 board. On the
 * board a piece slides in one of four directions until it stops on a target cell or reaches the
 * edge. The caller invokes updateGame once per tick to consume the shared static keyCode and
 * advance state, and paintScreen once per frame to draw. Both dispatch on screen (1 menu pages, 2
 * play, 3 stage select, 4 return-to-menu prompt) and then on gameState. Menu pages and the board
 * are pre-rendered into the mutable image in slot 9 by refreshMenu and drawBoard, which need their
 * image slots loaded first. Every screen change unloads one image set and loads another.
 * startStage builds each level from a seed and records its moves, so a crashed stage can be
 * replayed as a demo.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主类：菜单、关卡逻辑与绘制
public final class PuzzleGame {
    // 屏幕尺寸
    public static final int GAME_WIDTH = 240;
    /**
     * Used for clipping, centring and the off-screen buffer size, so every layout constant in this
     * class assumes a 240x320 canvas.
     */
    public static final int GAME_HEIGHT = 320;
    // 暂停菜单选项
    private String[] menuItems = {"继续游戏", "游戏设置", "游戏指导", "回主菜单"};
    // 粒子特效
    private ParticleSystem particleSystem;
    // 游戏画面特效类型（1~3）
    private int effectType = 1;
    /**
     * Top-left corner of the pause-menu box, computed once in the constructor from the default
     * font's metrics.
     */
    private int menuX;
    private int menuY;
    /**
     * Written by the input side and cleared here once consumed. During play, 1 to 4 map to left,
     * right, up and down velocities. In the dialogs paintScreen draws, 6 matches the left-hand
     * label and 7 the right-hand one. Both 5 and 6 select in menus.
     */
    public static byte keyCode = 0; // 按键值
    /**
     * Set outside this file. paintScreen draws two in-between frames for values 1 and 2, then puts
     * it back to 0 so the next frame shows the resting layout.
     */
    public static byte menuScroll = 0; // 菜单滚动方向：0=静止，1/2=滚动中
    /**
     * Index into stageTargets (0 to 23), clamped by startStage. It also picks the explosion sheet
     * (stage >> 2) and the target tile row (stage % 4).
     */
    private int stage = 0;
    private int score = 0;
    /**
     * Starts at 3 from the stage-select intro and drops by one per wall crash outside a demo. Zero
     * with countdown at zero is the game-over state.
     */
    private int lives = 3;
    /**
     * Raised to score at the start of every updateGame call. saveScore clamps it to 65535 so it
     * fits the two bytes it is stored in.
     */
    private int highScore = 0;
    // 定点坐标（16位小数）
    private int posX = 262144;
    /**
     * posX and posY are 16.16 fixed-point cell coordinates. Cell n spans n*65536 to (n+1)*65536,
     * and its centre is n*65536+32768. startStage always replaces these starting values with a
     * cell centre.
     */
    private int posY = 262144;
    /**
     * Either 0 or plus or minus 32768, which is half a cell per tick. In phase 0 only one axis is
     * ever set, because both are zeroed whenever the piece stops.
     */
    private int velocityX;
    private int velocityY;
    // 游戏阶段：0=等待输入，1=移动，2=撞墙，3=过关
    private int gamePhase;
    /**
     * Loaded from stageTargets and decremented per eaten target. Clearing is decided by scanning
     * mapData, not by this counter.
     */
    private int remainingTargets = 0;
    // 粒子属性：[x, y, vx, vy, life, type]
    private int[][] particles = new int[32][6];
    /**
     * particles holds 32 slots whose coordinates share posX's 16.16 cell units. A slot is free
     * when its life (element 4) is 0. This index is the next slot to try. It wraps from 31 to 0
     * through & 0x1f and advances even when the slot is busy and left untouched.
     */
    private int particleIndex = 0;
    public int screen = 0;
    /**
     * Ticks down once per play tick. It is 60 after a clear, 50 after a crash and 1 after a demo
     * is cut short. Reaching 0 starts the next stage or a demo.
     */
    private int countdown = 0;
    private int[] particle;
    /**
     * A shared loop counter. paintScreen, updateGame and startStage each set it to 0 before their
     * loops, so it carries no meaning between calls.
     */
    private int index;
    /**
     * Images are stored by fixed slot number. Slot 9 is the mutable 240x320 buffer that
     * refreshMenu and drawBoard draw into and paintScreen copies to the screen.
     */
    private static Image[] images = new Image[36];
    /**
     * Indexed [column][row]. A nonzero cell holds a target. startStage writes rows 0 to 7 only, so
     * row 8, which drawBoard reads, stays 0.
     */
    private byte[][] mapData = new byte[8][9];
    // 正弦表：64 项一周期，幅度 85，使 sin * r * 3 >> 8 约为 r 像素
    private static byte[] sinTable = new byte[72];
    static {
        // Each of the 72 entries is sin(i*2π/64)*85, so values stay within -85..85 and fit a byte.
        // The callers mask the index with 0x3f and use only entries 0 to 63.
        for (int i = 0; i < 72; i++) {
            sinTable[i] = (byte) (Math.sin(i * Math.PI / 32) * 85);
        }
    }
    /**
     * Seeded from the clock, then reseeded with levelSeed by every startStage. Later draws,
     * including the demo's move timing, follow that seed.
     */
    private Random random;
    // 1=自动演示最佳路线
    private int demoMode = 0;
    /**
     * One key code (1 left, 2 right, 3 up, 4 down) per generated move, fed to keyCode during a
     * demo. The largest stageTargets entry is 18, which is well under 32.
     */
    private byte[] demoMoves = new byte[32];
    /**
     * The cell where startStage began the generated route. A demo restarts the piece here so the
     * recorded moves fit the layout.
     */
    private int routeStartX;
    private int routeStartY;
    /**
     * The seed for map generation. Only a non-demo startStage draws a new one, so a demo
     * regenerates exactly the layout it replays.
     */
    private int levelSeed;
    /**
     * The next index into demoMoves, reset to 0 when a demo stage starts.
     */
    private int demoStep;
    /**
     * Sub-state of screen 1: 0 main menu, 1 settings, 2 help, 3 about, 4 effect select, 7 exit
     * dialog. On screen 4, state 0 is the return-to-menu prompt.
     */
    int gameState;
    /**
     * cursor wraps within cursorMin..cursorMax on every screen. refreshMenu sets the range for
     * each menu page.
     */
    int cursor = 0;
    /**
     * Set to 1 when a stage group is chosen, which makes refreshMenu open the main menu with entry
     * 0 reachable. Game over clears it.
     */
    private int levelSelected = 0;
    int cursorMin = 0;
    int cursorMax = 0;
    /**
     * Set to 1 by both exit-dialog paths that quit. Code outside this file is expected to read it.
     */
    public int exitRequested = 0;
    /**
     * Only written into the saved record here.
     */
    private byte musicEnabled = 1;
    /**
     * 1 means a wall crash is followed by a demo of the generated route. Settings toggles it with
     * XOR, and saveScore stores it.
     */
    private byte bestRouteEnabled = 1;
    private RecordStore recordStore;
    /**
     * Set to 192 plus 12 per target at stage start and decreased once per tick while waiting for
     * input. timeBonus turns it into points.
     */
    private int bonusTime;
    private byte[] stageTargets;
    boolean soundEnabled;
    /**
     * Flipped every play frame when effectType is 2, so image 16 alternates between two x
     * positions.
     */
    private boolean flashToggle;
    /**
     * Each of the two slots of the effect-3 overlay has an active flag, an animation frame from 0
     * to 12 (effectFrame) and a screen position (effectPos).
     */
    private boolean[] effectActive;
    private int[] effectFrame;
    private int[][] effectPos;
    /**
     * Either 0 or 1: the frame of the menu scroll animation currently being drawn.
     */
    private int scrollStep;
    /**
     * Anchor of the middle menu plate. The other plates sit 35 px up-right and down-right of it.
     */
    private int boardX;
    private int boardY;
    /**
     * Anchor of the middle label, offset 10 px right and 8 px down from the plate anchor.
     */
    private int labelX;
    private int labelY;
    /**
     * Advanced only by the menu and stage-select frames, wrapping from 35 to 0.
     */
    private int animFrame;
    /**
     * The stage intro picture, created while the intro shows and released when key 5 dismisses it.
     */
    private Image stageBg;
    /**
     * True between choosing a stage group and pressing key 5. While it is set, screen 3 shows the
     * intro instead of the list.
     */
    boolean showIntro;
    /**
     * Besides showing the pause box, it tells the settings, help and effect pages to return to
     * play instead of to the main menu.
     */
    public boolean pauseMenu;
    boolean loading; // 为 true 时左软键不打开暂停菜单
    /**
     * Set when the return-to-menu prompt is answered with 7. paintScreen turns it into pauseMenu
     * only after painting one play frame.
     */
    private boolean menuRequest;
    public static Font font = Font.getDefaultFont();
    /**
     * mouthOpen selects which half of image 30 drawMouthIcon shows. mouthTimer counts frames
     * between switches.
     */
    private boolean mouthOpen;
    private int mouthTimer;
    /**
     * Loaded on first paint of the exit dialog and set back to null when the dialog returns to the
     * main menu.
     */
    private Image lastImage;
    /**
     * 0 shows the quit prompt, 1 the portal notice with confirm and quit, and 2 the visit-portal
     * prompt with confirm and back.
     */
    private int exitDialog;
    /**
     * Passed to platformRequest when the player confirms a portal visit.
     */
    private String portalUrl;

    /**
     * Sets the fixed menu layout anchors and effect arrays. It also seeds the game's Random from
     * the clock and creates the particle system for the full screen size.
     */
    public PuzzleGame() {
        // 每关目标格子数
        stageTargets = new byte[]{5, 6, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 13, 13, 14, 15, 15, 16, 17, 18, 18};
        // There are two effect-3 slots, and each needs a flag, a frame counter and an x,y pair.
        effectActive = new boolean[2];
        effectFrame = new int[2];
        effectPos = new int[2][2];
        scrollStep = 0;
        boardX = 120;
        boardY = 245;
        labelX = 130;
        labelY = 253;
        animFrame = 0;
        mouthOpen = false;
        mouthTimer = 0;
        exitDialog = 0;
        portalUrl = "http://games.example/portal";
        pauseMenu = false;
        random = new Random(System.currentTimeMillis());
        particleSystem = new ParticleSystem(3, 30, 20, 200, 1, GAME_WIDTH, GAME_HEIGHT, 300, 50, 70, 2, 5, 0, 1, 0);
        // Centres the pause box. The width is the first item plus 6 px padding, and the height
        // uses five line heights plus 6 px.
        menuX = (GAME_WIDTH - font.stringWidth("继续游戏") + 6) / 2;
        menuY = (GAME_HEIGHT - font.getHeight() * 5 + 6) / 2;
    }

    /**
     * If Image.createImage throws, the exception is printed and the slot keeps whatever it held
     * before, which may be null.
     */
    private static void loadImage(int index, String path) {
        try {
            images[index] = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dropping the reference lets System.gc(), which callers run right after, reclaim the picture.
     */
    private static void unloadImage(int index) {
        try {
            images[index] = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slots 18 and 10 are the backdrop and the bottom bar that refreshMenu draws on the settings,
     * help, about and effect pages.
     */
    private void loadBackground() {
        loadImage(18, "/bg.png");
        loadImage(10, "/confirm.png");
    }

    private void unloadBackground() {
        unloadImage(18);
        unloadImage(10);
    }

    // 卸载特效选择界面的图片
    private void unloadCgImages() {
        // Clears every slot the effect-select page draws, including 18 and 10 from loadBackground,
        // before play or the main menu loads its own set.
        unloadImage(18);
        unloadImage(19);
        unloadImage(20);
        unloadImage(10);
        unloadImage(22);
        unloadImage(23);
        unloadImage(24);
        unloadImage(26);
        unloadImage(25);
        unloadImage(27);
    }

    /**
     * Besides loading the menu pictures, it creates a new blank buffer in slot 9 on every call.
     * refreshMenu or drawBoard must run afterwards, or the screen copies an empty buffer.
     */
    public final void loadMainImages() {
        loadImage(0, "/menu/cover.png");
        loadImage(13, "/menu/board.png");
        loadImage(7, "/menu/text.png");
        loadImage(29, "/cg/eat.png");
        loadImage(30, "/cg/zhangzui.png");
        loadImage(34, "/menu/name.png");
        loadImage(12, "/menu/direction.png");
        images[9] = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
    }

    /**
     * Slot 9, the buffer, is kept. Slot 35, the stage-select label sheet, is also cleared here.
     */
    private void unloadMainImages() {
        unloadImage(0);
        unloadImage(13);
        unloadImage(7);
        unloadImage(29);
        unloadImage(34);
        unloadImage(12);
        unloadImage(30);
        unloadImage(35);
    }

    /**
     * Slots 2 and 3 get the same sheet. paintScreen draws the piece from slot 2 + demoMode, so a
     * demo draws from slot 3.
     */
    private void loadStageImages() {
        loadImage(15, "/num.png");
        loadImage(32, "/win.png");
        loadImage(33, "/lose.png");
        loadImage(14, "/text2.png");
        loadImage(1, "/misc16.png");
        loadImage(4, "/sphere16.png");
        loadImage(31, "/menu.png");
        loadImage(28, "/select.png");
        loadImage(5, "/tiles0.png");
        loadImage(22, "/1h.png");
        loadImage(11, "/dying1.png");
        loadImage(2, "/1.png");
        loadImage(3, "/1.png");
        loadImage(23, "/food.png");
    }

    /**
     * Also clears slots 16 and 17, the overlays for effects 2 and 3.
     */
    private void unloadStageImages() {
        unloadImage(15);
        unloadImage(32);
        unloadImage(33);
        unloadImage(14);
        unloadImage(1);
        unloadImage(4);
        unloadImage(31);
        unloadImage(28);
        unloadImage(5);
        unloadImage(22);
        unloadImage(11);
        unloadImage(23);
        unloadImage(2);
        unloadImage(3);
        unloadImage(16);
        unloadImage(17);
    }

    // 在目标区域内绘制图片的一部分
    private static void drawClippedImage(int imageId, Graphics g, int srcX, int srcY, int dstX, int dstY,
            int width, int height) {
        // Draws one source rectangle by clipping to the destination and offsetting the whole
        // sheet. For example, source (77,0) to (172,22) draws the sheet at (95,22) with a clip at
        // 172. Only the old clip size is saved, so the restored clip always starts at (0,0).
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(dstX, dstY, width, height);
        g.drawImage(images[imageId], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws one frame for the current screen. It also advances animation state (scroll frames, the
     * mouth timer, effect frames, particleSystem.update), loads some images and sets effectType,
     * so it should run exactly once per frame.
     */
    public final void paintScreen(Graphics graphics) {
        if (screen == 1) {
            // The buffer already holds the page drawn by refreshMenu. The loose plates and labels
            // are drawn on top of it each frame.
            graphics.drawImage(images[9], 0, 0, 0);
            if (gameState <= 0) {
                drawMouthIcon(graphics);
                if (menuScroll == 0) {
                    // Resting layout: three plates on a diagonal, with labels cut from image 7 at
                    // 20 px per entry, indexed by cursor.
                    graphics.drawImage(images[13], boardX + 35, boardY - 35, 0);
                    graphics.drawImage(images[13], boardX, boardY, 0);
                    graphics.drawImage(images[13], boardX + 35, boardY + 35, 0);
                    // The neighbours wrap around. With range 1..6 and cursor 1, the upper label
                    // shows entry 6, the middle 1 and the lower 2.
                    if (cursor == cursorMin) {
                        drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35, labelY - 35, 82, 20);
                    } else {
                        drawClippedImage(7, graphics, 0, (cursor - 1) * 20, labelX + 35, labelY - 35, 82, 20);
                    }
                    drawClippedImage(7, graphics, 0, cursor * 20, labelX, labelY, 82, 20);
                    if (cursor == cursorMax) {
                        drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35, labelY + 35, 82, 20);
                    } else {
                        drawClippedImage(7, graphics, 0, (cursor + 1) * 20, labelX + 35, labelY + 35, 82, 20);
                    }
                } else {
                    // 滚动过渡动画，分两帧
                    if (menuScroll == 2) {
                        // Two in-between frames draw four plates. Frame 0 is offset 24 px and
                        // frame 1 is offset 12 px from the resting spots. After frame 1,
                        // scrollStep and menuScroll return to 0. Here the labels show cursor-1 to
                        // cursor+2.
                        switch (scrollStep) {
                            case 0:
                                graphics.drawImage(images[13], boardX + 35 + 24, boardY - 35 - 24, 0);
                                graphics.drawImage(images[13], boardX + 35 - 12, boardY - 35 + 12, 0);
                                graphics.drawImage(images[13], boardX + 12, boardY + 12, 0);
                                graphics.drawImage(images[13], boardX + 35 + 12, boardY + 35 + 12, 0);
                                if (cursor == cursorMin) {
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor - 1) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                }
                                drawClippedImage(7, graphics, 0, cursor * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                if (cursor == cursorMax) {
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 12, labelY + 12, 82, 20);
                                    // Both lower labels wrap. With range 1..6 and cursor 6, the
                                    // four labels read 5, 6, 1, 2.
                                    drawClippedImage(7, graphics, 0, (cursorMin + 1) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                } else if (cursor == cursorMax - 1) {
                                    // With cursor one below the maximum, only the bottom label
                                    // wraps. With range 1..6 and cursor 5, they read 4, 5, 6, 1.
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 12, labelY + 12, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor + 1) * 20, labelX + 12, labelY + 12, 82, 20);
                                    drawClippedImage(7, graphics, 0, (cursor + 2) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                }
                                scrollStep++;
                                break;
                            case 1:
                                graphics.drawImage(images[13], boardX + 35 + 12, boardY - 35 - 12, 0);
                                graphics.drawImage(images[13], boardX + 35 - 24, boardY - 35 + 24, 0);
                                graphics.drawImage(images[13], boardX + 24, boardY + 24, 0);
                                graphics.drawImage(images[13], boardX + 35 + 24, boardY + 35 + 24, 0);
                                if (cursor == cursorMin) {
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor - 1) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                }
                                drawClippedImage(7, graphics, 0, cursor * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                if (cursor == cursorMax) {
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 24, labelY + 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, (cursorMin + 1) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                } else if (cursor == cursorMax - 1) {
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 24, labelY + 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor + 1) * 20, labelX + 24, labelY + 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, (cursor + 2) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                }
                                scrollStep = 0;
                                menuScroll = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    // The other scroll direction shows entries cursor-2 to cursor+1, so the new
                    // entry enters at the top. Frame 0 here uses the positions case 1 above uses,
                    // and frame 1 uses those of case 0.
                    if (menuScroll == 1) {
                        switch (scrollStep) {
                            case 0:
                                graphics.drawImage(images[13], boardX + 35 + 12, boardY - 35 - 12, 0);
                                graphics.drawImage(images[13], boardX + 35 - 24, boardY - 35 + 24, 0);
                                graphics.drawImage(images[13], boardX + 24, boardY + 24, 0);
                                graphics.drawImage(images[13], boardX + 35 + 24, boardY + 35 + 24, 0);
                                if (cursor == cursorMin) {
                                    // At the minimum, both upper labels wrap. With range 1..6 and
                                    // cursor 1, the labels read 5, 6, 1, 2.
                                    drawClippedImage(7, graphics, 0, (cursorMax - 1) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                } else if (cursor == cursorMin + 1) {
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor - 2) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                    drawClippedImage(7, graphics, 0, (cursor - 1) * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                }
                                drawClippedImage(7, graphics, 0, cursor * 20, labelX + 24, labelY + 24, 82, 20);
                                if (cursor == cursorMax) {
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor + 1) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                }
                                scrollStep++;
                                break;
                            case 1:
                                graphics.drawImage(images[13], boardX + 35 + 24, boardY - 35 - 24, 0);
                                graphics.drawImage(images[13], boardX + 35 - 12, boardY - 35 + 12, 0);
                                graphics.drawImage(images[13], boardX + 12, boardY + 12, 0);
                                graphics.drawImage(images[13], boardX + 35 + 12, boardY + 35 + 12, 0);
                                if (cursor == cursorMin) {
                                    drawClippedImage(7, graphics, 0, (cursorMax - 1) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                } else if (cursor == cursorMin + 1) {
                                    drawClippedImage(7, graphics, 0, cursorMax * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor - 2) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                    drawClippedImage(7, graphics, 0, (cursor - 1) * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                }
                                drawClippedImage(7, graphics, 0, cursor * 20, labelX + 12, labelY + 12, 82, 20);
                                if (cursor == cursorMax) {
                                    drawClippedImage(7, graphics, 0, cursorMin * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                } else {
                                    drawClippedImage(7, graphics, 0, (cursor + 1) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                }
                                scrollStep = 0;
                                menuScroll = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The frame counter wraps from 35 back to 0.
                animFrame++;
                if (animFrame == 36) {
                    animFrame = 0;
                }
            } else {
                if (gameState == 7) {
                    // 退出确认界面
                    try {
                        // Loaded once and kept while the dialog is up. updateGame sets it to null
                        // when the dialog goes back to the main menu.
                        if (lastImage == null) {
                            lastImage = Image.createImage("/last.png");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawImage(lastImage, 0, 0, 0);
                    graphics.setFont(font);
                    // Quit prompt: "否" on the left goes back to the menu on key 6, and "是" on the
                    // right moves on to dialog 1 on key 7.
                    if (exitDialog != 1 && exitDialog != 2) {
                        graphics.drawString("退出游戏", 120, (GAME_HEIGHT - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("否", 5, 315, Graphics.BASELINE | Graphics.LEFT);
                        graphics.drawString("是", 235, 315, Graphics.BASELINE | Graphics.RIGHT);
                    } else if (exitDialog == 1) {
                        graphics.drawString("更多精彩游戏", 120, (GAME_HEIGHT - font.getHeight()) / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("尽在游戏频道", 120, (GAME_HEIGHT - font.getHeight()) / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("wap.example", 120, (GAME_HEIGHT - font.getHeight()) / 2 + 8, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("确认", 5, 315, Graphics.BASELINE | Graphics.LEFT);
                        graphics.drawString("退出", 235, 315, Graphics.BASELINE | Graphics.RIGHT);
                    } else {
                        graphics.drawString("你是否要访", 120, (GAME_HEIGHT - font.getHeight()) / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("问游戏频道", 120, (GAME_HEIGHT - font.getHeight()) / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("并退出游戏", 120, (GAME_HEIGHT - font.getHeight()) / 2 + 8, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("确认", 5, 315, Graphics.BASELINE | Graphics.LEFT);
                        graphics.drawString("返回", 235, 315, Graphics.BASELINE | Graphics.RIGHT);
                    }
                }
                if (gameState == 1) {
                    // 设置界面：只重绘当前选中项
                    graphics.setColor(0);
                    // The buffer holds every settings row in white. Redrawing only the selected
                    // row in black marks it, and cursor 2 to 4 matches the range refreshMenu sets.
                    switch (cursor) {
                        case 2:
                            // The label column starts where a seven-glyph line would start when
                            // centred, and the on/off value sits five glyph widths to its right.
                            graphics.drawString("最佳路线", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 120, 0);
                            if (bestRouteEnabled == 1) {
                                graphics.drawString("开",
                                        (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 120, 0);
                                break;
                            }
                            graphics.drawString("关",
                                    (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 120, 0);
                            break;
                        case 3:
                            graphics.drawString("声音", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 150, 0);
                            if (soundEnabled) {
                                graphics.drawString("开",
                                        (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 150, 0);
                                break;
                            }
                            graphics.drawString("关",
                                    (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 150, 0);
                            break;
                        case 4:
                            graphics.drawString("退出", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 180, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (gameState == 4) {
                    // 特效选择界面
                    graphics.setColor(0);
                    // Every frame this reloads slots 25 and 27 with the pictures for the
                    // highlighted option and sets effectType. Moving the cursor alone therefore
                    // selects the play-screen effect.
                    switch (cursor) {
                        case 1:
                            loadImage(25, "/ca/1js.png");
                            loadImage(27, "/ca/1d.png");
                            // The marker in slot 26 is drawn at y 115, 155 or 195, level with the
                            // three icons refreshMenu draws for options 1 to 3.
                            graphics.drawImage(images[26], 42, 115, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[27], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[25], 160, 190, Graphics.HCENTER | Graphics.VCENTER);
                            effectType = 1;
                            break;
                        case 2:
                            loadImage(25, "/ca/2js.png");
                            loadImage(27, "/ca/2d.png");
                            graphics.drawImage(images[26], 42, 155, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[27], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[25], 160, 190, Graphics.HCENTER | Graphics.VCENTER);
                            effectType = 2;
                            break;
                        case 3:
                            loadImage(25, "/ca/3js.png");
                            loadImage(27, "/ca/3d.png");
                            graphics.drawImage(images[26], 42, 195, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[27], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(images[25], 160, 190, Graphics.HCENTER | Graphics.VCENTER);
                            effectType = 3;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (screen == 2) {
            // The pause box goes straight onto the graphics with no buffer copy first, so whatever
            // the canvas already shows stays around it.
            if (pauseMenu) {
                // 暂停菜单
                graphics.setColor(0x000000);
                // The box is four lines tall plus 6 px padding. Its width fits "继续游戏", and every
                // item is four glyphs long.
                graphics.drawRect(menuX, menuY, font.stringWidth("继续游戏") + 6, (font.getHeight() << 2) + 6);
                graphics.setColor(0x00FFFF);
                graphics.fillRect(menuX, menuY, font.stringWidth("继续游戏") + 6, (font.getHeight() << 2) + 6);
                for (int i = 0; i < menuItems.length; i++) {
                    graphics.setColor(0x000000);
                    if (cursor == i) {
                        graphics.setColor(0xFF0000); // 选中项红色
                    }
                    graphics.drawString(menuItems[i], menuX + 3, menuY + 3 + font.getHeight() * i, 0);
                }
            } else {
                // Copies the board from the buffer, then draws the image in slot 22 over the whole
                // screen.
                graphics.drawImage(images[9], 0, 0, 0);
                graphics.drawImage(images[22], 0, 0, 0);
                // Picks the piece sprite row from the sign of the velocity: 0 when still, 2 left,
                // 3 right, 4 up, 5 down. Rows are 31 px apart in the sheet.
                int dirIndex = 0;
                if (velocityX < 0) {
                    dirIndex = 2;
                }
                if (velocityX > 0) {
                    dirIndex = 3;
                }
                if (velocityY < 0) {
                    dirIndex = 4;
                }
                if (velocityY > 0) {
                    dirIndex = 5;
                }
                // The piece is hidden during a crash (phase 2) and a clear (phase 3), when
                // particles take over.
                if (gamePhase < 2) {
                    // Converts from 16.16 cells to pixels at 30 px per cell and moves to the
                    // cell's top-left corner. The board starts 40 px down. For example, posX 98304
                    // (1.5 cells) gives 45 - 15 = 30, the left edge of column 1.
                    int pixelX = (posX * 30 >> 16) - 15;
                    int pixelY = (posY * 30 >> 16) - 15 + 40;
                    graphics.setClip(pixelX, pixelY, 30, 30);
                    graphics.drawImage(images[2 + demoMode], pixelX, pixelY - dirIndex * 31, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0xA0D0FF);
                index = 0;
                while (index < 32) {
                    // Only live slots (life above 0) are drawn. Their positions use the same
                    // conversion as the piece, without the half-cell shift.
                    if (particles[index][4] > 0) {
                        int particleX = particles[index][0] * 30 >> 16;
                        int particleY = (particles[index][1] * 30 >> 16) + 40;
                        if (particles[index][5] == 1) { // 移动尾迹
                            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                            graphics.fillRect(particleX, particleY, 1, 1);
                        } else if (particles[index][5] == 2) { // 吃到格子的爆炸
                            // Explosion frames run backwards from life. Life is capped to frame 3,
                            // and row = 3 - frame. Life 28 shows row 0, and life 10 gives frame 1,
                            // which is row 2 of the 10 px rows in slot 6.
                            int frame;
                            if ((frame = particles[index][4] / 8) > 3) {
                                frame = 3;
                            }
                            int row = 3 - frame;
                            particleX -= 4;
                            particleY -= 4;
                            graphics.setClip(particleX, particleY, 10, 10);
                            graphics.drawImage(images[6], particleX, particleY - row * 10, Graphics.TOP | Graphics.LEFT);
                        } else if (particles[index][5] == 3) {
                            // During a clear, type 3 draws 8 px ball rows 3 to 5 of slot 4. Life
                            // 12 is capped to frame 2, which is row 3, and life 3 gives frame 0,
                            // which is row 5.
                            if (gamePhase == 3) {
                                int frame;
                                if ((frame = particles[index][4] / 4) > 2) {
                                    frame = 2;
                                }
                                int row = 2 - frame;
                                row += 3;
                                particleX -= 4;
                                particleY -= 4;
                                graphics.setClip(particleX, particleY, 8, 8);
                                graphics.drawImage(images[4], particleX, particleY - (row << 3), Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Outside a clear, each live type-3 particle draws slot 11 at the
                                // piece's cell. The crash picture therefore stays while any
                                // odd-slot crash particle lives.
                                graphics.drawImage(images[11], (posX * 30 >> 16) - 15, (posY * 30 >> 16) - 15 + 40,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    index++;
                }
                // 过关爆炸动画
                if (gamePhase == 3 && countdown > 40) {
                    // The radius grows as countdown falls. It is 5 at countdown 60 and 24 at 41,
                    // just before updateGame turns the ring into particles at 40.
                    int radius = 60 - countdown;
                    radius += 5;
                    index = 0;
                    while (index < 9) {
                        int centerX = posX * 30 >> 16;
                        int centerY = posY * 30 >> 16;
                        centerX -= 4;
                        centerY -= 4;
                        // Nine balls sit 7 table steps apart on the 64-step circle. Adding the
                        // radius to the index turns the ring, and +16 gives the cosine. At radius
                        // 24 a peak entry of 85 gives 85*24*3>>8 = 23 px.
                        int ballX = centerX + (sinTable[index * 7 + radius & 0x3f] * radius * 3 >> 8);
                        int ballY = centerY + (sinTable[index * 7 + 16 + radius & 0x3f] * radius * 3 >> 8);
                        ballY += 40;
                        graphics.setClip(ballX, ballY, 8, 8);
                        // The ball sprite cycles through three 8 px rows by index % 3.
                        int drawY = ballY - (index % 3 << 3);
                        graphics.drawImage(images[4], ballX, drawY, Graphics.TOP | Graphics.LEFT);
                        index++;
                    }
                }
                // 绘制分数（每位向左偏移15像素）
                int digits = score;
                // A do-while, so a score of 0 still draws one "0". Digits are 11 px wide in slot 1
                // and are drawn right to left from x 202. For 120 that is 0 at 202, 2 at 187 and 1
                // at 172.
                int digitX = 232;
                do {
                    drawClippedImage(1, graphics, digits % 10 * 11, 0, digitX - 30, 22, 11, 14);
                    digitX -= 15;
                } while ((digits /= 10) > 0);
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                index = 0;
                while (index < lives) {
                    // One life icon from sheet x 110, 20 px apart, starting at x 46.
                    drawClippedImage(1, graphics, 110, 0, 46 + index * 20, 20, 20, 14);
                    index++;
                }
                // Game over needs countdown at 0, so the crash effects finish before the lose
                // picture and its prompt appear.
                if (demoMode == 1) {
                    drawClippedImage(14, graphics, 0, 20, 79, 160, 82, 20);
                } else if (lives == 0 && countdown == 0) {
                    graphics.drawImage(images[33], 120, 170, Graphics.BOTTOM | Graphics.HCENTER);
                    drawClippedImage(28, graphics, 0, 20, 79, 170, 82, 20);
                }
                // 过关提示与时间奖励
                if (gamePhase == 3 && demoMode == 0 && lives > 0) {
                    // timeBonus() is a multiple of 10 from 0 to 50. Only its tens digit is drawn,
                    // followed by a fixed "0" glyph from source x 0. A bonus of 30 shows as "3"
                    // then "0". The sheet holds the digits 0 to 9 only, so the lives * 200 added on
                    // stage 23 is cut off by % 10 and the tens digit stays.
                    int bonusDigit = timeBonus() / 10;
                    // The final stage shows the win picture in place of the stage-clear text row.
                    if (stage == 23) {
                        graphics.drawImage(images[32], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        bonusDigit += lives * 200;
                    } else {
                        drawClippedImage(14, graphics, 0, 60, 79, 140, 82, 20);
                    }
                    // A bonus of zero selects a different text row, and no digits are drawn.
                    if (timeBonus() == 0) {
                        drawClippedImage(14, graphics, 0, 80, 79, 170, 82, 20);
                    } else {
                        drawClippedImage(14, graphics, 0, 40, 68, 170, 82, 20);
                        drawClippedImage(15, graphics, bonusDigit % 10 * 10, 0, 140, 170, 10, 17);
                        drawClippedImage(15, graphics, 0, 0, 153, 170, 10, 17);
                    }
                }
                // The overlay effect chosen on the effect-select page is drawn last, on top of the
                // board and HUD.
                if (effectType == 1) {
                    particleSystem.update();
                    particleSystem.paint(graphics);
                } else if (effectType == 2) {
                    // Alternates image 16 between x 0 and x -100 on successive frames.
                    if (flashToggle) {
                        graphics.drawImage(images[16], 0, 0, 0);
                    } else {
                        graphics.drawImage(images[16], -100, 0, 0);
                    }
                    flashToggle = !flashToggle;
                } else {
                    // A new Random is made each frame. nextInt() % 4 ranges from -3 to 3, so an
                    // idle or finished slot turns on when the remainder is exactly 0.
                    Random random = new Random();
                    for (int i = 0; i < effectFrame.length; i++) {
                        if (effectFrame[i] == 0 || !effectActive[i]) {
                            effectActive[i] = random.nextInt() % 4 == 0;
                        }
                    }
                    for (int i = 0; i < effectFrame.length; i++) {
                        if (effectActive[i]) {
                            // Frames are 151x107 cells of slot 17. Each frame shifts the sprite 10
                            // px right, and after 13 frames the counter returns to 0.
                            drawClippedImage(17, graphics, 151 * effectFrame[i], 0, effectFrame[i] * 10 + effectPos[i][0],
                                    effectPos[i][1], 151, 107);
                            effectFrame[i]++;
                        }
                        if (effectFrame[i] == 13) {
                            effectFrame[i] = 0;
                        }
                    }
                    for (int i = 0; i < effectFrame.length; i++) {
                        if (effectActive[i] && effectFrame[i] == 0) {
                            // A finished slot gets a new spot. x is nextInt() % 240, which may be
                            // negative so the sprite starts partly off the left edge, and y is in
                            // 0..289.
                            effectPos[i][0] = random.nextInt() % GAME_WIDTH;
                            effectPos[i][1] = Math.abs(random.nextInt() % 290);
                        }
                    }
                }
            }
            // Converting the request here means the play frame from the buffer is painted once
            // before the pause box takes over on the next frame.
            if (menuRequest) {
                menuRequest = false;
                pauseMenu = true;
            }
        }
        // 关卡选择界面
        if (screen == 3) {
            // While the intro shows, every frame runs unloadMainImages and creates /zd0.png again.
            // If loading fails, stageBg keeps its earlier value.
            if (showIntro) {
                unloadMainImages();
                try {
                    stageBg = Image.createImage("/zd0.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                graphics.drawImage(stageBg, 0, 0, 0);
            } else {
                // Reuses the menu plate animation but cuts the labels from slot 35, which is
                // loaded on entering this screen in place of slot 7.
                graphics.drawImage(images[9], 0, 0, 0);
                drawMouthIcon(graphics);
                if (gameState <= 0) {
                    if (menuScroll == 0) {
                        graphics.drawImage(images[13], boardX + 35, boardY - 35, 0);
                        graphics.drawImage(images[13], boardX, boardY, 0);
                        graphics.drawImage(images[13], boardX + 35, boardY + 35, 0);
                        if (cursor == cursorMin) {
                            drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35, labelY - 35, 82, 20);
                        } else {
                            drawClippedImage(35, graphics, 0, (cursor - 1) * 20, labelX + 35, labelY - 35, 82, 20);
                        }
                        drawClippedImage(35, graphics, 0, cursor * 20, labelX, labelY, 82, 20);
                        if (cursor == cursorMax) {
                            drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35, labelY + 35, 82, 20);
                        } else {
                            drawClippedImage(35, graphics, 0, (cursor + 1) * 20, labelX + 35, labelY + 35, 82, 20);
                        }
                    } else {
                        if (menuScroll == 2) {
                            switch (scrollStep) {
                                case 0:
                                    graphics.drawImage(images[13], boardX + 35 + 24, boardY - 35 - 24, 0);
                                    graphics.drawImage(images[13], boardX + 35 - 12, boardY - 35 + 12, 0);
                                    graphics.drawImage(images[13], boardX + 12, boardY + 12, 0);
                                    graphics.drawImage(images[13], boardX + 35 + 12, boardY + 35 + 12, 0);
                                    if (cursor == cursorMin) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor - 1) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                    }
                                    drawClippedImage(35, graphics, 0, cursor * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                    if (cursor == cursorMax) {
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 12, labelY + 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursorMin + 1) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                    } else if (cursor == cursorMax - 1) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 12, labelY + 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor + 1) * 20, labelX + 12, labelY + 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursor + 2) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                    }
                                    scrollStep++;
                                    break;
                                case 1:
                                    graphics.drawImage(images[13], boardX + 35 + 12, boardY - 35 - 12, 0);
                                    graphics.drawImage(images[13], boardX + 35 - 24, boardY - 35 + 24, 0);
                                    graphics.drawImage(images[13], boardX + 24, boardY + 24, 0);
                                    graphics.drawImage(images[13], boardX + 35 + 24, boardY + 35 + 24, 0);
                                    if (cursor == cursorMin) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor - 1) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                    }
                                    drawClippedImage(35, graphics, 0, cursor * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                    if (cursor == cursorMax) {
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 24, labelY + 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursorMin + 1) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                    } else if (cursor == cursorMax - 1) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 24, labelY + 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor + 1) * 20, labelX + 24, labelY + 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursor + 2) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                    }
                                    scrollStep = 0;
                                    menuScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (menuScroll == 1) {
                            switch (scrollStep) {
                                case 0:
                                    graphics.drawImage(images[13], boardX + 35 + 12, boardY - 35 - 12, 0);
                                    graphics.drawImage(images[13], boardX + 35 - 24, boardY - 35 + 24, 0);
                                    graphics.drawImage(images[13], boardX + 24, boardY + 24, 0);
                                    graphics.drawImage(images[13], boardX + 35 + 24, boardY + 35 + 24, 0);
                                    if (cursor == cursorMin) {
                                        drawClippedImage(35, graphics, 0, (cursorMax - 1) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                    } else if (cursor == cursorMin + 1) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor - 2) * 20, labelX + 35 + 12, labelY - 35 - 12, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursor - 1) * 20, labelX + 35 - 24, labelY - 35 + 24, 82, 20);
                                    }
                                    drawClippedImage(35, graphics, 0, cursor * 20, labelX + 24, labelY + 24, 82, 20);
                                    if (cursor == cursorMax) {
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor + 1) * 20, labelX + 35 + 24, labelY + 35 + 24, 82, 20);
                                    }
                                    scrollStep++;
                                    break;
                                case 1:
                                    graphics.drawImage(images[13], boardX + 35 + 24, boardY - 35 - 24, 0);
                                    graphics.drawImage(images[13], boardX + 35 - 12, boardY - 35 + 12, 0);
                                    graphics.drawImage(images[13], boardX + 12, boardY + 12, 0);
                                    graphics.drawImage(images[13], boardX + 35 + 12, boardY + 35 + 12, 0);
                                    if (cursor == cursorMin) {
                                        drawClippedImage(35, graphics, 0, (cursorMax - 1) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                    } else if (cursor == cursorMin + 1) {
                                        drawClippedImage(35, graphics, 0, cursorMax * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor - 2) * 20, labelX + 35 + 24, labelY - 35 - 24, 82, 20);
                                        drawClippedImage(35, graphics, 0, (cursor - 1) * 20, labelX + 35 - 12, labelY - 35 + 12, 82, 20);
                                    }
                                    drawClippedImage(35, graphics, 0, cursor * 20, labelX + 12, labelY + 12, 82, 20);
                                    if (cursor == cursorMax) {
                                        drawClippedImage(35, graphics, 0, cursorMin * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                    } else {
                                        drawClippedImage(35, graphics, 0, (cursor + 1) * 20, labelX + 35 + 12, labelY + 35 + 12, 82, 20);
                                    }
                                    scrollStep = 0;
                                    menuScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    animFrame++;
                    if (animFrame == 36) {
                        animFrame = 0;
                    }
                }
            }
        }
        if (screen == 4) {
            // The return-to-menu prompt clears the screen to black. Its left label answers key 6
            // and its right label answers key 7.
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
            switch (gameState) {
                case 0: // 确认返回主菜单
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("是否返回主菜单", 120, (GAME_HEIGHT - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("确定", 3, GAME_HEIGHT - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("返回", GAME_WIDTH - 2 * font.stringWidth("一") - 3, GAME_HEIGHT - font.getHeight() - 3,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
    }

    // 根据剩余时间计算时间奖励
    private int timeBonus() {
        // The bonus is bonusTime / 36, clamped to 0..5, times 10. Stage 0 starts at 192 + 5*12 =
        // 252, which gives 7, clamped to 5, so 50. After 100 waiting ticks 152 / 36 = 4 gives 40,
        // and below 36 it gives 0.
        int level;
        if ((level = bonusTime / 36) < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return level * 10;
    }

    /**
     * One game tick. Sections run in order for screen 2, 4, 1, 2 again and then 3, and a section
     * may change screen. A later section in the same call can therefore act on the new screen,
     * which is why each handled key is cleared at once.
     */
    public final void updateGame() {
        if (score > highScore) {
            highScore = score;
        }
        if (screen == 2) {
            if (pauseMenu) {
                // Pause menu selection follows menuItems order. Settings and help keep pauseMenu
                // true, so leaving them goes back to play. Entry 3 opens the return-to-menu
                // prompt.
                if (keyCode == 5 || keyCode == 6) {
                    switch (cursor) {
                        case 0: // 继续游戏
                            pauseMenu = false;
                            break;
                        case 1: // 游戏设置
                            unloadStageImages();
                            System.gc();
                            loadBackground();
                            screen = 1;
                            gameState = 1;
                            refreshMenu();
                            // refreshMenu leaves cursor alone on the settings page, so the first
                            // settings row, 2, is set explicitly.
                            cursor = 2;
                            break;
                        case 2: // 游戏指导
                            unloadStageImages();
                            System.gc();
                            loadBackground();
                            screen = 1;
                            gameState = 2;
                            // cursor must be 3 before refreshMenu, which draws help text for
                            // cursor 3 and about text otherwise. refreshMenu then moves cursor to
                            // cursorMin.
                            cursor = 3;
                            refreshMenu();
                            break;
                        case 3: // 回主菜单
                            screen = 4;
                            gameState = 0;
                            break;
                        default:
                            break;
                    }
                    keyCode = 0;
                }
            } else {
                // 演示中按方向键或确认键则结束演示
                if (keyCode > 0 && keyCode <= 5 && demoMode == 1) {
                    // Keys 1 to 5 during a demo stop it. The code sets phase 3 and countdown 1 and
                    // steps stage back one, so the countdown path below adds it back. Stage 5 goes
                    // to 4, then to 5, and the same stage restarts as normal play if lives remain.
                    countdown = 1;
                    demoMode = 0;
                    gamePhase = 3;
                    keyCode = 0;
                    stage--;
                }
                // At zero, a clear (phase 3) advances the stage unless it was a demo, and passing
                // stage 23 ends the game by zeroing lives. A crash starts a demo if enabled. A new
                // stage starts only with lives left or a demo pending. After a demo clears, the
                // same stage restarts with a fresh layout.
                if (countdown > 0) {
                    countdown--;
                    if (countdown == 0) {
                        if (gamePhase == 3) {
                            if (demoMode == 0) {
                                stage++;
                            }
                            demoMode = 0;
                            if (stage == 24) {
                                lives = 0;
                            }
                        } else if (bestRouteEnabled == 1) {
                            demoMode = 1;
                        }
                        if (lives > 0 || demoMode == 1) {
                            startStage();
                        }
                    }
                    // At countdown 40 the painted ring becomes nine type-3 particles. The offset
                    // is the paint formula inverted: pixels * 65536 / 30, written as << 8 then /
                    // 30. Radius 25 carries on from the 24 painted at countdown 41.
                    if (gamePhase == 3 && countdown == 40) {
                        int radius = 60 - countdown;
                        radius += 5;
                        index = 0;
                        while (index < 9) {
                            particle = particles[particleIndex];
                            if (particle[4] == 0) {
                                particle[4] = 12 + (particleIndex * 151 & 7);
                                particle[5] = 3;
                                particle[0] = posX + (sinTable[index * 7 + radius & 0x3f] * radius * 3 << 8) / 30;
                                particle[1] = posY + (sinTable[index * 7 + 16 + radius & 0x3f] * radius * 3 << 8) / 30;
                                // Pseudo-random velocities from the slot number, within ±1024 per
                                // tick (1/64 cell).
                                particle[2] = (particleIndex * 54351 & 0x7ff) - 1024;
                                particle[3] = (particleIndex * 34351 & 0x7ff) - 1024;
                            }
                            particleIndex = particleIndex + 1 & 0x1f;
                            index++;
                        }
                    }
                }
                // Key 6 during play, not paused, goes straight to the main menu without the
                // confirmation on screen 4.
                if (keyCode == 6) {
                    unloadStageImages();
                    System.gc();
                    loadMainImages();
                    screen = 1;
                    gameState = 0;
                    refreshMenu();
                    keyCode = 0;
                }
                // 游戏结束
                if (countdown == 0 && lives == 0) {
                    // On game over the main-menu range is reset and stage selection cleared. Any
                    // key 5 or above becomes 6, which the check above acts on in the next call
                    // unless a new key replaces it.
                    cursorMin = 1;
                    cursorMax = 6;
                    levelSelected = 0;
                    if (keyCode >= 5) {
                        keyCode = 6;
                    }
                }
                if (gamePhase == 0) {
                    // Time for the bonus runs only while the game waits for a direction.
                    if (bonusTime > 0) {
                        bonusTime--;
                    }
                    if (demoMode == 1) {
                        // In a demo, direction keys from the player are dropped. On average one
                        // tick in 16 feeds the next recorded move, so the demo pauses between
                        // moves.
                        if (keyCode <= 4) {
                            keyCode = 0;
                        }
                        if ((random.nextInt() & 0xf) == 0) {
                            keyCode = demoMoves[demoStep];
                            demoStep++;
                        }
                    }
                    // One key sets one axis to half a cell per tick. The other axis is already 0
                    // from the last stop or from startStage.
                    if (keyCode == 1) {
                        velocityX = -32768;
                    } else if (keyCode == 2) {
                        velocityX = 32768;
                    } else if (keyCode == 3) {
                        velocityY = -32768;
                    } else if (keyCode == 4) {
                        velocityY = 32768;
                    }
                    // Only one axis is nonzero, so a nonzero sum means a direction was given.
                    if (velocityX + velocityY != 0) {
                        gamePhase = 1;
                    }
                    // Any leftover key is consumed so it does not act on the next tick.
                    keyCode = 0;
                }
                if (gamePhase == 1) {
                    // 到达边界则撞墙
                    if (posX == 32768 && velocityX < 0) {
                        // The piece starts on a cell centre and moves half a cell per tick, so it
                        // lands exactly on 32768 or 491520, the centres of the first and last
                        // cells. The equality tests depend on that. From 229376 (3.5 cells) moving
                        // left, it reaches 32768 after six ticks.
                        gamePhase = 2;
                    } else if (posX == 491520 && velocityX > 0) {
                        gamePhase = 2;
                    } else if (posY == 32768 && velocityY < 0) {
                        gamePhase = 2;
                    } else if (posY == 491520 && velocityY > 0) {
                        gamePhase = 2;
                    } else {
                        posX += velocityX;
                        posY += velocityY;
                    }
                    if (gamePhase == 2) {
                        // A crash costs a life only outside a demo, and it waits 50 ticks before
                        // the demo or restart.
                        if (demoMode == 0) {
                            lives--;
                        }
                        countdown = 50;
                    }
                    // 停在格子中心且格子上有目标
                    if ((posX & 0xffff) == 32768 && (posY & 0xffff) == 32768 && mapData[posX >> 16][posY >> 16] != 0) {
                        // The piece stops only when both coordinates are on a cell centre (low 16
                        // bits 32768) and that cell holds a target. The target is removed and the
                        // buffer redrawn without it.
                        gamePhase = 0;
                        velocityY = 0;
                        velocityX = 0;
                        mapData[posX >> 16][posY >> 16] = 0;
                        remainingTargets--;
                        drawBoard(0, 0, 7, 8);
                        if (demoMode == 0) {
                            score += 10;
                        }
                        // Clearing is decided by scanning all 8x8 cells for any remaining target.
                        int cleared = 1;
                        for (int row = 0; row < 8; row++) {
                            for (int col = 0; col < 8; col++) {
                                if (mapData[col][row] != 0) {
                                    cleared = 0;
                                }
                            }
                        }
                        if (cleared == 1) {
                            // A countdown of 60 drives the ring animation down to 41, turns it
                            // into particles at 40 and starts the next stage at 0.
                            countdown = 60;
                            gamePhase = 3;
                            if (demoMode == 0) {
                                // Points go to the player only outside a demo. The final stage
                                // adds 200 per remaining life.
                                score += timeBonus();
                                if (stage == 23) {
                                    score += lives * 200;
                                }
                            }
                        }
                        // Five explosion particles (type 2) at the eaten cell with velocities
                        // within ±4096, a sixteenth of a cell per tick, living 24 to 31 ticks.
                        index = 0;
                        while (index < 5) {
                            particle = particles[particleIndex];
                            if (particle[4] == 0) {
                                particle[4] = 24 + (particleIndex * 54351 & 7);
                                particle[5] = 2;
                                particle[0] = posX;
                                particle[1] = posY;
                                particle[2] = (particleIndex * 54351 & 0x1fff) - 4096;
                                particle[3] = (particleIndex * 34351 & 0x1fff) - 4096;
                            }
                            particleIndex = particleIndex + 1 & 0x1f;
                            index++;
                        }
                    }
                    keyCode = 0;
                    // 移动尾迹
                    particle = particles[particleIndex];
                    if (particle[4] == 0) {
                        particle[4] = 10;
                        particle[5] = 1;
                        particle[0] = posX;
                        particle[1] = posY;
                        particle[2] = (particleIndex * 54351 & 0xfff) - 2048;
                        particle[3] = (particleIndex * 34351 & 0xfff) - 2048;
                    }
                    particleIndex = particleIndex + 1 & 0x1f;
                    // 撞墙爆炸
                    if (gamePhase == 2) {
                        // A crash fills every free slot at the piece position. Even slots get type
                        // 1 and odd slots type 3 (1 + 2 for index 5), and type 3 shows the crash
                        // picture.
                        index = 0;
                        while (index < 32) {
                            particle = particles[index];
                            if (particle[4] == 0) {
                                particle[4] = 20 + (index * 54351 & 7);
                                particle[5] = 1 + ((index & 1) << 1);
                                particle[0] = posX;
                                particle[1] = posY;
                                particle[2] = (index * 54351 & 0x1fff) - 4096;
                                particle[3] = (index * 34351 & 0x1fff) - 4096;
                            }
                            index++;
                        }
                    }
                }
                // 更新所有粒子
                index = 0;
                // Moves and ages every live particle after spawning, so new particles move on
                // their first tick. This runs only when not paused, so particles freeze under the
                // pause menu.
                while (index < 32) {
                    if (particles[index][4] > 0) {
                        particles[index][0] += particles[index][2];
                        particles[index][1] += particles[index][3];
                        particles[index][4]--;
                    }
                    index++;
                }
            }
        }
        if (screen == 4) {
            // Key 6 goes to the main menu. Key 7 goes back to play, with menuRequest set so the
            // pause menu reopens after one play frame. Stage images were never unloaded, so
            // drawBoard can rebuild the buffer.
            switch (gameState) {
                case 0:
                    if (keyCode == 6) {
                        unloadStageImages();
                        System.gc();
                        loadMainImages();
                        screen = 1;
                        gameState = 0;
                        refreshMenu();
                        keyCode = 0;
                        pauseMenu = false;
                    } else if (keyCode == 7) {
                        menuRequest = true;
                        pauseMenu = false;
                        screen = 2;
                        drawBoard(0, 0, 7, 8);
                    }
                    keyCode = 0;
                    break;
                default:
                    break;
            }
            keyCode = 0;
        }
        if (screen == 1) {
            // Key 3 moves the main menu cursor forward and key 4 moves it back. Every other page
            // uses the reverse. Both wrap within the range.
            if (keyCode == 3) {
                if (gameState == 0) {
                    cursor++;
                    if (cursor > cursorMax) {
                        cursor = cursorMin;
                    }
                    keyCode = 0;
                } else {
                    cursor--;
                    if (cursor < cursorMin) {
                        cursor = cursorMax;
                    }
                    keyCode = 0;
                }
            }
            if (keyCode == 4) {
                if (gameState == 0) {
                    cursor--;
                    if (cursor < cursorMin) {
                        cursor = cursorMax;
                    }
                    keyCode = 0;
                } else {
                    cursor++;
                    if (cursor > cursorMax) {
                        cursor = cursorMin;
                    }
                    keyCode = 0;
                }
            }
            // Exit dialog keys. In 0, 6 returns to the menu and 7 moves to 1. In 2, 7 returns and
            // 6 opens the portal and asks to exit. In 1, 7 exits and 6 opens the portal and exits.
            if (gameState == 7) {
                if (exitDialog == 0) {
                    if (keyCode == 6) {
                        exitDialog = 0;
                        keyCode = 0;
                        // Releases the dialog picture, rebuilds the menu buffer and redraws the
                        // main menu.
                        lastImage = null;
                        loadMainImages();
                        gameState = 0;
                        refreshMenu();
                    } else if (keyCode == 7) {
                        exitDialog = 1;
                        keyCode = 0;
                    }
                } else if (exitDialog == 2) {
                    if (keyCode == 7) {
                        exitDialog = 0;
                        keyCode = 0;
                        lastImage = null;
                        loadMainImages();
                        gameState = 0;
                        refreshMenu();
                    } else if (keyCode == 6) {
                        try {
                            // A failed platformRequest is only printed, and exit is requested
                            // regardless.
                            Startup.instance.platformRequest(portalUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exitRequested = 1;
                        exitDialog = 0;
                        keyCode = 0;
                    }
                } else if (exitDialog == 1) {
                    if (keyCode == 7) {
                        keyCode = 0;
                        exitRequested = 1;
                        exitDialog = 0;
                    } else if (keyCode == 6) {
                        try {
                            Startup.instance.platformRequest(portalUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exitRequested = 1;
                        exitDialog = 0;
                        keyCode = 0;
                    }
                }
            }
            if (keyCode == 5 || keyCode == 6) {
                if (gameState == 0) { // 主菜单
                    // The checks run one after another on the live cursor. The cursor 1 branch
                    // sets cursor to 0 but comes after the cursor 0 test, so it does not also
                    // start a game.
                    if (cursor == 6) {
                        unloadMainImages();
                        System.gc();
                        exitDialog = 2;
                        gameState = 7;
                    }
                    // Entry 0 is reachable only when refreshMenu lowered cursorMin after a stage
                    // selection. It enters play without calling startStage, using whatever stage
                    // state the fields hold.
                    if (cursor == 0) {
                        unloadMainImages();
                        System.gc();
                        loadStageImages();
                        screen = 2;
                        drawBoard(0, 0, 7, 8);
                    }
                    if (cursor == 1) { // 选择关卡
                        // Stage select swaps the label sheet in slot 7 for slot 35 and uses
                        // entries 0 to 6: six stage groups plus back.
                        unloadImage(7);
                        loadImage(35, "/menu/level.png");
                        screen = 3;
                        cursor = 0;
                        cursorMin = 0;
                        cursorMax = 6;
                    }
                    if (cursor == 2) {
                        unloadMainImages();
                        System.gc();
                        loadBackground();
                        gameState = 1;
                        refreshMenu();
                    }
                    if (cursor == 3) {
                        unloadMainImages();
                        System.gc();
                        loadBackground();
                        gameState = 2;
                        refreshMenu();
                    }
                    if (cursor == 4) {
                        unloadMainImages();
                        System.gc();
                        loadBackground();
                        gameState = 3;
                        refreshMenu();
                    }
                    if (cursor == 5) {
                        unloadMainImages();
                        System.gc();
                        exitDialog = 0;
                        gameState = 7;
                    }
                } else if (gameState == 1) { // 设置
                    // Toggles redraw the buffer through refreshMenu, which keeps cursor on the
                    // settings page so the highlight stays on the toggled row.
                    if (cursor == 2) {
                        bestRouteEnabled ^= 1;
                        refreshMenu();
                    }
                    if (cursor == 3) {
                        soundEnabled = !soundEnabled;
                        refreshMenu();
                    }
                    if (cursor == 4) {
                        // Settings entered from the pause menu go back to play. Otherwise they go
                        // to the main menu with the cursor on the settings entry.
                        if (pauseMenu) {
                            unloadBackground();
                            System.gc();
                            loadStageImages();
                            screen = 2;
                            pauseMenu = false;
                            drawBoard(0, 0, 7, 8);
                        } else {
                            unloadBackground();
                            System.gc();
                            loadMainImages();
                            gameState = 0;
                            refreshMenu();
                            cursor = 2;
                        }
                    }
                } else if (gameState == 2) { // 帮助
                    if (pauseMenu) {
                        unloadBackground();
                        System.gc();
                        loadStageImages();
                        screen = 2;
                        pauseMenu = false;
                        drawBoard(0, 0, 7, 8);
                    } else {
                        unloadBackground();
                        System.gc();
                        loadMainImages();
                        gameState = 0;
                        refreshMenu();
                        cursor = 3;
                    }
                } else if (gameState == 3) { // 关于
                    unloadBackground();
                    System.gc();
                    loadMainImages();
                    gameState = 0;
                    refreshMenu();
                    cursor = 4;
                } else if (gameState == 4) { // 特效选择
                    // The cursor is set after refreshMenu, which would otherwise move it to
                    // cursorMin.
                    if (pauseMenu) {
                        unloadCgImages();
                        System.gc();
                        loadStageImages();
                        screen = 2;
                        pauseMenu = false;
                        drawBoard(0, 0, 7, 8);
                    } else {
                        unloadCgImages();
                        System.gc();
                        loadMainImages();
                        gameState = 0;
                        refreshMenu();
                        cursor = 6;
                    }
                }
                // Any select on screen 1 is consumed here, whichever page handled it.
                keyCode = 0;
            }
            // Key 7 on settings always goes to the main menu and clears pauseMenu, even when
            // settings came from the pause menu.
            if (keyCode == 7 && gameState == 1) {
                unloadBackground();
                System.gc();
                loadMainImages();
                pauseMenu = false;
                gameState = 0;
                refreshMenu();
                cursor = 2;
            }
        }
        if (screen == 2) {
            if (pauseMenu) {
                // In the pause menu, key 3 moves the highlight up and key 4 down, wrapping within
                // cursorMin..cursorMax.
                if (keyCode == 3) {
                    cursor--;
                    if (cursor < cursorMin) {
                        cursor = cursorMax;
                    }
                    keyCode = 0;
                }
                if (keyCode == 4) {
                    cursor++;
                    if (cursor > cursorMax) {
                        cursor = cursorMin;
                    }
                    keyCode = 0;
                }
            } else {
                if (keyCode == 3) {
                    cursor--;
                    if (cursor < cursorMin) {
                        cursor = cursorMax;
                    }
                    keyCode = 0;
                }
                if (keyCode == 4) {
                    cursor++;
                    if (cursor > cursorMax) {
                        cursor = cursorMin;
                    }
                    keyCode = 0;
                }
                if ((keyCode == 5 || keyCode == 6) && cursor == 1) {
                    exitRequested = 0;
                }
            }
        }
        if (screen == 3) { // 关卡选择
            if (showIntro) {
                // Only key 5 dismisses the intro and starts a fresh game with 3 lives and score 0.
                // startStage replaces the position set here with a random cell centre, and return
                // skips the rest of the tick.
                if (keyCode == 5) {
                    showIntro = false;
                    stageBg = null;
                    System.gc();
                    screen = 2;
                    lives = 3;
                    posY = 294912;
                    posX = 294912;
                    score = 0;
                    demoMode = 0;
                    gamePhase = 0;
                    countdown = 0;
                    menuRequest = false;
                    startStage();
                    return;
                }
            } else {
                if (keyCode == 3) {
                    cursor--;
                    if (cursor < cursorMin) {
                        cursor = cursorMax;
                    }
                    keyCode = 0;
                }
                if (keyCode == 4) {
                    cursor++;
                    if (cursor > cursorMax) {
                        cursor = cursorMin;
                    }
                    keyCode = 0;
                }
                if (keyCode == 5 || keyCode == 6) {
                    // Entries 0 to 5 pick stage cursor*4, the first of each group of four, and
                    // show its intro. Entry 6 restores the main label sheet and puts the cursor
                    // back on the stage-select entry.
                    switch (cursor) {
                        case 0:
                            stage = 0;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 1:
                            stage = 4;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 2:
                            stage = 8;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 3:
                            stage = 12;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 4:
                            stage = 16;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 5:
                            stage = 20;
                            levelSelected = 1;
                            showIntro = true;
                            break;
                        case 6: // 返回
                            unloadImage(35);
                            loadImage(7, "/menu/text.png");
                            screen = 1;
                            cursor = 1;
                            cursorMin = 1;
                            cursorMax = 6;
                            break;
                        default:
                            break;
                    }
                    keyCode = 0;
                }
            }
        }
    }

    // 重绘离屏缓冲中的菜单画面
    public final void refreshMenu() {
        // Redraws the buffer for the current gameState and sets the cursor range. Pages other than
        // settings also put the cursor on cursorMin. The main menu needs slots 0, 12, 29 and 34
        // loaded; the other pages need 18 and 10.
        Graphics g = images[9].getGraphics();
        cursorMin = 1;
        if (gameState == 0) {
            g.drawImage(images[0], 0, 0, 0);
            g.drawImage(images[29], 0, 30, 0);
            g.drawImage(images[29], 0, 90, 0);
            g.drawImage(images[34], 120, 45, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(images[12], 120, 210, 0);
            // 变换 1：上下翻转
            g.drawRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), 1, 120, 280, 0);
            cursorMax = 6;
            // After a stage selection the range opens down to 0 and the cursor starts on entry 0.
            if (levelSelected != 0) {
                cursor = 0;
                cursorMin = 0;
            } else {
                cursorMin = 1;
            }
        }
        if (gameState == 1) {
            g.drawImage(images[18], 0, 0, 0);
            g.setColor(0xFFFFFF);
            g.drawString("游戏设置", 120, 80, Graphics.HCENTER | Graphics.TOP);
            // With 12 px glyphs the labels start at (240 - 84) / 2 = 78 and the values at 78 + 60
            // = 138.
            g.drawString("最佳路线", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 120, 0);
            if (bestRouteEnabled == 1) {
                g.drawString("开", (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 120, 0);
            } else {
                g.drawString("关", (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 120, 0);
            }
            g.drawString("声音", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 150, 0);
            if (soundEnabled) {
                g.drawString("开", (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 150, 0);
            } else {
                g.drawString("关", (GAME_WIDTH - font.stringWidth("最") * 7) / 2 + font.stringWidth("最") * 5, 150, 0);
            }
            g.drawString("退出", (GAME_WIDTH - font.stringWidth("最") * 7) / 2, 180, 0);
            // Rows 2 to 4 match the rows that paintScreen highlights.
            cursorMin = 2;
            cursorMax = 4;
            g.drawImage(images[10], 0, GAME_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
        // 帮助 / 关于
        if (gameState == 2 || gameState == 3) {
            g.drawImage(images[18], 0, 0, 0);
            g.setColor(0xFFFFFF);
            // The same page shows help when cursor is 3 and about otherwise, so callers set cursor
            // before calling.
            if (cursor == 3) {
                g.drawString("帮助", (GAME_WIDTH - measureWidth("帮助")) / 2, 13, Graphics.TOP | Graphics.LEFT);
                g.drawString("上(2)下(8)左(4)", (GAME_WIDTH - measureWidth("上(2)下(8)左(4)")) / 2, 61, Graphics.TOP | Graphics.LEFT);
                g.drawString("右(6)键控制方向,", (GAME_WIDTH - measureWidth("右(6)键控制方向,")) / 2, 82, Graphics.TOP | Graphics.LEFT);
                g.drawString("碰到墙上,就会丢", (GAME_WIDTH - measureWidth("碰到墙上,就会丢")) / 2, 103, Graphics.TOP | Graphics.LEFT);
                g.drawString("失生命,快速过关", (GAME_WIDTH - measureWidth("失生命,快速过关")) / 2, 124, Graphics.TOP | Graphics.LEFT);
                g.drawString("有分数奖励", (GAME_WIDTH - measureWidth("有分数奖励")) / 2, 145, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("关于", (GAME_WIDTH - measureWidth("关于")) / 2, 13, Graphics.TOP | Graphics.LEFT);
                g.drawString("示例游戏工作室", (GAME_WIDTH - measureWidth("示例游戏工作室")) / 2, 39, Graphics.TOP | Graphics.LEFT);
                g.drawString("软件开发团队", (GAME_WIDTH - measureWidth("软件开发团队")) / 2, 61, Graphics.TOP | Graphics.LEFT);
                g.drawString("客服电话:", (GAME_WIDTH - measureWidth("客服电话:")) / 2, 82, Graphics.TOP | Graphics.LEFT);
                g.drawString("000-00000000", (GAME_WIDTH - measureWidth("000-00000000")) / 2, 103, Graphics.TOP | Graphics.LEFT);
                g.drawString("客服邮件:", (GAME_WIDTH - measureWidth("客服邮件:")) / 2, 124, Graphics.TOP | Graphics.LEFT);
                g.drawString("service@mail.example", (GAME_WIDTH - measureWidth("service@mail.example")) / 2, 143,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(images[10], 0, GAME_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
        // 特效选择界面
        if (gameState == 4) {
            g.drawImage(images[18], 0, 0, 0);
            g.drawImage(images[19], 0, 0, 0);
            g.drawRegion(images[20], 0, 0, images[20].getWidth(), images[20].getHeight(), 1, 25, 67, 0);
            g.drawImage(images[20], 25, 215, 0);
            g.drawImage(images[10], 0, GAME_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x000000);
            g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            // The three option icons at y 115, 155 and 195 match cursor 1 to 3 and the marker
            // positions in paintScreen.
            g.drawImage(images[22], 42, 115, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[23], 42, 155, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(images[24], 42, 195, Graphics.HCENTER | Graphics.VCENTER);
            cursorMin = 1;
            cursorMax = 3;
        }
        // The settings page keeps the cursor so toggling a row does not move the highlight.
        if (gameState != 1) {
            cursor = cursorMin;
        }
    }

    // 右上角的张嘴动画图标
    private void drawMouthIcon(Graphics g) {
        // A 31x31 window at (210,59). While mouthOpen is true the top 31 rows of image 30 show,
        // otherwise the next 31 rows. The timer gives a five-frame cycle: open for timer values 1
        // to 3, closed for 4 and 5, then open again with the timer reset.
        g.setClip(210, 59, 31, 31);
        if (mouthOpen) {
            g.drawImage(images[30], 210, 59, 0);
            if (mouthTimer > 2) {
                mouthOpen = !mouthOpen;
            }
        } else {
            g.drawImage(images[30], 210, 28, 0);
            if (mouthTimer > 4) {
                mouthOpen = !mouthOpen;
                mouthTimer = 0;
            }
        }
        mouthTimer++;
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    private static int measureWidth(String string) {
        return font.stringWidth(string);
    }

    private void startStage() {
        // Sets up a stage: it resets timers and particles, picks a start cell, regenerates the
        // target layout from levelSeed, records the route in demoMoves, and loads the images and
        // board buffer.
        countdown = 0;
        bonusTime = 192;
        if (stage > 23) {
            stage = 23;
        }
        // One explosion sheet per group of four stages: stages 0 to 3 use set 0 and stages 20 to
        // 23 use set 5.
        int explosionSet = stage >> 2;
        index = 0;
        // Kills every particle so crash or clear effects do not carry into the new stage.
        while (index < 32) {
            particles[index][4] = 0;
            index++;
        }
        remainingTargets = stageTargets[stage];
        bonusTime += remainingTargets * 12;
        // A demo reuses the recorded start cell and the unchanged levelSeed, so generation below
        // rebuilds the same layout and moves.
        if (demoMode == 1) {
            // 演示时从上一局的起点重放
            posX = routeStartX << 16;
            posX += 32768;
            posY = routeStartY << 16;
            posY += 32768;
            demoStep = 0;
        } else {
            // A new seed and a random start cell, 0 to 7 on each axis, placed at the cell centre.
            levelSeed = random.nextInt();
            posX = random.nextInt() & 7;
            posY = random.nextInt() & 7;
            posX <<= 16;
            posX += 32768;
            posY <<= 16;
            posY += 32768;
        }
        // 按种子生成路线，并记录走法供演示使用
        int steps = remainingTargets;
        int x = posX >> 16;
        int y = posY >> 16;
        byte[][] visits = new byte[8][8];
        // From here the layout depends only on levelSeed.
        random.setSeed(levelSeed);
        routeStartX = x;
        routeStartY = y;
        // Clears the visit counts and mapData rows 0 to 7 for all 64 cells.
        for (int cell = 0; cell < 64; cell++) {
            byte[] column = mapData[cell & 7];
            visits[cell & 7][cell >> 3] = 0;
            column[cell >> 3] = 0;
        }
        // The start cell and four top-row cells are marked visited, so a move can never land there
        // and no target is placed on them.
        visits[x][y] = 1;
        visits[0][0] = 1;
        visits[1][0] = 1;
        visits[6][0] = 1;
        visits[7][0] = 1;
        int direction = -1;
        int tries = 0;
        // Builds up to remainingTargets straight moves, with at most 2048 random tries for the
        // whole stage.
        for (int move = 0; move < steps && tries < 2048; move++) {
            int dy = 0;
            int dx = 0;
            int lastDirection = direction;
            // Draws again while the move is zero, leaves the board, lands on a visited cell or an
            // existing target, or repeats the previous direction. lastDirection is copied from
            // direction just before, so the condition holds on entry and a new direction is always
            // drawn.
            while ((dx + dy == 0 || x + dx < 0 || x + dx >= 8 || y + dy < 0 || y + dy >= 8
                    || visits[x + dx][y + dy] > 0 || mapData[x + dx][y + dy] != 0 || direction == lastDirection)
                    && tries < 2048) {
                tries++;
                // nextInt() % 113 % 4 ranges from -3 to 3. Only 0 and 1 give a horizontal move (1
                // is leftward). Every other value is vertical, and only 3 points up. The distance
                // is 0 to 7 cells.
                if ((direction = random.nextInt() % 113 % 4) >> 1 == 0) {
                    dy = 0;
                    dx = random.nextInt() & 7;
                    if (direction == 1) {
                        dx = -dx;
                    }
                    continue;
                }
                dx = 0;
                dy = random.nextInt() & 7;
                if (direction == 3) {
                    dy = -dy;
                }
            }
            // Records the move as the key that produces it in updateGame: 1 left, 2 right, 3 up, 4
            // down.
            if (dx < 0) {
                demoMoves[move] = 1;
            }
            if (dx > 0) {
                demoMoves[move] = 2;
            }
            if (dy < 0) {
                demoMoves[move] = 3;
            }
            if (dy > 0) {
                demoMoves[move] = 4;
            }
            // Walks the move one cell at a time, counting visits on each cell passed. Only the
            // landing cell becomes a target. It had zero visits before, so its mapData value ends
            // as 1.
            if (tries < 2048) {
                int targetX = dx + x;
                int targetY = dy + y;
                while (x != targetX || y != targetY) {
                    if (x < targetX) {
                        x++;
                    } else if (x > targetX) {
                        x--;
                    }
                    if (y < targetY) {
                        y++;
                    } else if (y > targetY) {
                        y--;
                    }
                    visits[x][y]++;
                    if (x == targetX && y == targetY) {
                        mapData[x][y] += visits[x][y];
                    }
                }
            }
        }
        // Clears input and motion so the stage begins waiting in phase 0.
        keyCode = 0;
        gamePhase = 0;
        velocityY = 0;
        velocityX = 0;
        // The explosion sheet for this stage group goes into slot 6 before the stage images and
        // the board buffer are rebuilt.
        loadImage(6, "/explo/explo" + explosionSet + "16.png");
        loadStageImages();
        drawBoard(0, 0, 7, 8);
        System.gc();
    }

    // 把棋盘背景和剩余目标画到离屏缓冲
    private void drawBoard(int startX, int startY, int endX, int endY) {
        // Redraws the whole buffer: the tile background, the bottom bar from slot 31, and a 30 px
        // target tile for each nonzero cell. Tiles come from the row of slot 23 picked by stage %
        // 4, with rows 31 px apart.
        Graphics g = images[9].getGraphics();
        g.drawImage(images[5], 0, 0, 0);
        g.drawImage(images[31], 0, GAME_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        for (int row = 0; row <= 8; row++) {
            for (int col = 0; col <= 7; col++) {
                int cellX = col * 30;
                int cellY = row * 30;
                // Board cells start 40 px below the top, matching the offset used when drawing the
                // piece and particles.
                cellY += 40;
                g.setClip(cellX, cellY, 30, 30);
                if (mapData[col][row] != 0) {
                    drawClippedImage(23, g, 0, 31 * (stage % 4), cellX, cellY, 30, 30);
                }
            }
        }
    }

    // 保存最高分与设置
    final void saveScore() {
        try {
            byte[] data = new byte[4];
            if (highScore > 65535) {
                highScore = 65535;
            }
            // High byte, low byte, music flag and best-route flag. For example, 1000 is stored as
            // 3 and 232, and the cast makes the 232 a negative byte.
            data[0] = (byte) (highScore / 256);
            data[1] = (byte) highScore;
            data[2] = musicEnabled;
            data[3] = bestRouteEnabled;
            // Only one record is kept: the most recently added one is deleted before the new one
            // is added. Any failure is swallowed and the settings are not saved. The store is
            // closed either way.
            recordStore = RecordStore.openRecordStore("nekodat0", true);
            // Only the newest record is removed before the new one is added, so the store keeps
            // the latest settings as its last record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            recordStore.addRecord(data, 0, 4);
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
