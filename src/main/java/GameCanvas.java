/*
 * Runs the whole game on one canvas. The constructor loads the logos and the offscreen buffer,
 * then starts a thread. The thread reads saved best results from a record store and then loops,
 * calling repaint and serviceRepaints once per frame. paint dispatches on the static screen code
 * to the intro, gameplay, text pages, results, menu, pause, loading or story drawing, so nearly
 * all game logic runs inside paint. Key callbacks only record pendingKey and releasedKey, with -99
 * meaning no key, and the per-frame code reads and clears them. Most state is static and shared
 * with Stage, StageLoader, GameScreens and Level. When running turns false, the best results are
 * saved and the application is destroyed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Only bytes 0 to 20 are filled and read by syncRecordStore (one version byte plus 4 stages of
     * 5 bytes), but the whole 800-byte array is written as the record.
     */
    static byte[] saveBuffer = new byte[50 * 16];

    /**
     * Written as byte 0 of the record; after a load it is forced to 4 whatever the stored byte
     * was.
     */
    static byte saveVersion;

    /**
     * Starts at 99 for each of the 4 stages so that the first finish, with fewer minutes, replaces
     * it in updateStageResult.
     */
    static byte[] bestMinutes = new byte[]{99, 99, 99, 99};

    static byte[] bestSeconds = new byte[4];

    /**
     * Stored in the record as two bytes, high byte first; the sum compared against it in
     * updateStageResult is 14400, which fits in a short.
     */
    static short[] bestScore = new short[4];

    /**
     * Rank bits are OR-ed in per stage and never cleared, so a stage keeps every rank bit it has
     * ever reached.
     */
    static byte[] bestFlags = new byte[4];

    /**
     * Screen code read by paint: 0x23 gameplay, 0x24 intro, 0x26 results, 0x28 menu, 0x33 pause,
     * 0x3c loading, 0x3d story. It starts on the intro.
     */
    static int screen = 0x24;

    /**
     * Set together with screen when leaving a stage or the story (0x28, or 0x35 when the player's
     * code 0x1a animation ends); it is read outside this class.
     */
    static int targetScreen = 0x3e;

    /**
     * Only meaningful on screen 0x23: 0 draws and updates gameplay, 1 draws the dialog text pages
     * while gameplay is frozen.
     */
    static int subState = 0;

    static boolean paused = false;

    static boolean pendingReset = false;

    static int zeroCounter = 0;

    static int spareCounter = 0;

    /**
     * Fixed at 176 by 208 in initResources rather than taken from getWidth and getHeight; it sizes
     * the offscreen image.
     */
    static int canvasWidth = 0;

    static int canvasHeight = 0;

    /**
     * Treated as frames per second: run waits 1000 / frameDelay milliseconds per frame, so 16
     * gives 62 ms.
     */
    static int frameDelay = 16;

    /**
     * Set true at the start of run; when it becomes false the loop exits after the current frame
     * and the game saves and quits.
     */
    static boolean running = false;

    static int frameCount = 0;

    /**
     * Recomputed by updateActorState every frame from the player's animation code; keyPressed
     * drops gameplay keys while it is false.
     */
    static boolean inputEnabled;

    /**
     * Last key pressed, or -99 for none. There is one slot, so a second press before the frame
     * reads it replaces the first.
     */
    static int pendingKey = 0;

    /**
     * Any release sets this; updateActorState checks only that it is not -99, not which key was
     * released.
     */
    static int releasedKey = 0;

    /**
     * Time of the last horizontal press from code 0; a second press within 500 ms picks code 4
     * instead of 2.
     */
    long lastPressTime = 0;

    long startTime = 0;

    /**
     * Progress of loadAssets: 0, 10, 40, 60, 80 and finally 100, which drawIntro waits for.
     */
    int loadStep = 0;

    boolean flagA = false;

    boolean flagB = false;

    boolean flagW = false;

    boolean flagQ = false;

    /**
     * Written by findNearbyTarget for stairs and copied into the player's forward flag when a
     * stair move starts.
     */
    boolean facingLeft = false;
    /**
     * One array of wrapped lines per source string, filled by wrapText and shared by the dialog
     * pages and the floating hint.
     */
    static String[][] textLines;

    /**
     * Index of the first of the four lines shown on the current page; it advances by 4.
     */
    static int lineIndex;

    static int pageIndex;

    /**
     * When true the dialog text is drawn at y 2, otherwise at y 150; it flips at every new page.
     */
    static boolean atBottom = true;

    /**
     * Starts at 5 or -6 and doubles each frame until the text appears: 5, 10, 20, 40 or -6, -12,
     * -24, -48, three doublings either way.
     */
    int slideOffset = 0;

    /**
     * Floating hint shown by showMessage and hidden by drawGame 5000 ms after messageStartTime.
     */
    static boolean messageVisible = false;

    static int messageX;

    static int messageY;

    static long messageStartTime;

    /**
     * Output of findNearbyTarget: the snap position for the object that was found.
     */
    int foundX;

    int foundY;

    /**
     * Aim index clamped to 0..3 while facing right; facing left maps it to 4..6 for a single frame
     * only.
     */
    public int aimDir = 0;

    /**
     * Set by moveActor when the first enemy enters code 12 and cleared by drawGame 5000 ms after
     * stunStartTime.
     */
    public static boolean stunned;

    public static long stunStartTime;
    /**
     * 20 pixels wider and 40 taller than the canvas; drawGame blits it hudOffset pixels higher,
     * and drawTextPages shifts it by slideOffset.
     */
    static Image offscreenImage;

    static Graphics offscreenGraphics;

    static DirectGraphics directGraphics;

    /**
     * loadAssets fills slots 0 to 3, each image paired with its own data file.
     */
    static SpriteSheet[] sprites = new SpriteSheet[5];

    static Actor player;

    /**
     * All five are allocated in loadAssets step 60, before gameplay. Index i also selects
     * Stage.enemySlots[i] and Stage.shots[i].
     */
    static Actor[] enemies = new Actor[5];

    /**
     * Element 0 is toggled between 0 and 1 when the player's code 0x17 animation ends; elements 1
     * and 2 hold the player's world position from Stage.toWorld.
     */
    static int[] playerPos = new int[3];
    public static int hudOffset = 11;
    public static long lastSecondTime = 0;
    public static int minutes = 0;
    public static int seconds = 0;
    public static int coinCount = 0;
    /**
     * Paid off one per frame in drawGame, and each payment also lowers coinCount by one.
     */
    public static int coinsOwed = 0;
    public static int pageCount = 0;
    /**
     * updateStageResult stores their sum (8000 + 1000 + 5400 = 14400) as the stage's best score
     * when it is higher.
     */
    public static int[] bonusValues = new int[]{8000, 1000, 5400};
    public static int[] bonusCounts = new int[]{0, 0, 0,};
    public static int killCount = 0;
    public static int catchCount = 0;
    /**
     * OR-ed into bestFlags at the end of a stage, with 3 first turned into 4.
     */
    public static int rank = 0;

    /**
     * Loaded by loadStrings from /s.bin and indexed by the trigger tables for dialogs and hints.
     */
    public static String[] texts;

    /**
     * Set by the load failures with a leading digit (5 for the record store, 6 for the strings)
     * and the exception text.
     */
    public static String errorMessage = "test";

    public static Story story = new Story();


    /**
     * 1 shows the first logo while loading assets, 2 shows the second logo and 3 switches to the
     * menu; state 1 moves straight to 3 once loading reaches 100.
     */
    static int introState = 1;

    static Image logoImage;

    static Image logo2Image;

    public static int[][][] stateTable = {{new int[0]},
            {{35}, {36}, {37}, {38}, {39}, {40}, {41}, {42}, {0}, {0}, {1}, {2}, {3}, {4}, {11}, {6}, {5}, {7}, {8},
            {9}, {10}}};

    /**
     * initResources runs synchronously before the thread starts, so run and the first paint always
     * see the offscreen buffer and the logos in place.
     */
    public GameCanvas() {
        initResources();

        System.out.println("init finished");
        Display.getDisplay(AppMain.instance).setCurrent(this);

        new Thread(this).start();
    }

    /**
     * A failed logo load is only printed, and construction goes on to build the offscreen image
     * and its DirectGraphics wrapper.
     */
    void initResources() {
        canvasWidth = 176;
        canvasHeight = 208;

        try {
            logoImage = Image.createImage("/logo.png");
            logo2Image = Image.createImage("/logo2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        offscreenImage = Image.createImage(canvasWidth + 20, canvasHeight + 40);
        offscreenGraphics = offscreenImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(offscreenGraphics);

        GameScreens.loadImages();
    }

    /**
     * Platform callback when the canvas becomes visible again; it only repaints and leaves the
     * screen code as it is.
     */
    public final void showNotify() {
        resume();
    }

    /**
     * Platform callback when the canvas is hidden, for example by an incoming call.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Only gameplay is redirected to the pause screen; every other screen is left as it is.
     */
    public final void pause() {
        paused = true;
        if (screen == 0x23) {
            screen = 0x33;
        }
    }

    /**
     * The screen is not switched back, so gameplay paused by hideNotify stays on the pause menu
     * until a key is handled there.
     */
    public final void resume() {
        if (paused) {

            paused = false;
        }
        repaint();
    }

    public static final void clearDisplay() {
        Display.getDisplay(AppMain.instance).setCurrent(null);
    }


    /**
     * Called once per frame through requestRepaint. Each case both updates and draws its screen,
     * so a screen change made here takes effect on the next frame.
     */
    protected void paint(Graphics g) {
        switch (screen) {
            case 0x23:
                //游戏主要界面
                g.setFont(GameScreens.font);
                switch (subState) {
                    case 0:
                        drawGame(g);
                        g.setColor(0x00000000);
                        return;

                    case 1:
                        drawTextPages(g);
                        g.setColor(0x00000000);
                        return;
                }
                g.setColor(0x00000000);
                return;
            case 0x24:
                //游戏开始界面
                drawIntro(g);
                break;

            case 0x26:
                //结算界面
                updateStageResult(g);
                break;
            case 0x28:
                GameScreens.paintMenu(g);
                break;
            case 0x33:
                //暂停界面
                GameScreens.paintPauseMenu(g);
                break;

            case 0x3c:
                // Each paint of the loading screen advances the stage loader by one state before
                // drawing progress.
                StageLoader.advanceState(StageLoader.state);
                GameScreens.paintLoading(g);
                break;

            case 0x3d:
                // story.paint returns true when the story is finished; frameDelay goes back to 16,
                // and the pending key is cleared so the press that ended the story is not passed
                // on.
                if (story.paint(g)) {
                    frameDelay = 16;

                    // A story entered with introStage below 1 leads into stage loading; any other
                    // goes back to the menu.
                    if (story.introStage < 1) {
                        screen = 0x3c;
                    } else {
                        screen = 0x28;
                        targetScreen = 0x28;
                    }
                    pendingKey = -99;
                }
                break;

        }

        g.setColor(0x00000000);
    }

    /**
     * Saved results are loaded before running becomes true, and they are saved again after the
     * loop ends, just before the application is destroyed.
     */
    public final void run() {
        Thread.yield();

        syncRecordStore(false);

        running = true;
        System.out.println("Game Start!");
        lastSecondTime = System.currentTimeMillis();
        while (true) {
            long startTime = System.currentTimeMillis();
            // The play clock is ticked before painting so the HUD drawn this frame shows the
            // updated time.
            tickTimer(startTime);
            requestRepaint();

            // Busy-waits with yields until the frame period has passed since this frame started;
            // the time spent painting counts toward it because serviceRepaints blocks.
            while (System.currentTimeMillis() - startTime < 1000 / frameDelay) {
                Thread.yield();
            }

            if (!running) {
                break;
            }
            frameCount++;
        }

        System.out.println("Game End!");


        syncRecordStore(true);

        AppMain.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint has run, so the game logic inside paint runs exactly once
     * per loop iteration of run.
     */
    final void requestRepaint() {

        repaint();
        serviceRepaints();
    }

    /**
     * Called once per frame; in state 1 each call performs one loadAssets step, so loading takes
     * five frames plus the minimum wait of each step.
     */
    private void drawIntro(Graphics g) {
        if (introState == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, 15, 70, 0);

            loadAssets();

            if (loadStep == 100) {
                introState = 3;

            }
        } else if (introState == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logo2Image, 40, 70, 0);
            introState = 3;
        } else if (introState == 3) {
            screen = 0x28;

            // Clearing both key slots drops any keys pressed during loading so they do not act on
            // the menu.
            pendingKey = -99;
            releasedKey = -99;

            // The logos are dropped once the menu is reached so their memory can be reclaimed.
            logoImage = null;
            logo2Image = null;


        }
    }

    // Record layout: version byte, then 5 bytes per stage (minutes, seconds, score high, score low, flags).
    private final void syncRecordStore(boolean save) {
        int index = 0;
        try {
            if (save) {
                // The score is split high byte first; 14400 (0x3840) is stored as 0x38 and then
                // 0x40.
                saveBuffer[0] = saveVersion;

                for (index = 0; index < 4; index++) {
                    saveBuffer[index * 5 + 1] = bestMinutes[index];
                    saveBuffer[index * 5 + 2] = bestSeconds[index];
                    saveBuffer[index * 5 + 3] = (byte) (bestScore[index] >> 8);
                    saveBuffer[index * 5 + 4] = (byte) bestScore[index];
                    saveBuffer[index * 5 + 5] = bestFlags[index];
                    System.out.println("Saving:" + bestFlags[index]);


                }
                try {


                    RecordStore rs;
                    // Opening with create set to true makes the store if it is missing; the first
                    // save adds record 1 and later saves overwrite it.
                    if ((rs = RecordStore.openRecordStore("GONGFU", true)).getNumRecords() == 0) {
                        rs.addRecord(saveBuffer, 0, saveBuffer.length);
                    } else {
                        rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
                    }
                    rs.closeRecordStore();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                return;
            }
            RecordStore rs;
            try {
                // A new, empty store leaves the defaults in place: 99 minutes, zero seconds, score
                // and flags.
                if ((rs = RecordStore.openRecordStore("GONGFU", true)).getNumRecords() == 0) {
                    saveVersion = 4;
                    rs.closeRecordStore();
                    return;
                }
            } catch (Exception e) {
                // When the store cannot be opened, loading gives up silently and the defaults
                // stay.
                return;
            }
            rs.getRecord(1, saveBuffer, 0);
            rs.closeRecordStore();
            saveVersion = saveBuffer[0];
            // The stored version byte is read and then overwritten, so saveVersion is always 4
            // after a load.
            saveVersion = 4;
            for (index = 0; index < 4; index++) {
                bestMinutes[index] = saveBuffer[index * 5 + 1];
                bestSeconds[index] = saveBuffer[index * 5 + 2];
                // Masking with 255 undoes byte sign extension; bytes 0x38 and 0x40 become (0x38 <<
                // 8) | 0x40 = 14400.
                bestScore[index] = (short) (saveBuffer[index * 5 + 3] & 255);
                bestScore[index] <<= 8;
                bestScore[index] = (short) (bestScore[index] | (saveBuffer[index * 5 + 4] & 255));
                bestFlags[index] = saveBuffer[index * 5 + 5];
                System.out.println("Loading:" + bestFlags[index]);

            }
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
            errorMessage = "5 " + e2.getMessage() + e2.toString();
        }
    }

    /**
     * During gameplay a press is kept only while the player's current action accepts input; on
     * every other screen each press is recorded.
     */
    protected void keyPressed(int keyCode) {
        if (screen == 0x23 && GameCanvas.subState == 0) {
            if (inputEnabled) {
                pendingKey = keyCode;
            }
            return;
        }

        pendingKey = keyCode;
    }

    /**
     * Recorded on every screen; the gameplay code uses it only to end held movements.
     */
    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * Advances the player one animation frame, applies key input when the current action allows
     * it, moves by the frame's offset and then runs collision, coin, trigger and screen-edge
     * checks in that order.
     */
    public void updateActorState(Actor m) {
        // Each animation frame is 4 ints in indexTable[code], with the x and y offsets at
        // positions 2 and 3, so this is the last frame; the chain below picks the follow-up
        // action.
        if (m.step == m.model.indexTable[m.code].length / 4 - 1) {
            if (m.code == 0x1a) {
                screen = 0x28;
                targetScreen = 0x35;
            } else if (m.code == 0x11 || m.code == 0x13 || m.code == 0x18) {
                m.code = 0;
            } else if (m.code == 0x2c) {
                // Code 0x2c returns to code 1 if any of the three ceiling points (modes 3, 4, 5)
                // is blocked; otherwise the player stands up with code 0.
                if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 3) || isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 4) || isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 5)) {
                    m.code = 1;
                } else {
                    m.code = 0;
                }
            } else if (m.code == 0x2b) {
                // The ceiling is tested two tiles plus 2 pixels higher than usual to decide
                // between code 1 and code 0.
                if (isBlocked(m.x, m.y - Stage.tileHeight * 2 - 2 + m.getHeight(), m.getWidth(), m.getHeight(), 3)) {
                    m.code = 1;
                } else {
                    m.code = 0;
                }
            } else if (m.code == 0x22) {
                m.code = 5;
            } else if (m.code == 0x12 || m.code == 0x14) {
                m.code = 1;
            } else if (m.code == 0x17) {
                m.code = 0;
                // Finishing code 0x17 flips playerPos[0] between 0 and 1, then rebuilds the level
                // and stores the new restart point.
                playerPos[0] = playerPos[0] == 0 ? 1 : 0;
                Stage.restartLevel();
                Stage.saveRestartPoint(m);
            } else if (m.code == 0x1f) {
                m.code = 0x20;
            } else if (m.code == 0x16 || m.code == 0x15) {
                // Code 0x15 always falls into 0x0b, while 0x16 depends on speed: positive leads to
                // code 1, zero or negative to 0x1a.
                if (m.code == 0x15) {
                    m.code = 0x0b;
                } else if (m.speed > 0) {
                    m.code = 1;
                } else {
                    m.code = 0x1a;
                }
            } else if (m.code == 0x1c) {
                m.code = 0x0b;
            } else if (m.code == 0x1e) {
                if (m.speed == 0) {
                    m.code = 0x1a;
                } else {
                    m.code = 0x00;
                }
            } else if (m.code == 0x19) {
                m.code = 0;
            } else if (m.code == 0x1f) {
                m.code = 0x20;
            } else if (m.code == 0x21) {
                m.code = 0x0b;
            }
            // Codes 0x1d, 0x0b and 0x1a stay on their last frame instead of restarting;
            // applyPhysics or the stage code must move the player out of them.
            m.step = 0;
            if (m.code == 0x1d || m.code == 0x0b || m.code == 0x1a) {
                m.step = m.model.indexTable[m.code].length / 4 - 1;
            }
        } else {
            // The shot spawns on the second-to-last frame of the shooting codes, half a width plus
            // 1 pixel past the edge the player faces and 7 pixels below the top.
            if ((m.code == 0x13 || m.code == 0x14) && m.step == m.model.indexTable[m.code].length / 4 - 2) {
                if (m.forward) {
                    Stage.playerShot[0] = m.x - m.getWidth() / 2 - 1;
                } else {
                    Stage.playerShot[0] = m.x + m.getWidth() / 2 + 1;
                }
                Stage.playerShot[1] = m.y - (m.getHeight() - 7);
                Stage.playerShot[2] = 1;
            }
            m.step++;
        }
        // Codes below 18 and code 32 accept keys; any other code discards a key pressed mid-action
        // so it cannot fire once the action ends.
        if (m.code < 18 || m.code == 32) {
            inputEnabled = true;
        } else {
            inputEnabled = false;
            pendingKey = -99;
        }
        if (inputEnabled) {
            switch (m.code) {
                case 0:
                    // Keys 54 ('6') and -4 (right arrow) clear forward and keys 52 ('4') and -3
                    // (left arrow) set it. A press 300 ms after the previous one (under 500)
                    // starts code 4, and a slower one starts code 2.
                    if (pendingKey == 54 || pendingKey == -4) {
                        m.forward = false;
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastPressTime > 500) {
                            m.code = 2;
                        } else {
                            m.code = 4;
                        }
                        lastPressTime = currentTime;
                        m.step = 0;
                    } else if (pendingKey == 52 || pendingKey == -3) {
                        m.forward = true;
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastPressTime > 500) {
                            m.code = 2;
                        } else {
                            m.code = 4;
                        }
                        lastPressTime = currentTime;
                        m.step = 0;
                    } else if (pendingKey == 50 || pendingKey == -1) {
                        if (findNearbyTarget(m, 0)) {
                            m.code = 10;
                            m.x = foundX;
                            m.y = foundY;
                        } else if (findNearbyTarget(m, 3)) {
                            m.code = 6;
                            m.x = foundX;
                            m.y = foundY;
                            m.forward = facingLeft;
                        } else if (findNearbyTarget(m, 2)) {
                            m.code = 14;
                            m.x = foundX;
                            m.y = foundY;
                        } else if (findNearbyTarget(m, 1)) {
                            m.code = 23;
                            m.x = foundX;
                            m.y = foundY;
                        } else if (findNearbyTarget(m, -1)) {
                            m.code = 31;
                            m.x = foundX;
                            m.y = foundY;
                        } else {
                            m.code = 29;
                        }
                        m.step = 0;
                    } else if (pendingKey == 56 || pendingKey == -2) {
                        m.code = 1;
                        m.step = 0;
                    } else if (pendingKey == 53 || pendingKey == -5) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && overlaps(m.x, m.y, m.getWidth() + 8, m.getHeight(), enemies[i].x, enemies[i].y, enemies[i].getWidth() + 8, enemies[i].getHeight()) && enemies[i].code != 0x05 && enemies[i].x > 0 && enemies[i].x < Stage.screenWidth && enemies[i].y - m.y < 20 && enemies[i].y - m.y > -20) {
                                m.code = 0x18;
                                if (m.forward) {
                                    enemies[i].x = m.x - 14;
                                } else {
                                    enemies[i].x = m.x + 14;
                                }
                                enemies[i].forward = !m.forward;
                                enemies[i].code = 0x10;
                                enemies[i].step = 0;
                                // Marking the enemy table entry with -1 keeps the caught enemy
                                // from being spawned again.
                                Level.enemyTable[Stage.enemySlots[i][7]][1] = -1;
                                Level.enemyTable[Stage.enemySlots[i][7]][2] = -1;
                                m.step = 0;
                                // The caught enemy is placed 14 pixels in front of the player,
                                // turned to face the player and held in code 0x10.
                                catchCount += 1;
                                if (GameScreens.soundOn) {
                                    Sound2.sounds[2].play(1);
                                }
                                break;
                            }
                        }
                        // With no enemy caught, the key shoots straight ahead, but only while no
                        // player shot is active.
                        if (m.code != 0x18 && Stage.playerShot[2] == 0) {
                            m.code = 0x13;
                            if (m.forward) {
                                Stage.shotDx = -1;
                                Stage.shotDy = 0;
                            } else {
                                Stage.shotDx = 1;
                                Stage.shotDy = 0;
                            }
                            m.step = 0;
                        }
                    } else if (pendingKey == 48 && Stage.playerShot[2] == 0) {
                        m.code = 0x08;
                        aimDir = 2;
                        m.step = 0;
                    }
                    break;

                case 1:
                    // From code 1, left or right starts code 3, turning the player first if
                    // needed.
                    if (pendingKey == 54 || pendingKey == -4) {
                        if (m.forward) {
                            m.forward = false;
                        }
                        m.code = 3;
                        m.step = 0;
                    } else if (pendingKey == 52 || pendingKey == -3) {
                        if (!m.forward) {
                            m.forward = true;
                        }
                        m.code = 3;
                        m.step = 0;
                    } else if ((pendingKey == 50 || pendingKey == -1)
                            && !isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), 3)
                            && !isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), 1)
                            && !isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), 2)) {

                        m.code = 0;
                        m.step = 0;
                    } else if (pendingKey == 56 || pendingKey == -2) {
                        // Down prefers a chain end, then a stair end, then a drop over an edge;
                        // the floor must be free 2, 18 and 34 pixels below on that side, trying
                        // the right side first.
                        if (findNearbyTarget(m, 4)) {
                            m.code = 15;
                            m.x = foundX;
                            m.y = foundY;
                            m.step = 0;
                        } else if (findNearbyTarget(m, 5)) {
                            m.code = 7;
                            m.x = foundX;
                            m.y = foundY;
                            m.forward = !facingLeft;
                            m.step = 0;
                        } else if (!isBlocked(m.x + 5, m.y + 2, m.getWidth(), m.getHeight(), 0) && !isBlocked(m.x + 5, m.y + 18, m.getWidth(), m.getHeight(), 0) && !isBlocked(m.x + 5, m.y + 34, m.getWidth(), m.getHeight(), 0)) {
                            // Snaps to the tile edge: for a tile width of 16 and x 37, (42 / 16) *
                            // 16 - 7 gives 25.
                            m.x = (m.x + 5) / Stage.tileWidth * Stage.tileWidth - 7;
                            m.forward = true;
                            m.code = 0x22;
                            m.step = 0;
                        } else if (!isBlocked(m.x - 5, m.y + 2, m.getWidth(), m.getHeight(), 0) && !isBlocked(m.x - 5, m.y + 18, m.getWidth(), m.getHeight(), 0) && !isBlocked(m.x - 5, m.y + 34, m.getWidth(), m.getHeight(), 0)) {
                            m.x = m.x / Stage.tileWidth * Stage.tileWidth + 7;
                            m.forward = false;
                            m.code = 0x22;
                            m.step = 0;
                        }
                    } else if (pendingKey == 48 && Stage.playerShot[2] == 0) {
                        m.code = 0x09;
                        aimDir = 2;
                        m.step = 0;
                    } else if (pendingKey == 53 || pendingKey == -5) {
                        // A second shot is refused while one is active, and the player stays in
                        // code 1.
                        if (Stage.playerShot[2] != 0) {
                            break;
                        }
                        m.code = 0x14;
                        if (m.forward) {
                            Stage.shotDx = -1;
                            Stage.shotDy = 0;
                        } else {
                            Stage.shotDx = 1;
                            Stage.shotDy = 0;
                        }
                        m.step = 0;
                    }
                    break;
                case 0x05:
                    // From code 5, down lets go with code 0x0b, moving the player half a width
                    // plus 2 pixels toward the side faced; up climbs with 0x2b if the space one
                    // tile plus a pixel above is free.
                    if (pendingKey == 56 || pendingKey == -2) {
                        m.code = 0x0b;
                        if (m.forward) {
                            m.x += m.getWidth() / 2 + 2;
                        } else {
                            m.x -= m.getWidth() / 2 + 2;
                        }
                        m.step = 0;
                    } else if ((pendingKey == 50 || pendingKey == -1)
                            && !isBlocked(m.x, m.y - Stage.tileHeight - 1, m.getWidth(), m.getHeight(), 3)
                            && !isBlocked(m.x, m.y - Stage.tileHeight - 1, m.getWidth(), m.getHeight(), 4)
                            && !isBlocked(m.x, m.y - Stage.tileHeight - 1, m.getWidth(), m.getHeight(), 5)) {
                        m.code = 0x2b;
                        m.step = 0;
                    }
                    break;
                case 0x08:
                case 0x09: {
                    // Without a fire press while no shot is active, the keys steer the aim: 0
                    // cancels back to the matching stance, up lowers aimDir and down raises it.
                    if (pendingKey != 53 && pendingKey != -5 || Stage.playerShot[2] != 0) {
                        if (pendingKey == 48) {
                            if (m.code == 0x08) {
                                m.code = 0x00;
                            } else {
                                m.code = 0x01;
                            }
                        } else if (pendingKey == 50 || pendingKey == -1) {
                            Stage.facingLeft = false;
                            aimDir -= 1;
                        } else if (pendingKey == 56 || pendingKey == -2) {
                            Stage.facingLeft = false;
                            aimDir += 1;
                        }
                    } else {
                        // Firing clears the trail points and launches the shot along the direction
                        // used for the aim line.
                        for (int i = 0; i < Stage.trailPts.length; i++) {
                            Stage.trailPts[i] = 0;
                        }
                        if (m.code == 0x08) {
                            m.code = 0x13;
                        } else {
                            m.code = 0x14;
                        }
                        Stage.shotDx = Stage.trailDx;
                        Stage.shotDy = Stage.trailDy;
                    }
                    if (aimDir < 0) {
                        aimDir = 0;
                    }
                    if (aimDir > 3) {
                        aimDir = 3;
                    }
                    // Facing the other way mirrors the aim direction (4..6).
                    if (m.forward && aimDir > 0) {
                        aimDir = 7 - aimDir;
                    }

                    // Right-side directions as (dx, dy): 0 is (0, 1), 1 is (1, 1), 2 is (1, 0), 3
                    // is (1, -1); 4 to 6 are their mirrors.
                    if (aimDir == 0) {
                        Stage.trailDx = 0;
                        Stage.trailDy = 1;
                    } else if (aimDir == 1) {
                        Stage.trailDx = 1;
                        Stage.trailDy = 1;
                    } else if (aimDir == 2) {
                        Stage.trailDx = 1;
                        Stage.trailDy = 0;
                    } else if (aimDir == 3) {
                        Stage.trailDx = 1;
                        Stage.trailDy = -1;
                    } else if (aimDir == 4) {
                        Stage.trailDx = -1;
                        Stage.trailDy = -1;
                    } else if (aimDir == 5) {
                        Stage.trailDx = -1;
                        Stage.trailDy = 0;
                    } else if (aimDir == 6) {
                        Stage.trailDx = -1;
                        Stage.trailDy = 1;
                    }

                    Stage.shotDx = Stage.trailDx;
                    Stage.shotDy = Stage.trailDy;
                    // All three trail points start at the muzzle, the same spot the shooting
                    // animation uses to spawn the shot.
                    if (m.forward) {
                        int x = m.x - m.getWidth() / 2 - 1;
                        Stage.trailPts[4] = x;
                        Stage.trailPts[2] = x;
                        Stage.trailPts[0] = x;
                    } else {
                        int x = m.x + m.getWidth() / 2 + 1;
                        Stage.trailPts[4] = x;
                        Stage.trailPts[2] = x;
                        Stage.trailPts[0] = x;
                    }
                    int y = m.y - (m.getHeight() - 7);
                    Stage.trailPts[5] = y;
                    Stage.trailPts[3] = y;
                    Stage.trailPts[1] = y;
                    m.step = 0;
                    // Converting back to 0..3 keeps the next up or down press working in the
                    // unmirrored range; 6 becomes 1.
                    if (aimDir > 3) {
                        aimDir = 7 - aimDir;
                    }
                    break;
                }
                case 0x0a:
                    // Any direction key leaves code 0x0a back to standing.
                    if (pendingKey == 56 || pendingKey == -2 || pendingKey == 52 || pendingKey == -3 || pendingKey == 54 || pendingKey == -4) {
                        m.code = 0;
                        m.step = 0;
                    }
                    break;
                case 0x0c:
                    // Code 0x0c is resting on stairs; up and down start codes 6 and 7, taking
                    // their facing from the stair found when the stairs were entered.
                    if (pendingKey == 50 || pendingKey == -1) {
                        m.code = 0x06;
                        m.forward = facingLeft;
                    } else if (pendingKey == 56 || pendingKey == -2) {
                        m.code = 0x07;
                        m.forward = !facingLeft;
                    }
                    break;
                case 0x0d:
                    // Code 0x0d is resting on a chain; up starts 0x0e and down starts 0x0f.
                    if (pendingKey == 50 || pendingKey == -1) {
                        m.code = 0x0e;
                        m.step = 0;
                    } else if (pendingKey == 56 || pendingKey == -2) {
                        m.code = 0x0f;
                        m.step = 0;
                    }
                    break;
                case 0x20:
                    if (pendingKey == 50 || pendingKey == -1) {
                        m.code = 0x21;
                        m.step = 0;
                    }
                    break;
            }
            // The key is consumed once it has been offered to the current action, even if nothing
            // used it.
            pendingKey = -99;
            // Releasing any key ends a held movement: walking (2, 4) or 3 returns to its stance, a
            // stair move to 0x0c and a chain move to 0x0d.
            if (releasedKey != -99) {
                switch (m.code) {
                    case 0x02:
                    case 0x04:
                        m.code = 0x00;
                        m.step = 0;
                        break;
                    case 0x03:
                        m.code = 0x01;
                        m.step = 0;
                        break;
                    case 0x06:
                    case 0x07:
                        m.code = 0x0c;
                        m.step = 0;
                        break;
                    case 0x0e:
                    case 0x0f:
                        m.code = 0x0d;
                        m.step = 0;
                        break;
                }
                releasedKey = -99;
            }
        }
        // The frame's x offset is mirrored by facing and the y offset is applied as stored.
        if (m.forward) {
            m.x += m.model.indexTable[m.code][m.step * 4 + 2];
        } else {
            m.x -= m.model.indexTable[m.code][m.step * 4 + 2];
        }
        m.y += m.model.indexTable[m.code][m.step * 4 + 3];


        int[] pos = Stage.toWorld(m.x, m.y);
        playerPos[1] = pos[0];
        playerPos[2] = pos[1];

        // Physics runs before pickups and triggers so that they use the corrected position, and
        // the edge check comes last because it can rebuild the level and move the player.
        applyPhysics(m);
        collectNearbyItems(m);
        checkStageTriggers(m);
        StageLoader.checkStageClear();
        clampToLevel(m);
    }

    /**
     * Leaving the screen moves the camera 11 tiles across or 12 tiles down or up and wraps the
     * player by the same amount; at most one axis is handled per call.
     */
    public static void clampToLevel(Actor m) {
        if (m.x < 0) {
            Stage.cameraTile[0] -= 11;
            Stage.restartLevel();
            m.x += 11 * Stage.tileWidth;
            Stage.saveRestartPoint(m);
        } else if (m.x > Stage.screenWidth) {
            Stage.cameraTile[0] += 11;
            Stage.restartLevel();
            m.x -= 11 * Stage.tileWidth;
            Stage.saveRestartPoint(m);
        } else if (m.y < 0) {
            Stage.cameraTile[1] -= 12;
            Stage.restartLevel();
            m.y += 12 * Stage.tileWidth;
            Stage.saveRestartPoint(m);
        } else if (m.y > Stage.screenHeight) {
            Stage.cameraTile[1] += 12;
            Stage.restartLevel();
            m.y -= 12 * Stage.tileWidth;
            Stage.saveRestartPoint(m);
        }
    }

    /**
     * sides selects the top and bottom probe points on the side being faced: modes 5 and 7 (left)
     * when forward, otherwise 4 and 6 (right).
     */
    private void applyPhysics(Actor m) {
        int[] sides;
        if (m.forward) {
            sides = new int[]{5, 7};
        } else {
            sides = new int[]{4, 6};
        }
        // For the walking codes: with nothing one pixel under the feet the player starts falling
        // (code 28); if the faced side is blocked, the player is pushed 2 pixels clear of the tile
        // edge and stops.
        if (m.code == 2 || m.code == 4 || m.code == 3) {
            if (!isBlocked(m.x, m.y + 1, m.getWidth(), m.getHeight(), 0)) {
                m.code = 28;
                if (!m.forward) {
                    m.x++;
                }
                m.step = 0;
            } else if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), sides[0]) || isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), sides[1])) {
                if (m.forward) {
                    // Example with a tile width of 16, a width of 10 and x 40: ((40 - 5) / 16 + 1)
                    // * 16 + 5 + 2 gives 55.
                    m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth + m.getWidth() / 2 + 2;
                } else {
                    m.x = ((m.x + m.getWidth() / 2) / Stage.tileWidth) * Stage.tileWidth - m.getWidth() / 2 - 2;
                }

                if (m.code == 2 || m.code == 4) {
                    m.code = 0x00;
                } else {
                    m.code = 0x01;
                }
                m.step = 0;
            }
        }
        // Code 25 drops a whole tile per frame while unsupported, or lands on the bottom pixel row
        // of the next tile row: for a tile height of 16 and y 40, (56 / 16) * 16 - 1 gives 47.
        if (m.code == 25) {
            if (!isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 0)) {
                if (!isBlocked(m.x, m.y + Stage.tileHeight, m.getWidth(), m.getHeight(), 0)) {
                    m.y += Stage.tileHeight;
                } else {
                    m.y = (m.y + Stage.tileHeight) / Stage.tileHeight * Stage.tileHeight - 1;
                }
                pendingKey = -99;
            }
        }
        // Codes 0x1d and 0x0b land when the feet tile is blocked and the tile above is free; a
        // blocked head tile turns the landing into code 1, otherwise into 0x1e.
        if (m.code == 0x1d || m.code == 0x0b) {
            if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 0) && !isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), 0)) {
                if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), 3)) {
                    m.code = 0x01;
                } else {
                    m.code = 0x1e;
                }
                m.y = m.y / Stage.tileHeight * Stage.tileHeight - 1;
                m.step = 0;
            }
        }
        // While in code 0x1e, a blocked lower side pushes the player back out of the wall.
        if (m.code == 0x1e) {
            if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), sides[1])) {
                if (m.forward) {
                    m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth + m.getWidth() / 2 + 2;
                } else {
                    m.x = ((m.x + m.getWidth() / 2) / Stage.tileWidth) * Stage.tileWidth - m.getWidth() / 2 - 2;
                }
            }
        }
        // Code 0x1d hitting a wall: the player grabs the ledge (code 5) only if the row above is
        // free and the neighbouring column on the facing side is clear at this row and two rows
        // down; otherwise the player drops (0x0b).
        if (m.code == 0x1d) {
            if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), sides[0])) {
                if (!isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), sides[0]) && (!isBlocked(m.x + Stage.tileWidth, m.y, m.getWidth(), m.getHeight(), sides[0]) || !m.forward) && (!isBlocked(m.x + Stage.tileWidth, m.y + Stage.tileHeight * 2, m.getWidth(), m.getHeight(), sides[0]) || !m.forward) && (!isBlocked(m.x - Stage.tileWidth, m.y, m.getWidth(), m.getHeight(), sides[0]) || m.forward) && (!isBlocked(m.x - Stage.tileWidth, m.y + Stage.tileHeight * 2, m.getWidth(), m.getHeight(), sides[0]) || m.forward)) {
                    // The ledge grab aligns the top of the box to a tile row and x to the tile
                    // edge, so the hanging position is exact.
                    m.y = (m.y - m.getHeight()) / Stage.tileHeight * Stage.tileHeight;
                    m.code = 0x05;
                    m.y += m.getHeight();
                    if (m.forward) {
                        m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth;
                    } else {
                        m.x = ((m.x + m.getWidth() / 2) / Stage.tileWidth) * Stage.tileWidth;
                    }

                } else {
                    m.code = 0x0b;
                    if (isBlocked(m.x, m.y + Stage.tileHeight, m.getWidth(), m.getHeight(), sides[0]) || isBlocked(m.x, m.y + Stage.tileHeight, m.getWidth(), m.getHeight(), sides[0])) {
                        if (m.forward) {
                            m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth + m.getWidth() / 2 + 2;
                        } else {
                            m.x = (m.x + m.getWidth() / 2) / Stage.tileWidth * Stage.tileWidth - 1 - m.getWidth() / 2 - 2;
                        }
                    }

                }
                m.step = 0;
            } else if (isBlocked(m.x, m.y + Stage.tileHeight, m.getWidth(), m.getHeight(), sides[0])) {

                if ((isBlocked(m.x - Stage.tileWidth, m.y + Stage.tileHeight * 3, m.getWidth(), m.getHeight(), sides[0]) && !m.forward) || (isBlocked(m.x + Stage.tileWidth, m.y + Stage.tileHeight * 3, m.getWidth(), m.getHeight(), sides[0]) && m.forward)) {

                    m.code = 0x0b;
                    if (m.forward) {
                        m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth + m.getWidth() / 2 + 2;
                    } else {
                        m.x = (m.x + m.getWidth() / 2) / Stage.tileWidth * Stage.tileWidth - 1 - m.getWidth() / 2 - 2;
                    }

                } else {
                    m.y = (m.y - m.getHeight() + Stage.tileHeight) / Stage.tileHeight * Stage.tileHeight;
                    m.code = 0x05;
                    m.y += m.getHeight();

                    if (m.forward) {
                        m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth;
                    } else {
                        m.x = (m.x + m.getWidth() / 2) / Stage.tileWidth * Stage.tileWidth;
                    }
                }
                m.step = 0;
            } else if (isBlocked(m.x, m.y, m.getWidth(), m.getHeight(), sides[1])) {

                if (isBlocked(m.x, m.y - Stage.tileHeight, m.getWidth(), m.getHeight(), sides[1])) {
                    m.y -= Stage.tileHeight;

                }
                m.code = 0x2c;
                if (m.forward) {
                    m.x = ((m.x - m.getWidth() / 2) / Stage.tileWidth + 1) * Stage.tileWidth + m.getWidth() / 2;
                } else {
                    m.x = (m.x + m.getWidth() / 2) / Stage.tileWidth * Stage.tileWidth - 1 - m.getWidth() / 2;
                }
                m.y = (m.y / Stage.tileHeight + 1) * Stage.tileHeight;
                m.step = 0;

            }
        }
        // Each stair or chain move ends when the opposite endpoint comes in range (4 chain end, 2
        // chain start, 5 stair end, 3 stair start), snapping there with code 0.
        if (m.code == 0x0e) {
            if (findNearbyTarget(m, 4)) {
                m.x = foundX;
                m.y = foundY;
                m.code = 0x00;
                m.step = 0;
            }
        }
        if (m.code == 0x0f) {
            if (findNearbyTarget(m, 2)) {
                m.x = foundX;
                m.y = foundY;
                m.code = 0x00;
                m.step = 0;
            }
        }
        if (m.code == 0x06) {
            if (findNearbyTarget(m, 5)) {
                m.x = foundX;
                m.y = foundY;
                m.code = 0x00;
                m.step = 0;
            }
        }
        if (m.code == 0x07) {
            if (findNearbyTarget(m, 3)) {
                m.x = foundX;
                m.y = foundY;
                m.code = 0x00;
                m.step = 0;
            }
        }
        // At the leftmost camera position the player keeps a 5-pixel margin from the map edge, and
        // at the rightmost one (the last 11 columns) from the right edge.
        if (m.x - m.getWidth() / 2 < 5 && Stage.cameraTile[0] == 0) {
            m.x = m.getWidth() / 2 + 5;
        }
        if (m.x + m.getWidth() / 2 > Stage.screenWidth - 5 && Stage.cameraTile[0] == Level.tileLayers[0][0].length - 11) {
            m.x = Stage.screenWidth - 5 - m.getWidth() / 2;
        }
    }

    /**
     * n is the enemy's slot, used for its shot row and for its enemySlots row, whose element 7
     * indexes Level.enemyTable.
     */
    public void updateEnemy(Actor m, int n) {
        if (m.step == m.model.indexTable[m.code].length / 4 - 1) {
            // At the last frame of an animation: the shooting codes 2, 3 and 6 end in code 12;
            // codes 4 and 9 kill the enemy when speed is 0 and otherwise return it to code 12.
            if (m.code == 0x02 || m.code == 0x06 || m.code == 0x03) {
                m.code = 12;
            } else if (m.code == 4 || m.code == 9) {
                if (m.speed == 0) {
                    m.code = 0x05;
                    // A killed enemy stays in code 5, may drop a coin, and its table entry is set
                    // to -1 so it is not spawned again.
                    placeItem(m, n);
                    Level.enemyTable[Stage.enemySlots[n][7]][1] = -1;
                    Level.enemyTable[Stage.enemySlots[n][7]][2] = -1;
                    killCount += 1;
                } else {
                    m.code = 12;
                    // A survivor is set to the opposite of the player's forward flag.
                    m.forward = !player.forward;
                }
            } else if (m.code == 0x11) {
                // The end of code 0x11 leads to 0x0b if the player is in sight, otherwise back to
                // 0; 0x0b and 0x0d end in 0x0c, and 0x0f ends in 0 with the enemy turned around.
                if (hasLineOfSight(m, player)) {
                    m.code = 0x0b;
                } else {
                    m.code = 0x00;
                }
            } else if (m.code == 0x0b || m.code == 0x0d) {
                m.code = 0x0c;
            } else if (m.code == 0x0f) {
                m.code = 0x00;
                m.forward = !m.forward;
            }
            m.step = 0;
            // Codes 5 and 0x10 hold on their last frame.
            if (m.code == 0x05 || m.code == 0x10) {
                m.step = m.model.indexTable[m.code].length / 4 - 1;
            }
        } else {
            // Enemy shots leave on the fourth-to-last frame; shots[n][2] is 1 for a left-moving
            // and 2 for a right-moving shot, and code 2 fires 7 pixels below the top while code 3
            // fires 20 pixels below it.
            if ((m.code == 0x02 || m.code == 0x03) && m.step == m.model.indexTable[m.code].length / 4 - 4) {
                if (m.forward) {
                    Stage.shots[n][0] = m.x - m.getWidth() / 2 - 1;
                    Stage.shots[n][2] = 1;
                } else {
                    Stage.shots[n][0] = m.x + m.getWidth() / 2 + 1;
                    Stage.shots[n][2] = 2;
                }
                if (m.code == 0x02) {
                    Stage.shots[n][1] = m.y - (m.getHeight() - 7);
                } else {
                    Stage.shots[n][1] = m.y - (m.getHeight() - 20);
                }
            }
            m.step++;
        }


        // Only an enemy not already busy looks around: it reacts to any other enemy it sees in
        // code 6 (0x0d) or in code 5 (0x0c), and the last such enemy in the array decides.
        if (m.code != 0x06 && m.code != 0x11 && m.code != 0x0b && m.code != 0x0d && m.code != 0x05 && m.code != 0x02 && m.code != 0x03 && m.code != 0x10 && m.code != 0x0e && m.code != 4 && m.code != 9) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && (enemies[i].x != m.x || enemies[i].y != m.y)) {
                    if (hasLineOfSight(m, enemies[i])) {
                        if (enemies[i].code == 0x06) {
                            m.code = 0x0d;
                            m.step = 0;
                        } else if (enemies[i].code == 0x05) {
                            m.code = 0x0c;
                            m.step = 0;
                        }
                    }
                }
            }

            // Seeing the player: an enemy in 0x0c shoots if its shot slot is free, and any other
            // enemy becomes 0x11; an enemy in 0x0d ignores the player.
            if (hasLineOfSight(m, player) && m.code != 0x0d) {
                if (m.code == 0x0c) {
                    stunStartTime = System.currentTimeMillis();

                    if (Stage.shots[n][2] <= 0) {
                        // The high shot (code 2) is used when the player's feet are from 10 pixels
                        // above to 3 below the enemy's and the player is not in codes 1, 3, 9 or
                        // 22, or the player is at least 15 pixels higher, or the enemy is kind 2.
                        if (player.y <= m.y + 3 && player.y > m.y - 10 && player.code != 1 && player.code != 3 && player.code != 9 && player.code != 22 || player.y <= m.y - 15 || m.kind == 2) {
                            m.code = 2;
                        } else {
                            m.code = 3;
                        }
                    } else {
                        m.code = 12;
                    }
                } else {
                    m.code = 17;
                }
                m.step = 0;
            }

        }
        // An enemy that leaves the screen horizontally is put into code 5 and its table entry is
        // cleared, so it does not come back.
        if (m.x > Stage.screenWidth + 10 || m.x < 0) {
            m.code = 5;
            m.step = 0;
            Level.enemyTable[Stage.enemySlots[n][7]][1] = -1;
            Level.enemyTable[Stage.enemySlots[n][7]][2] = -1;
        }
    }

    /**
     * Returns true when the tile under the chosen point is at most Level.total; the row is clamped
     * to 0..12 and the column to 0..10 so edge points stay inside the map.
     */
    static boolean isBlocked(int x, int y, int w, int h, int mode) {
        int[] pos = tileIndexFor(x, y, w, h, mode);

        // Clamping keeps points that lie off the map on the nearest edge tile instead of indexing
        // outside the array.
        if (pos[1] < 0) {
            pos[1] = 0;
        }
        if (pos[1] > 10) {
            pos[1] = 10;
        }

        if (pos[0] < 0) {
            pos[0] = 0;
        }
        if (pos[0] > 12) {
            pos[0] = 12;
        }

        // Tile values above Level.total are passable and all others block.
        if (Stage.tileMap[pos[0]][pos[1]] > Level.total) {
            return false;
        }
        return true;
    }

    // Returns {row, column} of the tile under the point of the box selected by mode.
    public static int[] tileIndexFor(int x, int y, int w, int h, int mode) {
        int[] pos = new int[]{0, 0, 0, 0};
        // The box has its bottom at y and its centre at x. Modes 0 and 3 probe the centre at the
        // bottom and top, 1 and 2 the right and left middle, 4 and 5 the top right and left, 6 and
        // 7 the bottom right and left; any other mode returns {0, 0}.
        switch (mode) {
            case 0:
                // Division truncates toward zero, so coordinates from -tileHeight + 1 up to 0
                // still land in row 0.
                pos[0] = y / Stage.tileHeight;
                pos[1] = x / Stage.tileWidth;
                break;

            case 1:
                pos[0] = (y - h / 2) / Stage.tileHeight;
                pos[1] = (x + w / 2) / Stage.tileWidth;
                break;

            case 2:
                pos[0] = (y - h / 2) / Stage.tileHeight;
                pos[1] = (x - w / 2) / Stage.tileWidth;
                break;

            case 3:

                pos[0] = (y - h) / Stage.tileHeight;
                pos[1] = x / Stage.tileWidth;
                break;

            case 4:
                pos[0] = (y - h) / Stage.tileHeight;
                pos[1] = (x + w / 2) / Stage.tileWidth;
                break;

            case 5:
                pos[0] = (y - h) / Stage.tileHeight;
                pos[1] = (x - w / 2) / Stage.tileWidth;
                break;

            case 6:
                pos[0] = y / Stage.tileHeight;
                pos[1] = (x + w / 2) / Stage.tileWidth;
                break;

            case 7:
                pos[0] = y / Stage.tileHeight;
                pos[1] = (x - w / 2) / Stage.tileWidth;
                break;
        }
        return pos;
    }

    /**
     * Looks for an object of kind n near the actor and stores the snap position in foundX and
     * foundY; kinds 4 and 5 match the second endpoint of chains and stairs instead of the first.
     */
    public boolean findNearbyTarget(Actor m, int n) {
        int[][] objList = null;
        int facing = 0;
        int tolerance = 2;
        // Kind -1 is boxes, 0 hiding places, 1 doors, 2 and 4 chains, 3 and 5 stairs; any other
        // kind finds nothing. The reach is 12 pixels across, and vertically 2 pixels, or 10 for
        // chains.
        switch (n) {
            case -1:
                objList = Stage.boxes;
                break;

            case 0:
                objList = Stage.hidingPlaces;

                break;

            case 1:
                objList = Stage.doors;

                break;

            case 2:
                objList = Stage.chains;

                tolerance = 10;
                break;

            case 3:
                objList = Stage.stairs;

                break;

            case 4:
                objList = Stage.chains;
                tolerance = 10;
                facing = 1;
                break;

            case 5:
                objList = Stage.stairs;
                facing = 1;
                break;
        }
        if (objList != null) {
            for (int j = 0; j < objList.length; j++) {
                // Entries are checked in list order and the first in range wins; the snap y is one
                // pixel above the object's y.
                if (isNear(m.x, m.y, objList[j][0], objList[j][1], 12, tolerance) && facing == 0) {
                    foundX = objList[j][0];
                    foundY = objList[j][1] - 1;
                    // Stairs snap 8 pixels to one side, chosen by which endpoint lies further
                    // right, and set facingLeft for the grab.
                    if (n == 3 || n == 5) {
                        if (objList[j][0] > objList[j][2]) {
                            foundX -= 8;
                            facingLeft = true;
                        } else {
                            facingLeft = false;
                            foundX += 8;
                        }
                    }
                    return true;
                } else if (objList[j].length > 2 && isNear(m.x, m.y, objList[j][2], objList[j][3], 12, tolerance) && facing != 0) {
                    foundX = objList[j][2];
                    foundY = objList[j][3] - 1;

                    // At the second endpoint the 8-pixel shift goes the other way, while
                    // facingLeft still follows the same comparison of the two x values.
                    if (n == 3 || n == 5) {
                        if (objList[j][0] > objList[j][2]) {
                            foundX += 8;

                            facingLeft = true;
                        } else {
                            facingLeft = false;

                            foundX -= 8;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Boxes are given by centre x and bottom y. Example: two widths of 18 at x 100 and x 115 are
     * 15 apart, which is under 18, so they overlap if the heights also do.
     */
    public static boolean overlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        if (Math.abs(x0 - x1) < (w0 + w1) / 2 && Math.abs(y0 - h0 / 2 - (y1 - h1 / 2)) < (h0 + h1) / 2) {
            return true;
        }
        return false;
    }

    /**
     * The clock runs only during live gameplay, not on text pages. Resetting lastSecondTime to the
     * frame time drops the milliseconds past 1000, and 60 seconds roll over into a minute.
     */
    private static void tickTimer(long n) {
        if (screen == 0x23 && subState == 0 && (n) - lastSecondTime > 1000) {
            seconds += 1;
            lastSecondTime = n;
            if (seconds % 0x3C == 0) {
                seconds = 0;
                minutes += 1;
            }
        }
    }

    /**
     * n is the slot's movement mode; x and y are the mode-4 patrol centre and range. Enemies busy
     * shooting, fleeing, reacting, stunned, dead, caught or in codes 4 and 9 skip the mode logic.
     */
    private void moveActor(Actor m, int n, int x, int y) {
        // The first enemy to enter code 12 starts the shared stun timer that drawGame checks.
        if (m.code == 12 && !stunned) {
            stunned = true;
            stunStartTime = System.currentTimeMillis();
        }
        if (m.code != 0x03 && m.code != 0x02 && m.code != 0x11 && m.code != 0x0d && m.code != 0x0b && m.code != 12 && m.code != 0x06 && m.code != 0x05 && m.code != 0x10 && m.code != 9 && m.code != 4) {
            switch (n) {
                case 0:
                    m.code = 0x00;
                    m.step = 0;
                    break;

                case 1:
                    m.code = 0x01;
                    m.step = 0;
                    break;

                // Mode 2 stands and, after more than 28 frames of standing, plays 0x0f, which
                // turns the enemy around when it ends.
                case 2:
                    if (m.code != 0x00 && m.code != 0x0f) {
                        m.code = 0x00;
                        m.step = 0;
                    } else if (m.code == 0x00 && m.step > 28) {
                        m.code = 0x0f;
                        m.step = 0;
                    }
                    break;

                case 3:
                    if (m.code != 0x0e) {
                        m.code = 0x0e;
                        m.step = 0;
                    }
                    break;

                // Mode 4 stands for more than 10 frames, then walks with code 8. Example: x 100
                // and y 30 turn a right-moving enemy once it passes 130.
                case 4:
                    if (m.code == 0x00 || m.code == 0x0f || m.code == 8) {
                        if (m.code == 0x00 && m.step > 10) {
                            m.code = 8;
                            m.step = 0;
                        } else if (m.code == 8) {
                            if (m.x - x > y && !m.forward || m.x - x < -y && m.forward) {
                                m.code = 0x0f;
                                m.step = 0;
                            }
                        }
                    } else {
                        m.code = 8;
                        m.step = 0;
                    }
                    break;
            }
            // While the stun is active, every enemy handled by the mode logic is forced into code
            // 12.
            if (stunned) {
                m.code = 12;
                m.step = 0;
            }
        }
        // An enemy in code 12 keeps turning toward the player while both are within 30 pixels
        // vertically.
        if (m.code == 12) {
            if (m.y - player.y > -30 && m.y - player.y < 30) {
                if (m.x < player.x) {
                    m.forward = false;
                } else {
                    m.forward = true;
                }
            }
        }
        if (m.forward) {
            m.x += m.model.indexTable[m.code][m.step * 4 + 2];
        } else {
            m.x -= m.model.indexTable[m.code][m.step * 4 + 2];
        }
        m.y += m.model.indexTable[m.code][m.step * 4 + 3];
    }

    /**
     * On-screen enemies that are not already alerted, shooting, reacting, stunned, dead or caught
     * turn toward the point and enter code 0x11; the point must also be on screen.
     */
    public static void alertEnemies(int x, int y) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].x > 0 && enemies[i].x < Stage.screenWidth && x > 0 && x < Stage.screenWidth && y > 0 && y < Stage.screenHeight && enemies[i].code != 6 && enemies[i].code != 0x11 && enemies[i].code != 0x0b && enemies[i].code != 0x0d && enemies[i].code != 0x05 && enemies[i].code != 0x02 && enemies[i].code != 0x03 && enemies[i].code != 0x10 && enemies[i].code != 0x0c) {
                if (x < enemies[i].x) {
                    enemies[i].forward = true;
                } else {
                    enemies[i].forward = false;
                }
                enemies[i].code = 0x11;
                enemies[i].step = 0;
            }
        }
    }

    /**
     * True when m faces other, their vertical spans overlap and no wall column lies between them,
     * scanning one tile per step.
     */
    private static boolean hasLineOfSight(Actor m, Actor other) {
        int selfX = m.x;
        int selfY = m.y;
        int selfH = m.getHeight();
        int otherX = other.x;
        int otherY = other.y;
        int otherH = other.getHeight();
        // A target in code 5 is tested with a smaller box moved 4 pixels toward the side it faces.
        if (other.code == 0x05) {
            otherY -= 2;
            otherH -= 4;
            if (other.forward) {
                otherX += 4;
            } else {
                otherX -= 4;
            }
        }
        if (other.x < 0 || other.x > Stage.screenWidth) {
            return false;
        }
        // Targets in codes 10 and 32 cannot be seen.
        if (other.code == 10 || other.code == 32) {
            return false;
        }
        // forward looks toward smaller x, so a target on the other side is out of sight.
        if (m.forward && selfX < otherX || !m.forward && selfX > otherX) {
            return false;
        } else if (Math.abs(selfY - selfH / 2 - (otherY - otherH / 2)) > (selfH + otherH) / 2) {
            return false;
        } else {
            int p0;
            int p1;
            if (selfX < otherX) {
                p0 = selfX;
                p1 = otherX;
            } else {
                p0 = otherX;
                p1 = selfX;
            }
            int pY;
            if (otherY > selfY) {
                pY = selfY;
            } else {
                pY = otherY;
            }
            // scanHeight runs from the lower of the two bottoms up to the higher of the two tops,
            // so the probes cover both actors' height.
            int scanHeight;
            if (otherY - otherH > selfY - selfH) {
                scanHeight = pY - (otherY - otherH);
            } else {
                scanHeight = pY - (selfY - selfH);
            }
            // A column blocks sight only when its middle, top and bottom probes on the left side
            // are all blocked.
            for (int x = p0; x < p1; x += Stage.tileWidth) {
                if (isBlocked(x, pY, 1, scanHeight, 2) && isBlocked(x, pY, 1, scanHeight, 5) && isBlocked(x, pY, 1, scanHeight, 7)) {
                    return false;
                }
            }
            return true;
        }
    }

    public void placeItem(Actor m, int n) {
        int i;
        // Only slots whose coin table entry holds 65535 drop a coin; the slot is then cleared so
        // it drops once.
        if (Stage.enemySlots[n][6] >= 0 && Level.coinTable[Stage.enemySlots[n][6]][1] == 65535) {
            for (i = 0; i < Stage.coins.length; i++) {
                // A coin slot holding (0, 0) is free. The coin table then records the drop's world
                // position and the current playerPos[0] value, so the coin stays there if the
                // level is rebuilt.
                if (Stage.coins[i][0] == 0 && Stage.coins[i][1] == 0) {
                    Stage.coins[i][0] = m.x;
                    Stage.coins[i][1] = m.y;
                    Stage.coins[i][2] = Stage.enemySlots[n][6];
                    int[] pos = Stage.toWorld(m.x, m.y);
                    Level.coinTable[Stage.coins[i][2]][1] = pos[0];
                    Level.coinTable[Stage.coins[i][2]][2] = pos[1];
                    Level.coinTable[Stage.coins[i][2]][0] = playerPos[0];
                    break;
                }
            }
            // The link is cleared even when no free coin slot was found, so that drop is lost.
            Stage.enemySlots[n][6] = -1;
        }
    }

    /**
     * Items within 8 pixels across and 6 vertically are taken; zeroing the table entry as well
     * stops a rebuilt level from restoring them.
     */
    public void collectNearbyItems(Actor m) {
        for (int i = 0; i < Stage.coins.length; i++) {
            if (isNear(m.x, m.y, Stage.coins[i][0], Stage.coins[i][1], 8, 6)) {
                Stage.coins[i][0] = 0;
                Stage.coins[i][1] = 0;
                Level.coinTable[Stage.coins[i][2]][1] = 0;
                Level.coinTable[Stage.coins[i][2]][2] = 0;
                coinCount += 1;
            }
        }
        // Only page slot 0 is checked, so at most one page can be collected at a time.
        if (isNear(m.x, m.y, Stage.pages[0][0], Stage.pages[0][1], 8, 6)) {
            Stage.pages[0][0] = 0;
            Stage.pages[0][1] = 0;
            Level.pageTable[Stage.pages[0][2]][1] = 0;
            Level.pageTable[Stage.pages[0][2]][2] = 0;
            pageCount += 1;
        }
    }

    /**
     * Each string grows one character at a time while the small system font still fits maxWidth;
     * the overflowing character starts the next line. A string yields at most 20 lines, and an
     * empty string yields none.
     */
    public static void wrapText(String[] source, int first, int count, int maxWidth) {
        textLines = new String[count][];
        for (int j = 0; j < count; j++) {
            int start = 0;
            int lineCount = 0;
            int length = 0;
            String[] lines = null;
            lines = new String[20];
            StringBuffer line = new StringBuffer();
            while (start + length < source[first + j].length()) {
                if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).substringWidth(source[first + j], start, length + 1) <= maxWidth) {
                    line.append(source[first + j].charAt(start + length));
                    length++;
                } else {
                    lines[lineCount++] = line.toString();
                    line.delete(0, line.length());
                    start += length;
                    length = 0;
                }
            }
            // The characters left after the loop become the last line.
            if (length != 0) {
                lines[lineCount++] = source[first + j].substring(start);
            }
            textLines[j] = new String[lineCount];
            for (int k = 0; k < lineCount; k++) {
                textLines[j][k] = lines[k];
            }
        }
    }

    /**
     * A trigger fires when its point, taken 10 pixels above its stored y, is within 15 pixels
     * across and 30 vertically; only the first one found in a frame fires.
     */
    public void checkStageTriggers(Actor m) {
        for (int i = 0; i < Stage.triggers.length; i++) {
            if (isNear(m.x, m.y, Stage.triggers[i][0], Stage.triggers[i][1] - 10, 15, 30)) {
                // A type above 1 only shows a floating hint; types 0 and 1 open dialog pages with
                // the player snapped onto the trigger and walking or falling stopped.
                if (Stage.triggers[i][4] > 1) {
                    showMessage(Stage.triggers[i][0], Stage.triggers[i][1], texts, Stage.triggers[i][2], Stage.triggers[i][3]);
                } else {
                    if (m.code == 0x1d || m.code == 0x0b || m.code == 4 || m.code == 2) {
                        m.code = 0x00;
                    }
                    if (m.code == 3) {
                        m.code = 1;
                    }
                    m.step = 0;

                    m.x = Stage.triggers[i][0];
                    m.y = Stage.triggers[i][1] - 1;
                    pageIndex = 0;
                    lineIndex = 0;
                    // Type 0 starts the text at the top of the screen and type 1 at the bottom.
                    if (Stage.triggers[i][4] == 0) {
                        atBottom = true;
                    } else {
                        atBottom = false;
                    }
                    subState = 1;
                    // Players in the top part of the screen (y below 110) slide the picture down,
                    // and others slide it up.
                    if (m.y < 110) {
                        slideOffset = 5;
                    } else {
                        slideOffset = -6;
                    }
                    wrapText(texts, Stage.triggers[i][2], Stage.triggers[i][3], 168);
                }
                // Clearing the slot and its trigger table entry keeps the trigger from firing twice.
                Stage.triggers[i][0] = -1;
                Stage.triggers[i][1] = -1;
                // The bound check lets trigger indexes past the table be cleared locally without
                // touching Level.triggerTable.
                if (Stage.triggers[i][5] < Level.triggerTable.length) {
                    Level.triggerTable[Stage.triggers[i][5]][1] = -1;
                    Level.triggerTable[Stage.triggers[i][5]][2] = -1;
                }
                break;
            }
        }
    }

    /**
     * The range is strict on every side. Example: m 8 accepts x2 from x1 - 7 to x1 + 7.
     */
    public static boolean isNear(int x1, int y1, int x2, int y2, int m, int n) {
        if (x2 < x1 + m && x2 > x1 - m && y2 < y1 + n && y2 > y1 - n) {
            return true;
        }
        return false;
    }

    /**
     * The 72-pixel width keeps hints narrow; drawGame draws only the first wrapped string, and the
     * next dialog overwrites the same textLines.
     */
    public static void showMessage(int x, int y, String[] source, int first, int count) {
        messageVisible = true;
        messageStartTime = System.currentTimeMillis();
        messageX = x;
        messageY = y;

        wrapText(source, first, count, 72);
    }

    /**
     * /s.bin holds an unsigned 16-bit count followed by that many modified-UTF-8 strings; the
     * leading slash makes the resource path absolute.
     */
    public static void loadStrings() {
        try {
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream("/s.bin"));

            texts = new String[dis.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }

            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errorMessage = "6 " + ioe.getMessage() + ioe.toString();
        }
    }

    /**
     * Clears the per-stage counters; coinsOwed and the best results are left untouched.
     */
    public static void resetStats() {
        lastSecondTime = 0;
        minutes = 0;
        seconds = 0;
        coinCount = 0;
        pageCount = 0;
        killCount = 0;
        catchCount = 0;
        rank = 0;
    }

    /**
     * Each call performs one loading step and then busy-waits so the step lasts at least its
     * minimum time (200, 600, 400, 400 and 400 ms), letting the logo stay visible.
     */
    public void loadAssets() {
        switch (loadStep) {
            case 0:
                long st = System.currentTimeMillis();
                loadStrings();
                loadStep += 10;
                while (System.currentTimeMillis() - st < 200) {
                    Thread.yield();
                }
                return;

            case 10:
                long st2 = System.currentTimeMillis();
                // Each sheet pairs an image with its own data file; slots 1 and 2 share the enemy
                // image with different data.
                sprites[0] = new SpriteSheet("/player.png");
                sprites[0].loadData(getClass().getResourceAsStream("/a.bin"));
                sprites[1] = new SpriteSheet("/enemies.png");
                sprites[1].loadData(getClass().getResourceAsStream("/b.bin"));
                sprites[2] = new SpriteSheet("/enemies.png");
                sprites[2].loadData(getClass().getResourceAsStream("/c.bin"));
                sprites[3] = new SpriteSheet("/boss.png");
                sprites[3].loadData(getClass().getResourceAsStream("/d.bin"));
                loadStep += 30;
                while (System.currentTimeMillis() - st2 < 600) {
                    Thread.yield();
                }
                return;

            case 40:
                long st4 = System.currentTimeMillis();
                Sound2.loadSounds(new DataInputStream(getClass().getResourceAsStream("/sound.bin")));
                for (int i = 0; i < 3; i++) {
                    Sound2.loadMidi(this.getClass().getResourceAsStream("/" + i + ".mid"), i);
                }
                loadStep += 20;
                while (System.currentTimeMillis() - st4 < 400) {
                    Thread.yield();
                }
                return;
            case 60:
                long st5 = System.currentTimeMillis();
                player = new Actor();
                player.init(0x0f, 200, 0, 0, 0, false, false);
                // Every enemy slot gets an Actor here, so the gameplay loops can use enemies[i]
                // without a null check.
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = new Actor();
                    enemies[i].init(0, 0, 0, 0, 0, false, false);
                }
                loadStep += 20;
                while (System.currentTimeMillis() - st5 < 400) {
                    Thread.yield();
                }
                return;
            case 80:
                long st3 = System.currentTimeMillis();
                Stage.loadImages();
                // The last step brings loadStep to 100, which drawIntro waits for before leaving
                // the intro.
                loadStep += 20;
                while (System.currentTimeMillis() - st3 < 400) {
                    Thread.yield();
                }
        }
    }

    public void drawGame(Graphics g) {

        // The right soft key (-7) pauses from gameplay.
        if (pendingKey == -7) {
            GameScreens.musicStarted = true;
            screen = 0x33;
            pendingKey = -99;
            paused = true;
        }
        Stage.drawBackBuffer(offscreenGraphics);

        Stage.drawEntities(offscreenGraphics);
        Stage.drawPage(offscreenGraphics);
        Stage.drawCoins(offscreenGraphics);
        Stage.updateDrops(player);
        Stage.updateTraps(player);
        // In codes 10, 0x20 and 0x17 the player is updated and drawn before the enemies, so the
        // enemies appear over the player; otherwise the player is drawn last, on top.
        if (player.code == 10 || player.code == 0x20 || player.code == 0x17) {
            updateActorState(player);

            player.render();

            for (int i = 0; i < enemies.length; i++) {
                // Only enemies with positive x and y and x inside the screen width are moved,
                // updated and drawn.
                if ((enemies[i].x > 0 && enemies[i].y > 0 && enemies[i].x < Stage.screenWidth)) {
                    moveActor(enemies[i], Stage.enemySlots[i][5], Stage.enemySlots[i][0], Stage.enemySlots[i][2]);

                    updateEnemy(enemies[i], i);

                    enemies[i].render();
                }
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if ((enemies[i].x > 0 && enemies[i].y > 0 && enemies[i].x < Stage.screenWidth)) {
                    moveActor(enemies[i], Stage.enemySlots[i][5], Stage.enemySlots[i][0], Stage.enemySlots[i][2]);

                    updateEnemy(enemies[i], i);

                    enemies[i].render();
                }
            }

            updateActorState(player);

            player.render();
        }
        Stage.updateAimLine(player);
        Stage.updatePlayerShot();
        Stage.updateShots(player);
        // Anchor 20 is TOP | LEFT, and the negative offset hides the buffer's top hudOffset rows
        // under the HUD.
        g.drawImage(offscreenImage, 0, -hudOffset, 20);
        GameScreens.paintHud(g);

        // When the stun runs out, every enemy still in code 12 returns to standing.
        if (stunned && System.currentTimeMillis() - stunStartTime > 5000) {
            stunned = false;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].code == 12) {
                    enemies[i].code = 0;
                    enemies[i].step = 0;
                }
            }
        }
        // The hint is drawn 31 pixels left of and 80 pixels above its trigger point, with 12
        // pixels per line.
        if (messageVisible && GameScreens.hintsOn) {
            g.setColor(0, 255, 255);
            g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);
            for (int j = 0; j < textLines[0].length; j++) {
                g.drawString(textLines[0][j], messageX - 31, messageY - 80 + j * 12, 20);
            }
            if (System.currentTimeMillis() - messageStartTime > 5000) {
                messageVisible = false;
            }
        }
        // The coins a continue spent are taken off one a frame.
        if (coinsOwed > 0) {
            coinsOwed -= 1;
            coinCount -= 1;
        }
        // The clip is reset to the full screen so the message clip does not leak into later
        // drawing.
        g.setClip(0, 0, Stage.screenWidth, Stage.screenHeight);
        g.setColor(0x0ff00000);
    }

    /**
     * Gameplay stays frozen while this runs; the last gameplay image is slid away, and black bars
     * 5 times the offset wide grow over the top and bottom 62-pixel bands.
     */
    public void drawTextPages(Graphics g) {
        g.drawImage(offscreenImage, 0, slideOffset, 20);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Math.abs(slideOffset * 5), 62);
        g.fillRect(0, 146, Math.abs(slideOffset * 5), 62);
        Stage.drawRegion(g, GameScreens.uiImage, 2, Stage.screenHeight - 7, 180, 245, 4, 6);
        Stage.drawRegion(g, GameScreens.uiImage, Stage.screenWidth - 7, Stage.screenHeight - 7, 185, 245, 5, 6);
        // Text appears only once the slide has passed 39 pixels down or 47 up, and each page shows
        // up to four lines.
        if (slideOffset > 39 || slideOffset < -47) {
            g.setColor(255, 255, 255);
            int tY = 2;
            if (!atBottom) {
                tY = 150;
            }
            g.drawString(textLines[pageIndex][lineIndex], 5, tY, 20);
            if (lineIndex + 1 < textLines[pageIndex].length) {
                g.drawString(textLines[pageIndex][lineIndex + 1], 5, tY + 13, 20);
            }
            if (lineIndex + 2 < textLines[pageIndex].length) {
                g.drawString(textLines[pageIndex][lineIndex + 2], 5, tY + 26, 20);
            }
            if (lineIndex + 3 < textLines[pageIndex].length) {
                g.drawString(textLines[pageIndex][lineIndex + 3], 5, tY + 39, 20);
            }
            // The select key, left soft key or '5' moves on by four lines, and each new page flips
            // the text between top and bottom; the right soft key closes the dialog at once.
            switch (pendingKey) {
                case -5:
                case -6:
                case 53:
                    lineIndex += 4;
                    if (lineIndex >= textLines[pageIndex].length) {
                        lineIndex = 0;
                        pageIndex++;
                        atBottom = !atBottom;
                    }
                    if (pageIndex >= textLines.length) {
                        subState = 0;
                        messageVisible = false;
                        pendingKey = -99;
                    }
                    break;
                case -7:
                    subState = 0;
                    messageVisible = false;
                    pendingKey = -99;
                    break;
            }
            // The key is consumed whether or not it was used, so one press turns one page.
            pendingKey = -99;
        } else {
            // Doubling moves the picture 5, 10, 20 and then 40 pixels, so the slide finishes in
            // three frames.
            slideOffset += slideOffset;
        }
    }

    /**
     * stageTarget - 1 indexes the four best-result slots, so these lines require stageTarget to be
     * 1 to 4.
     */
    public void updateStageResult(Graphics g) {
        g.setFont(GameScreens.font);
        if (StageLoader.drawResults(g)) {
            // Once the results have finished drawing, the left soft key (-6) always continues; the
            // right soft key (-7) is accepted only while a following stage exists.
            if ((pendingKey == -6 || pendingKey == -7) && (pendingKey != -7 || StageLoader.stageTarget + 1 < 5)) {
                // A better minute count replaces both fields, while equal minutes compare seconds.
                if (bestMinutes[StageLoader.stageTarget - 1] > minutes) {
                    bestMinutes[StageLoader.stageTarget - 1] = (byte) minutes;
                    bestSeconds[StageLoader.stageTarget - 1] = (byte) seconds;
                } else if (bestMinutes[StageLoader.stageTarget - 1] == minutes && bestSeconds[StageLoader.stageTarget - 1] > seconds) {
                    bestSeconds[StageLoader.stageTarget - 1] = (byte) seconds;
                }

                // The best score compares the fixed bonus sum, which is the same for every stage
                // clear.
                if (bestScore[StageLoader.stageTarget - 1] < bonusValues[0] + bonusValues[1] + bonusValues[2]) {
                    bestScore[StageLoader.stageTarget - 1] = (short) (bonusValues[0] + bonusValues[1] + bonusValues[2]);
                }
                // Flag value 3 is stored as bit 4 so it sets a separate bit.
                if (rank == 3) {
                    rank = 4;
                }
                bestFlags[StageLoader.stageTarget - 1] |= rank;

                StageLoader.enterStage();
                // The left soft key goes to the next stage; after stage 4 the story screen runs
                // instead of loading.
                if (pendingKey == -6 && StageLoader.stageTarget <= 4) {
                    System.out.println("Stage" + StageLoader.stageTarget + " " + "finished!");
                    StageLoader.stageTarget++;
                    System.out.println("Stage" + StageLoader.stageTarget + " " + "loading!");
                    if (StageLoader.stageTarget > 4) {
                        story.enter(1);
                        screen = 0x3d;
                    } else {
                        screen = 0x3c;
                        StageLoader.loadStage(StageLoader.stageTarget);
                    }
                } else if (pendingKey == -7 || pendingKey == -6) {
                    GameCanvas.screen = 0x28;
                    GameCanvas.targetScreen = 0x28;
                    offscreenGraphics.setColor(0, 0, 0);
                    offscreenGraphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
                }
                // The key is consumed here so it does not carry over to the next screen.
                pendingKey = -99;
            }
        }
    }
}
