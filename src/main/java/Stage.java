/*
 * Holds all per-screen state of a tile-based level as static fields. This covers a 13-row by
 * 11-column tile window, object arrays filled from Level tables in screen coordinates, and the
 * player's bouncing shot with its aim trail. restartLevel calls clearLevel and then loadLevel,
 * which copies tiles from the layer in GameCanvas.playerPos[0] at cameraTile, collects every
 * object whose point falls on screen, initialises the enemies and paints the tiles once into
 * backBuffer. Each frame the update methods (updatePlayerShot, updateAimLine, updateDrops,
 * updateTraps, updateShots) move their objects and draw them into GameCanvas.offscreenGraphics,
 * while drawEntities draws the static map objects. Sheet frames are drawn through drawRegion or
 * drawRegionMirrored, which clip to the destination rectangle and offset the whole sheet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {
    
    /**
     * World tile coordinates {column, row} of the screen's top-left tile; toScreen and toWorld
     * shift by these times the tile size, and loadLevel starts copying tiles here.
     */
    public static int[] cameraTile = new int[2];
    /**
     * 176 by 208 is exactly 11 by 13 tiles of 16 pixels, the size of tileMap.
     */
    public static int screenWidth = 176, screenHeight = 208;
    /**
     * Created when the class loads; loadLevel paints the tile window into it once through
     * bufferGraphics, and drawBackBuffer copies it to the screen.
     */
    public static Image backBuffer = Image.createImage(screenWidth, screenHeight);
    static Graphics bufferGraphics = backBuffer.getGraphics();
    /**
     * Tile sheet read by scrollToTile in row-major order, tileWidth by tileHeight per tile.
     */
    public static Image tileImage;
    /**
     * Pixel offset of the current tile inside tileImage, rewritten by scrollToTile just before
     * each tile is drawn.
     */
    public static int scrollX, scrollY;
    public static int tileWidth = 16, tileHeight = 16;
    /**
     * Indexed [row][column]; values are tile numbers, and their position against Level.countA to
     * countD and Level.total decides whether a tile is solid, passable or in the special range.
     */
    public static int[][] tileMap = new int[13][11];
    public static Image spriteSheet, npcSheet;
    /**
     * Source rectangles {x, y, width, height}: 0 box, 1 hiding place, 2 door, 3 stair step, 4
     * stair end, 5 chain link, 20 flag; scenery of type t uses row 5+t, so types 0 to 14 use rows
     * 5 to 19.
     */
    private static int[][] frameRects = {
        {0,48,25,32},
        {0,0,24,48},
        {24,0,23,47},
        {49,0,16,57},
        {65,0,12,32},
        {49,57,16,16},
        {65,32,32,24},
        {25,47,24,33},
        {48,79,10,33},
        {0,80,48,32},
        {58,96,13,11},
        {58,80,7,16},
        {81,56,16,32},
        {65,56,16,32},
        {77,0,16,32},
        {65,88,7,7},
        {0,0,12,40},
        {13,0,19,40},
        {33,0,13,40},
        {46,0,10,40},
        {72,88,16,16},
    };
    /**
     * Rows {screenX, screenY} from Level.hidingTable; drawObjects skips rows whose x is not
     * positive, so a zeroed row counts as empty.
     */
    public static int[][] hidingPlaces = new int[3][2];
    public static int hidingW = 24, hidingH = 48;
    /**
     * Door rows {screenX, screenY}, filled from Level.doorTable like hidingPlaces.
     */
    public static int[][] doors = new int[2][2];
    public static int doorW = 24, doorH = 48;
    /**
     * collectEntries reads two points per chain, so each row is {x1, y1, x2, y2}; drawObjects uses
     * only the first point as the bottom of the lowest link.
     */
    public static int[][] chains = new int[3][4];
    public static int chainW=16, chainH=16;
    public static int chainLinks = 6;
    /**
     * Rows {x1, y1, x2, y2}; drawObjects compares x2 with x1 to choose the drawing direction and
     * puts an end piece at each point.
     */
    public static int[][] stairs = new int[2][4];
    public static int stairW=16;
    public static int stairH=64;
    public static int stairSteps = 6;
    /**
     * Box rows {screenX, screenY}, drawn with frameRects row 0 anchored at bottom centre.
     */
    public static int[][] boxes = new int[2][2];
    public static int boxW = 16, boxH = 32;
    /**
     * Source rectangles {x, y, width, height} in the effect sheet, used by drops, traps, coins and
     * pages.
     */
    public static int[][] spriteFrames = {
        {0,0,16,16},
        {0,16,16,16},
        {0,32,16,16},
        {37,32,16,16},
        {51,0,16,16},
        {67,0,16,16},
        {67,16,16,16},
        {53,32,16,16},
        {51,16,14,16},
        {37,16,14,16},
        {16,0,21,17},
        {37,0,14,15},
        {69,32,14,14},
    };
    
    /**
     * {x, y, active}: active 1 means in flight and x, y is the shot's top-left; every field is
     * zeroed when the shot ends.
     */
    public static int[] playerShot = new int[3];
    /**
     * Hit and frame size, rewritten by drawPlayerShot for each direction before it is used in the
     * next move.
     */
    public static int playerShotW = 6, playerShotH = 6;
    /**
     * Pixels moved per update; straight directions use 13 and diagonals 7, set in drawPlayerShot.
     */
    public static int playerShotStep = 16-3;
    public static int pauseFlag = 0;
    /**
     * Each is -1, 0 or 1; positive shotDy means up the screen, so movement subtracts shotDy from
     * y.
     */
    public static int shotDx = 1, shotDy = 1;
    /**
     * Up to three route segments as {dx, dy, endX, endY}, filled by updateAimLine and followed by
     * updatePlayerShot.
     */
    public static int[][] route = new int[3][4];
    /**
     * Which route row the diagonal shot is heading for; values 0 to 2, back to 0 when the shot
     * ends.
     */
    public static int routeIndex=0;

    
    /**
     * Row 0 holds player shot frames and the strip from y 6 holds enemy shot frames, as read by
     * drawPlayerShot and drawShots.
     */
    public static Image itemSheet;
    /**
     * Rows {x, y, state}: state 1 moves left, 2 moves right, 0 is stopped; x is the horizontal
     * centre and y the bottom edge when drawn.
     */
    public static int[][] shots = new int[4][3];
    public static int shotW=10, shotH=9;
    public static int shotSpeed = 10;
    /**
     * Per-shot animation index 0 to 7 into drawShots' frame table; it advances on every drawShots
     * call, active or not.
     */
    static int[] shotFrame = new int[4];
    /**
     * Rows {x, y, state}: 0 hanging, 1 falling, 2 landed on the actor or an enemy, 3 landed on
     * ground; states 2 and 3 flash, then the row is zeroed.
     */
    public static int[][] traps = new int[4][3];
    public static int trapW=16, trapH=16;
    public static int trapSpeed = 10;
    /**
     * Rows {x, y, state}: 0 hanging, 1 falling, 2 landed; a row with x or y zero is skipped by
     * updateDrops.
     */
    public static int[][] drops = new int[4][3];
    public static int dropSpeed = 9;
    /**
     * One shared counter drives the fall animation of every drop and trap, so two landing at once
     * finish on the same tick.
     */
    public static int animTick = 0;
    
    /**
     * Rows {x, y, ...} from Level.coinTable; a coin is drawn only while both coordinates are
     * positive.
     */
    public static int[][] coins = new int[4][3];
    /**
     * One animation counter per coin, same length as coins.
     */
    public static int[] coinTimers = new int[coins.length];
    /**
     * Frame size used for the coin frames and as the anchor offset for coins and the page.
     */
    static int effectW=14, effectH=16;
    
    /**
     * A single page {x, y, ...}, drawn only while both coordinates are positive.
     */
    public static int[][] pages = new int[1][3];
    /**
     * Rows {x, y, type}; drawObjects draws types 0 to 14 and skips rows whose x is not positive.
     */
    public static int[][] scenery = new int[20][3];
    /**
     * Filled from Level.triggerTable with one point converted to screen coordinates and the
     * remaining columns copied one place left.
     */
    public static int[][] triggers = new int[10][5+2];
    /**
     * Columns 0 and 1 hold the screen position; column c from 2 on holds Level.enemyTable column
     * c+1. loadEntities reads columns 3 and 4 and updateTraps reads column 7.
     */
    public static int[][] enemySlots = new int[5][1+4+3];
    
    /**
     * Four points {x, y} at indexes 2k and 2k+1: point 0 is the aim start, and points 1 to 3 are
     * the ends of up to three traced segments; drawTrail joins points 0, 1 and 2.
     */
    public static int[] trailPts = new int[8];
    /**
     * Direction of the segment being traced, each -1, 0 or 1; a bounce negates one or both.
     */
    public static int trailDx=0, trailDy=0;
    /**
     * Segment being traced, 0 to 2; updateAimLine sets it back to 0 at the end of every call.
     */
    public static int pathIndex=0;

    public static Image effectSheet;
    /**
     * Spot, code and facing for a continue, all written together by saveRestartPoint.
     */
    public static int restartX=21-6, restartY=201-10;
    public static int restartCode = 0;
    public static boolean restartForward = false;
    public static boolean facingLeft = false;
    
    
    /**************************************************************************
     * LOAD IMAGES
     **************************************************************************
     */
    public static void loadImages() {
        // Each sheet is loaded only while null, so repeated calls reuse loaded images; npcSheet is
        // loaded together with spriteSheet.
        try {
            if (effectSheet==null) effectSheet = Image.createImage("/item.png");
            if (itemSheet==null) itemSheet = Image.createImage("/item1.png");
            if (spriteSheet==null) {
                spriteSheet = Image.createImage("/fg.png");
                npcSheet = Image.createImage("/npc.png");
            }
            // Cleared only after every load succeeds; an IOException skips this and sets
            // errorMessage with a "8 " prefix instead.
            GameCanvas.stunned = false;
        } catch(IOException e) {
            e.printStackTrace();
            GameCanvas.errorMessage = ("8 " + e.getMessage())+e.toString();
        }
    }
    
    /**************************************************************************
     * GAME BACKBUFFER
     **************************************************************************
     */
    public static void drawBackBuffer(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**************************************************************************
     * LOAD TILE IMAGE
     **************************************************************************
     */
    public static void loadTileImage(String res) {
        // Drops the old reference and requests a collection before the new image is created, so
        // both never need to be held at once.
        if (tileImage != null) {
            tileImage = null;
            System.gc();
        }
        try {
            // On IOException the stack trace is printed and tileImage stays null.
            tileImage = Image.createImage(res);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
  
    /**************************************************************************
     * DRAW TILES
     **************************************************************************
     */
    public static void drawTiles(Graphics g) {
        // For each cell, the clip is set to that 16 by 16 cell and the whole sheet is drawn
        // shifted so only the wanted tile falls inside; e.g. with a sheet 4 tiles wide, tile 5
        // gives scroll (16, 16), so the sheet is drawn at (x*16-16, y*16-16).
        for(int y=0;y<tileMap.length;y++) {
            for(int x=0;x<tileMap[0].length;x++) {
                g.setClip(x*tileWidth, y*tileHeight, tileWidth, tileHeight);
                // clipRect intersects the clip just set with the same rectangle, so the clip stays
                // exactly the cell.
                g.clipRect(x*tileWidth, y*tileHeight, tileWidth, tileHeight);
                // Must run before the draw, since it sets the scrollX and scrollY the draw reads.
                scrollToTile(tileMap[y][x]);
                g.drawImage(tileImage, x*tileWidth-scrollX, y*tileHeight-scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Only static map objects are drawn here; moving objects are drawn by their update methods.
     */
    public static void drawEntities(Graphics g) {
        drawObjects(g);
    }
    
    /**
     * Picks the frame column and hit size from the direction; the frame is playerShotW times its
     * index across row 0 of itemSheet. A straight-down direction uses 4 by 6, all others 6 by 4.
     */
    public static void drawPlayerShot(Graphics g) {
        // A direction outside the seven listed, such as (0, -1), keeps frame 0 and leaves size and
        // step as the previous shot set them.
        int frame = 0;
        if (playerShot[2] == 1) {
            if (shotDx == 0 && shotDy == 1) {
                frame=0;
                playerShotW = 4;
                playerShotH = 6;
                playerShotStep = 16-3;
            }else if (shotDx==1 && shotDy == 1) {
                frame=1;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 7;
            }else if (shotDx == 1 && shotDy == 0) {
                frame=2;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 16-3;
            }else if (shotDx == 1 && shotDy == -1) {
                frame=3;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 7;
            }else if (shotDx==-1 && shotDy == -1) {
                frame=4;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 7;
            }else if (shotDx == -1 && shotDy == 0) {
                frame=5;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 16-3;
            }else if (shotDx==-1 && shotDy == 1) {
                frame=6;
                playerShotW = 6;
                playerShotH = 4;
                playerShotStep = 7;
            }
            // E.g. direction (1, -1) gives frame 3 at width 6, so the source is x 18, y 0, 6 by 4.
            drawRegion(g,itemSheet,playerShot[0], playerShot[1], playerShotW*(frame),0 , playerShotW, playerShotH);
        }
    }
    
    /**
     * Drawing also moves state: landed drops advance animTick and are removed here, and drops
     * outside inView are neither drawn nor advanced.
     */
    public static void drawDrops(Graphics g) {
        for (int k=0;k<drops.length;k++) {
            // State 0 waits, state 1 falls, state 2 blinks on every second tick and after four
            // ticks the drop is removed by zeroing its row.
            if (inView(drops[k][0],drops[k][1],spriteFrames[10][2], spriteFrames[10][3])) {
                if (drops[k][2]==0) {
                    // Anchored at bottom centre: x minus half the width and y minus the height;
                    // the hanging drop uses frame 10 (21 by 17) and the falling and landed drop
                    // use frame 11 (14 by 15).
                    drawRegion(g, effectSheet, drops[k][0]-spriteFrames[10][2]/2, drops[k][1]-spriteFrames[10][3],
                            spriteFrames[10][0],spriteFrames[10][1],spriteFrames[10][2], spriteFrames[10][3]);
                }else if (drops[k][2]==1) {
                    drawRegion(g, effectSheet, drops[k][0]-spriteFrames[11][2]/2, drops[k][1]-spriteFrames[11][3],
                            spriteFrames[11][0],spriteFrames[11][1],spriteFrames[11][2], spriteFrames[11][3]);
                }else if (drops[k][2]==2) {
                    animTick++;
                    if (animTick % 2 == 0) drawRegion(g, effectSheet, drops[k][0]-spriteFrames[11][2]/2, drops[k][1]-spriteFrames[11][3],
                            spriteFrames[11][0],spriteFrames[11][1],spriteFrames[11][2], spriteFrames[11][3]);
                    // The fourth tick ends the flash; zeroing x and y makes updateDrops skip this
                    // row from then on.
                    if (animTick >= 4) {
                        animTick = 0;
                        drops[k][2]=0; drops[k][1] = drops[k][0] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * coinTimers 0 to 2 show frame 8 and 3 to 5 show frame 9, so each frame lasts three calls.
     */
    public static void drawCoins(Graphics g) {
        for (int k=0;k<coins.length;k++) {
            if (coins[k][0]>0 && coins[k][1]>0) {
                if (coinTimers[k] < 3) {
                    drawRegion(g, effectSheet, coins[k][0]-effectW/2, coins[k][1]-effectH,
                            spriteFrames[8][0],spriteFrames[8][1],effectW,effectH);
                }else if (coinTimers[k] < 6) {
                    drawRegion(g, effectSheet, coins[k][0]-effectW/2, coins[k][1]-effectH,
                            spriteFrames[9][0],spriteFrames[9][1],effectW,effectH);
                }
                coinTimers[k]++;
                // Wrapping at 6 keeps the timer in 0 to 5.
                if (coinTimers[k]>5) coinTimers[k]=0;
            }
        }
    }
    
    /**
     * The source rectangle is frame 12 (14 by 14), but the anchor offset uses effectW and effectH
     * (14 by 16).
     */
    public static void drawPage(Graphics g) {
        if (pages[0][0]>0 && pages[0][1]>0) {
            drawRegion(g, effectSheet, pages[0][0]-effectW/2, pages[0][1]-effectH,
                    spriteFrames[12][0],spriteFrames[12][1],spriteFrames[12][2],spriteFrames[12][3]);
        }
    }
    
    public static void drawShots(Graphics g) {
        // Each of the four frame columns appears twice, so one frame lasts two calls.
        int[] anim = {0,0,1,1,2,2,3,3};
        for (int k=0;k<shots.length;k++) {
            // Counts 0 to 7 and wraps, one step per call for every slot.
            if (shotFrame[k] < anim.length-1) shotFrame[k]++; else shotFrame[k] = 0;
            if (shots[k][2]==1 || shots[k][2]==2) {
                // Source column is shotW times the frame index at y 6; the shot is drawn with x as
                // its centre and y as its bottom.
                drawRegion(g, itemSheet, shots[k][0]-shotW/2, shots[k][1]-shotH, shotW*(anim[shotFrame[k]]),6 , shotW, shotH);
            }
        }
    }
    
    /**
     * The visibility test uses a single piece width although the group is drawn 48 wide.
     */
    public static void drawTraps(Graphics g) {
        for (int k=0;k<traps.length;k++) {
            if (inView(traps[k][0],traps[k][1],trapW,trapH)) {
                if (traps[k][2]==0 || traps[k][2]==1) {
                    // A trap is three 16-pixel pieces drawn side by side, so the group is 48 wide
                    // and its left edge is 1.5 widths left of x.
                    drawRegion(g, effectSheet, traps[k][0]-trapW*3/2, traps[k][1]-trapH, spriteFrames[0][0],spriteFrames[0][1],trapW,trapH);
                    drawRegion(g, effectSheet, traps[k][0]-trapW*3/2+trapW, traps[k][1]-trapH, spriteFrames[1][0],spriteFrames[1][1],trapW,trapH);
                    drawRegion(g, effectSheet, traps[k][0]-trapW*3/2+trapW*2, traps[k][1]-trapH, spriteFrames[2][0],spriteFrames[2][1],trapW,trapH);
                }else if (traps[k][2]==2 || traps[k][2]==3) {
                    // Shares animTick with drawDrops; on even ticks, pieces 4, 5 and 6 are drawn
                    // with the outer two pushed 5 pixels outward and the right one 5 lower; the
                    // left one is lowered only in state 2.
                    animTick++;
                    if (animTick %2==0) {
                        drawRegion(g, effectSheet, traps[k][0]-trapW*3/2-5, traps[k][1]-trapH+(traps[k][2]==2?5:0), spriteFrames[4][0],spriteFrames[4][1],trapW,trapH);
                        drawRegion(g, effectSheet, traps[k][0]-trapW*3/2+trapW, traps[k][1]-trapH, spriteFrames[5][0],spriteFrames[5][1],trapW,trapH);
                        drawRegion(g, effectSheet, traps[k][0]-trapW*3/2+trapW*2+5, traps[k][1]-trapH+5, spriteFrames[6][0],spriteFrames[6][1],trapW,trapH);
                    }
                    // After four ticks the trap row is zeroed, which also makes updateTraps skip
                    // it.
                    if (animTick >=4) {
                        animTick=0;
                        traps[k][2]=0; traps[k][1] = traps[k][0] = 0;
                    }
                }
            }
        }
    }
    
    public static void drawTrail(Graphics g) {
        // Bright green when trailTick is divisible by 3, so the trail flickers with one bright
        // frame in three.
        if (trailTick%3==0) g.setColor(0,180,0);
        else g.setColor(0,125,0);
        // Start to first bounce, then first bounce to second; the third segment end is not drawn.
        g.drawLine(trailPts[0], trailPts[1], trailPts[2], trailPts[3]);
        g.drawLine(trailPts[2], trailPts[3], trailPts[4], trailPts[5]);
        
        // Wraps to 2 after 1000 to keep the counter bounded.
        if (trailTick<1000) trailTick++; else trailTick=2;
    }
    
    /**
     * Set by updateAimLine when the first segment ends on a special-range tile; while set,
     * updatePlayerShot alerts enemies at each route point.
     */
    static boolean specialSeen = false;
    static boolean ready = true;
    /**
     * Shot position before this call's move.
     */
    static int[] lastShotPos = new int[2];
    /**
     * Advances the active player shot one step. Diagonal moves follow the route set by
     * updateAimLine; straight moves stop on solid tiles. Either way an enemy touched is knocked
     * into code 4.
     */
    public static void updatePlayerShot() {
        // Probe point one step ahead of the shot, used in the diagonal branch for the special-tile
        // test and the enemy hit test.
        int checkX=0, checkY=0;
        // Probe point one step ahead; y grows downward on screen so a positive shotDy moves up.
        checkX = (shotDx >= 0)?(playerShot[0]+playerShotStep):(playerShot[0]-playerShotStep) ;
        checkY = (shotDy >= 0)?(playerShot[1]-playerShotStep):(playerShot[1]+playerShotStep);
        // Recorded before any move so the previous position stays available after this step.
        lastShotPos[0] = playerShot[0];
        lastShotPos[1] = playerShot[1];
        
        // In the diagonal test, both sides are multiplied by the direction sign so one comparison
        // serves both ways. E.g. moving right and up from x 100 with width 6 and step 7 gives a
        // front edge of 113; against a route end x of 120, 113 < 120 means the point is still
        // ahead.
        if (playerShot[2] == 1) {
            //if going diagonal...
            if (shotDx!=0 && shotDy!=0) {
                //...check if the current route point is still ahead
                if ((shotDx*(playerShot[0]+(shotDx>0?playerShotW:0)+(shotDx*playerShotStep)) < shotDx*route[routeIndex][2] &&
                        (shotDy*(playerShot[1]+(shotDy<0?playerShotH:0)-(shotDy*playerShotStep)) > shotDy*route[routeIndex][3])
                        )) {
                    //moving left into a tile of the special range ends the shot
                    if (shotDx<0 && tileMap[(checkY-2)/tileHeight][(checkX+2)/tileWidth] > Level.countA+Level.countB+Level.countC && tileMap[(checkY-2)/tileHeight][(checkX+2)/tileWidth] <=Level.countA+Level.countB+Level.countC+Level.countD) {
                        // Ends the shot in place, with no sound, route change or alert.
                        playerShot[0]=playerShot[1]=playerShot[2]=0;
                    }else {
                        // Positive shotDy means up, so y moves by minus shotDy.
                        playerShot[0] += shotDx*playerShotStep;
                        playerShot[1] += -shotDy*playerShotStep;
                    }
                    //check for enemy collision
                    for (int j=0;j<GameCanvas.enemies.length;j++) {
                        // Enemies in codes 4, 5 or 9 are skipped, as are those not strictly inside
                        // the screen width; the test uses the probe point, and with no break one
                        // step can hit several enemies.
                        if (GameCanvas.enemies[j] != null && GameCanvas.enemies[j].code != 5 && GameCanvas.enemies[j].code != 4
                                && GameCanvas.enemies[j].code != 9) {
                            if (GameCanvas.enemies[j].x>0 && GameCanvas.enemies[j].x<screenWidth) {
                                if (GameCanvas.overlaps(GameCanvas.enemies[j].x,GameCanvas.enemies[j].y,
                                    GameCanvas.enemies[j].getWidth(),GameCanvas.enemies[j].getHeight(),
                                    checkX,checkY,playerShotW,playerShotH)) {
                                    if (GameScreens.soundOn) {
                                        try {
                                            // Plays the hit sound once; any exception from the
                                            // player is ignored so the shot still resolves.
                                            Sound2.players[3].setLoopCount(1);
                                            Sound2.players[3].start();
                                        }catch (Exception e) {}
                                    }
                                    // Hit enemies take code 4 with step 0 and speed reduced by 50,
                                    // and the shot ends.
                                    GameCanvas.enemies[j].code = 4;
                                    GameCanvas.enemies[j].step=0;
                                    GameCanvas.enemies[j].speed -= 50;
                                    playerShot[2] = 0;
                                }
                            }
                        }
                    }
                }else {
                    // Reached when the route point is no longer ahead, i.e. a bounce; shotCount
                    // limits the bounce sound to pathLength plays per shot.
                    if (GameScreens.soundOn && shotCount < pathLength) {
                        Sound2.sounds[1].play(1);
                        shotCount++;
                    }
                    
                    // Alerts at the first bounce only when the trail had bounces.
                    if (routeIndex == 0 && pathLength!=0) {
                        GameCanvas.alertEnemies(playerShot[0], playerShot[1]);
                    }
                    if (specialSeen) {
                        GameCanvas.alertEnemies(playerShot[0], playerShot[1]);
                    }
                    // route[k] holds the end of segment k and the direction after that bounce, so
                    // after incrementing, row routeIndex-1 gives the new heading.
                    routeIndex++;
                    //set next path/shot
                    shotDx = route[routeIndex-1][0];
                    shotDy = route[routeIndex-1][1];
                    // Snaps the leading corner onto the bounce point: when moving right the width
                    // is subtracted, and when moving up the height.
                    playerShot[0] = route[routeIndex-1][2]-((shotDx>0)?(playerShotW):(0));
                    playerShot[1] = route[routeIndex-1][3]-(shotDy<0?playerShotH:0);
                    // A heading with a zero component, or passing the third bounce, ends the shot
                    // and clears the route so the next shot starts fresh.
                    if (shotDx==0 || shotDy==0 || routeIndex>2) {
                        //reset player shot state
                        playerShot[0]=playerShot[1]=playerShot[2]=0;
                        routeIndex=0;
                        //clear route
                        for (int m=0;m<route.length;m++) {
                            for (int n=0;n<route[0].length;n++) {
                                route[m][n] = 0;
                            }
                        }
                    }
                }
                
            }else {
                // Straight moves advance first and then probe the leading edge: x at half the
                // width ahead, y at the top when moving up or the bottom when moving down.
                playerShot[0] += shotDx*playerShotStep;
                playerShot[1] += -shotDy*playerShotStep;
                checkX = (shotDx >= 0)?(playerShot[0]+playerShotW/2):(playerShot[0]-playerShotW/2);;
                checkY = (shotDy >= 0)?(playerShot[1]):(playerShot[1]+ playerShotH);
                
                //if the point is inside the tile map
                if (checkY/tileHeight<tileMap.length && checkY/tileHeight >= 0 && checkX/tileWidth <tileMap[0].length && checkX/tileWidth >= 0) {
                    // Tile numbers up to Level.total count as solid here, the same split
                    // updateAimLine uses to stop the trail.
                    if (tileMap[checkY/tileHeight][checkX/tileWidth] <=Level.total) {
                        //alert enemies on the first hit
                        if (routeIndex==0) {
                            GameCanvas.alertEnemies(playerShot[0],playerShot[1]);
                        }
                        // The hit sound plays only for tiles up to countA+countB+countC.
                        if (GameScreens.soundOn && tileMap[checkY/tileHeight][checkX/tileWidth] <= Level.countA+Level.countB+Level.countC) {Sound2.sounds[1].play(1);}
                        //set next path/shot
                        routeIndex++;
                        if (shotDx!=0 && shotDy!=0 && routeIndex<=2) {
                            shotDx = routeIndex==1?route[0][0]:route[1][0];
                            shotDy = routeIndex==1?route[0][1]:route[1][1];
                        }else {
                            // Ends the shot and clears the route; x and y stay until the next
                            // call's inactive branch zeroes them.
                            playerShot[2] = 0;
                            routeIndex=0;
                            //clear route
                            for (int m=0;m<route.length;m++) {
                                for (int n=0;n<route[0].length;n++) {
                                    route[m][n] = 0;
                                }
                            }
                        }
                    }else {
                        //check for enemy collision
                        for (int h=0;h<GameCanvas.enemies.length;h++) {
                            if (GameCanvas.enemies[h] != null && GameCanvas.enemies[h].code != 5 && GameCanvas.enemies[h].code != 4
                                    && GameCanvas.enemies[h].code != 9) {
                                if (GameCanvas.enemies[h].x>0 && GameCanvas.enemies[h].x<screenWidth) {
                                    if (GameCanvas.overlaps(GameCanvas.enemies[h].x,GameCanvas.enemies[h].y,
                                        GameCanvas.enemies[h].getWidth(),GameCanvas.enemies[h].getHeight(),
                                        checkX,checkY,playerShotW,playerShotH)) {
                                        if (GameScreens.soundOn) Sound2.sounds[0].play(1);
                                        GameCanvas.enemies[h].code = 4;
                                        GameCanvas.enemies[h].step=0;
                                        GameCanvas.enemies[h].speed -= 50;
                                        playerShot[2] = 0;
                                    }
                                }
                            }
                        }
                    }
                }else {
                    // A probe outside the tile window ends the shot before tileMap is indexed, and
                    // resets the bounce counters.
                    playerShot[2] = 0;
                    routeIndex = 0;
                    shotCount=0; pathLength = 0;
                }
            }
            // Drawn whenever the shot was active at the start of the call, including the step in
            // which it ended.
            drawPlayerShot(GameCanvas.offscreenGraphics);
        }else {
            // Inactive shots are zeroed on every call, which also clears positions left by the
            // straight branch.
            playerShot[0]=playerShot[1]=playerShot[2]=0;
            routeIndex=0;
            shotCount=0;
        }
    }
    
    /**
     * Bounce sounds played for the current shot, compared with pathLength.
     */
    static int shotCount;
    /**
     * Colour phase for drawTrail; it starts at 2 and wraps back to 2.
     */
    static int trailTick = 2;
    /**
     * Number of bounce segments the last updateAimLine trace found, 0 to 2.
     */
    static int pathLength;
    /**
     * For actors in code 8 or 9, traces the aim line from trailPts through up to two wall bounces,
     * stores each segment into route for updatePlayerShot, and draws it. Any other code clears the
     * trail.
     */
    public static void updateAimLine(Actor a) {
        if (a.code == 9 || a.code == 8) {
            // Tracing runs only while point 1 lies within the canvas width.
            if (trailPts[2] <=GameCanvas.canvasWidth-1 && trailPts[2] >=0) {
                // At most 200 steps per call; each step moves the current end one pixel along the
                // trail or handles a wall, and the end points persist in trailPts between calls.
                for (int s=0;s<200;s++) {
                    if (pathIndex<3){
                        //advance the trail point while it crosses passable tiles away from the screen edges
                        if (tileMap[trailPts[pathIndex*2+3]/tileHeight][trailPts[pathIndex*2+2]/tileWidth]>Level.total && (trailDx>0?trailPts[pathIndex*2+2]!=GameCanvas.canvasWidth-1:trailPts[pathIndex*2+2]!=0) && trailPts[pathIndex*2+3]!=0) {
                            if ((trailDx >=0?trailPts[pathIndex*2+2]<GameCanvas.canvasWidth-1:trailPts[pathIndex*2+2]>0) && trailPts[pathIndex*2+3]>0) {
                                // y moves by minus trailDy because positive means up.
                                trailPts[pathIndex*2+2]+=trailDx;
                                trailPts[pathIndex*2+3]+=-trailDy;
                            }
                        }else {
                            // Bounces only off tiles up to countA+countB+countC and only away from
                            // the horizontal screen edge; other stops record the segment without a
                            // bounce.
                            if (((trailDx > 0)?(trailPts[pathIndex*2+2]!=GameCanvas.canvasWidth-1):(trailPts[pathIndex*2+2]!=0)) && tileMap[trailPts[pathIndex*2+3]/tileHeight][trailPts[pathIndex*2+2]/tileWidth]<=Level.countC+Level.countB+Level.countA) {
                                //wall bounce
                                if (((trailDx>0)?(trailPts[pathIndex*2+2]%tileWidth==0):((trailPts[pathIndex*2+2]+1)%tileWidth==0)) &&
                                        ((trailDy>0)?((trailPts[pathIndex*2+3]+1)%tileHeight!=0):(trailPts[pathIndex*2+3]%tileHeight!=0)) &&
                                        trailDy!=0) {
                                    // Reached when x sits on a tile's vertical boundary on the
                                    // side faced (x%16 is 0 going right, (x+1)%16 is 0 going left)
                                    // and y is not on a horizontal boundary, so a side wall was
                                    // hit; e.g. x 64 going right flips trailDx to -1.
                                    trailDx = -trailDx;
                                } else if (trailDx!=0) {
                                    // Otherwise a floor or ceiling was hit, so the vertical
                                    // direction flips; a purely vertical trail is left unchanged.
                                    trailDy = -trailDy;
                                }
                                // Start points are computed only for points 2 and 3, since
                                // trailPts holds four points.
                                if (pathIndex <= 1) {
                                    //start point of the next segment, moved off the wall
                                    trailPts[(pathIndex+1)*2+2] = trailPts[pathIndex*2+2] + ((trailDx!=0 && trailDy!=0)?(2*trailDx):0);
                                    // With trailDx -1 and trailDy 1 after a bounce at (64, 100),
                                    // the next start is (62, 98), two pixels along the new
                                    // heading.
                                    trailPts[(pathIndex+1)*2+3] = trailPts[pathIndex*2+3] + ((trailDy!=0 && trailDx!=0)?(-2*trailDy):0);
                                    // Keeps the start inside the canvas so its tile index stays in
                                    // range.
                                    if (trailPts[(pathIndex+1)*2+2] >=GameCanvas.canvasWidth-1) trailPts[(pathIndex+1)*2+2] = GameCanvas.canvasWidth-1;
                                    if (tileMap[trailPts[(pathIndex+1)*2+3]/tileHeight][trailPts[(pathIndex+1)*2+2]/tileWidth]<=Level.countC+Level.countB+Level.countA) {
                                        //bounce second wall as well
                                        trailDx = -trailDx; trailDy = -trailDy;
                                        // Retries four pixels along the reversed heading from the
                                        // bounce point.
                                        trailPts[(pathIndex+1)*2+2] = trailPts[pathIndex*2+2] + ((trailDx!=0 && trailDy!=0)?(4*trailDx):0);
                                        trailPts[(pathIndex+1)*2+3] = trailPts[pathIndex*2+3] + ((trailDy!=0 && trailDx!=0)?(-4*trailDy):0);
                                    }
                                    if (tileMap[trailPts[(pathIndex+1)*2+3]/tileHeight][trailPts[(pathIndex+1)*2+2]/tileWidth]<=Level.countC+Level.countB+Level.countA) {
                                        //wall thickness >= 2
                                        trailDx = -trailDx; trailDy = -trailDy;
                                        // The start falls back to the bounce point itself.
                                        trailPts[(pathIndex+1)*2+2] = trailPts[pathIndex*2+2];
                                        trailPts[(pathIndex+1)*2+3] = trailPts[pathIndex*2+3];
                                    }
                                }
                            }
                            // Written on every stop, edges included; later steps on the same
                            // segment overwrite this row until pathIndex moves on.
                            route[pathIndex+0][0] = trailDx;
                            route[pathIndex+0][1] = trailDy;
                            route[pathIndex+0][2] = trailPts[pathIndex*2+2];
                            route[pathIndex+0][3] = trailPts[pathIndex*2+3];
                            //first segment ends on a tile of the special range
                            if (tileMap[trailPts[pathIndex*2+3]/tileHeight][trailPts[pathIndex*2+2]/tileWidth]>Level.countC+Level.countB+Level.countA &&
                                    tileMap[trailPts[pathIndex*2+3]/tileHeight][trailPts[pathIndex*2+2]/tileWidth]<=Level.countC+Level.countB+Level.countA+Level.countD && pathIndex==0) {
                                specialSeen=true;
                            }
                            // Moves to the next segment only when the end is strictly inside the
                            // width, y is not 0 and the tile is solid; otherwise the remaining
                            // steps keep rewriting this row.
                            if (pathIndex<2 && route[pathIndex+0][2]>0 && route[pathIndex+0][2]<GameCanvas.canvasWidth-1 && route[pathIndex+0][3]!=0 && tileMap[trailPts[pathIndex*2+3]/tileHeight][trailPts[pathIndex*2+2]/tileWidth] <=Level.countC+Level.countB+Level.countA) {
                                pathIndex++;
                            }
                            if (pathIndex==0) {
                                // While still on the first segment, later segment ends are zeroed
                                // so no stale bounce is followed.
                                route[2][3] = route[2][2] = route[1][3] = route[1][2] = 0;
                            }
                            pathLength = pathIndex;
                        }
                    }
                }
            }
            // The next call starts tracing again from segment 0.
            pathIndex=0;
            drawTrail(GameCanvas.offscreenGraphics);
        }else {
            // Other codes clear the direction and every trail point, so aiming starts afresh.
            trailDx=trailDy=0;
            for (int j=0;j<trailPts.length;j++) {
                trailPts[j] = 0;
            }
        }
    }
    /**
     * State 0 waits until the player shot overlaps the hanging frame, then stops the shot and
     * starts the fall; state 1 falls dropSpeed per call, testing the actor first, then the ground,
     * then the enemies. All drops are drawn at the end.
     */
    public static void updateDrops(Actor a) {
        for (int i=0;i<drops.length;i++) {
            if (drops[i][0]!=0 && drops[i][1]!=0) {
                    if (drops[i][2]==0) {
                        if (GameCanvas.overlaps(playerShot[0],playerShot[1],playerShotW,playerShotH,drops[i][0],drops[i][1],spriteFrames[10][2],spriteFrames[10][3])) {
                            playerShot[2]=0;
                            drops[i][2]=1;
                        }
                    }else if (drops[i][2]==1) {
                        // Landing tile is found before the move so a drop that hits ground rests
                        // on its top edge.
                        int[] tileIndex = GameCanvas.tileIndexFor(drops[i][0],drops[i][1]+dropSpeed,spriteFrames[11][2],spriteFrames[11][3],0);
                        drops[i][1] += dropSpeed;
                        //if it lands on the actor
                        if (GameCanvas.overlaps(drops[i][0],drops[i][1],spriteFrames[10][2],spriteFrames[10][3],a.x,a.y,a.getWidth(),a.getHeight())) {
                            // The drop rests on top of the actor, whose code becomes 25.
                            drops[i][1] = a.y-a.getHeight();
                            drops[i][2] = 2;
                            a.code = 25;
                            GameCanvas.alertEnemies(drops[i][0],drops[i][1]);
                        }else if (GameCanvas.isBlocked(drops[i][0],drops[i][1],spriteFrames[11][2],spriteFrames[11][3],0)) {
                            // Rests on the top of the tile row found before the move; e.g. row 10
                            // gives y 160.
                            drops[i][1] = tileIndex[0]*tileHeight;
                            drops[i][2] = 2;
                            GameCanvas.alertEnemies(drops[i][0],drops[i][1]);
                        }else {
                            for (int j=0;j<GameCanvas.enemies.length;j++) {
                                // Enemies in code 5 are skipped; a hit enemy gets code 6 with step
                                // 0, and with no break one drop can hit several enemies.
                                if (GameCanvas.enemies[j] != null && GameCanvas.enemies[j].code != 5) {
                                    if (GameCanvas.overlaps(GameCanvas.enemies[j].x,GameCanvas.enemies[j].y,GameCanvas.enemies[j].getWidth(),GameCanvas.enemies[j].getHeight(),
                                        drops[i][0],drops[i][1],spriteFrames[10][2],spriteFrames[10][3])) {
                                        drops[i][1] = GameCanvas.enemies[j].y-GameCanvas.enemies[j].getHeight();
                                        drops[i][2] = 2;
                                        GameCanvas.enemies[j].code = 6;
                                        GameCanvas.enemies[j].step = 0;
                                        GameCanvas.alertEnemies(drops[i][0],drops[i][1]);
                                    }
                                }
                            }
                        }
                    }
            }
        }
        drawDrops(GameCanvas.offscreenGraphics);
    }
    /**
     * The trap group falls when the player shot reaches it; it stops on the actor, on the ground or
     * on an enemy, and an enemy under it is killed.
     */
    public static void updateTraps(Actor a) {
        int checkY=0;
        int frontX=0;
        // Probe x one step beyond the shot's leading edge; e.g. x 50 moving right with step 13 and
        // width 6 gives 69.
        frontX = (shotDx>0)?(playerShot[0]+playerShotStep+playerShotW):((shotDx<0)?(playerShot[0]-playerShotStep-playerShotW):(playerShot[0]));
        // Probe y one step beyond the leading edge: above when moving up, below the bottom when
        // moving down, and at the bottom for horizontal shots.
        checkY = (shotDy > 0)?(playerShot[1]-playerShotStep):((shotDy<0)?(playerShot[1]+playerShotStep+playerShotH):(playerShot[1]+playerShotH));
        for (int i=0;i<traps.length;i++) {
            if (traps[i][0]!=0 && traps[i][1]!=0) {
                if (traps[i][2]==0) {
                    // The trap's hit box is three pieces wide, trapW*3 by trapH, at the trap
                    // position.
                    if (GameCanvas.overlaps(frontX,checkY,playerShotW,playerShotH,traps[i][0],traps[i][1],trapW*3,trapH)) {
                        playerShot[2]=0;
                        traps[i][2] = 1;
                    }
                }else if (traps[i][2] == 1) {
                    //move and check for stop
                    int[] tileIndex = GameCanvas.tileIndexFor(traps[i][0]+trapW/2,traps[i][1]+trapSpeed,trapW*3,trapH,0);
                    traps[i][1] += trapSpeed;
                    //if it lands on the actor
                    if (GameCanvas.overlaps(traps[i][0],traps[i][1]+trapSpeed,trapW*3,trapH,a.x,a.y,a.getWidth(),a.getHeight())) {
                        traps[i][1] = a.y-a.getHeight();
                        traps[i][2] = 2;
                        a.code = 25;
                        GameCanvas.alertEnemies(traps[i][0],traps[i][1]);
                    }else if (GameCanvas.isBlocked(traps[i][0]+trapW/2,traps[i][1],trapW*3,trapH,0)) {
                        // A ground landing uses state 3 and rests on the top of the tile row found
                        // before the move.
                        traps[i][1] = tileIndex[0]*tileHeight;
                        traps[i][2] = 3;
                        GameCanvas.alertEnemies(traps[i][0],traps[i][1]);
                    }
                    // The enemy test runs even after a ground landing, so a trap can land and kill
                    // in the same step.
                    for (int k=0;k<GameCanvas.enemies.length;k++) {
                        if (GameCanvas.enemies[k] != null && GameCanvas.enemies[k].code != 5) {
                            if(GameCanvas.overlaps(GameCanvas.enemies[k].x,GameCanvas.enemies[k].y,
                                    GameCanvas.enemies[k].getWidth(),GameCanvas.enemies[k].getHeight(),traps[i][0],traps[i][1],trapW*3,trapH)) {
                                // Rests 2 pixels below the top of the enemy it lands on.
                                traps[i][1] = GameCanvas.enemies[k].y-GameCanvas.enemies[k].getHeight()+2;
                                traps[i][2] = 2;
                                // Code 5 puts the enemy out of later trap and drop tests, and the
                                // kill is counted.
                                GameCanvas.enemies[k].code=5;
                                GameCanvas.enemies[k].step=0;
                                // Marks this enemy's spawn entry as used so it is not spawned
                                // again on reload; enemySlots column 7 holds the enemy table row.
                                Level.enemyTable[enemySlots[k][7]][1] = -1;
                                Level.enemyTable[enemySlots[k][7]][2] = -1;
                                GameCanvas.killCount++;
                                GameCanvas.alertEnemies(traps[i][0],traps[i][1]);
                            }
                        }
                    }
                }
                // drawTraps draws all traps, and this call is made once for each occupied trap
                // row.
                drawTraps(GameCanvas.offscreenGraphics);
            }
        }
    }
    
    
    /**
     * Moves each active enemy shot by shotSpeed, hits the actor, stops at walls or is removed when
     * out of view, then draws all shots.
     */
    public static void updateShots(Actor a) {
        for (int i=0;i<shots.length;i++) {
            if (shots[i][2] == 1 || shots[i][2]==2) {
                // Within this branch the state is 1 or 2, so the last argument is always 1.
                int[] tileIndex = GameCanvas.tileIndexFor(shots[i][0],shots[i][1]+shotSpeed,shotW,shotH,shots[i][2]==0?2:1);
                // State 1 moves left and state 2 moves right.
                shots[i][0] = (shots[i][2] == 1)?(shots[i][0]-=shotSpeed):(shots[i][0]+=shotSpeed);
                //if it hits the actor
                if (GameCanvas.overlaps(shots[i][0],shots[i][1],shotW,shotH,a.x,a.y,a.getWidth(),a.getHeight()) && a.code!=26 && a.code!=10 && a.code != 32
                        && a.code != 21 && a.code!=22 && a.code != 23 && a.code!=31 && a.code != 33
                        && a.code != 24 && a.code != 43 && a.code !=34 && a.speed>0) {
                    // Reached only when the actor's code is outside the excluded list and its
                    // speed is positive.
                    if (GameScreens.soundOn) Sound2.sounds[3].play(1);
                    shots[i][0]=shots[i][1]=shots[i][2]=0;
                    // Codes 1, 3, 9, 18 and 20 become 22; code 5 becomes 11 and is pushed half a
                    // width in the facing direction; any other code becomes 21.
                    if (a.code == 1 || a.code == 20 || a.code == 9 || a.code ==3 || a.code==18) {
                        a.code = 22; 
                    }else if (a.code == 5) {
                        a.code = 11;
                        if (a.forward) {
                            a.x+=a.getWidth()/2;
                        }else {
                            a.x-=a.getWidth()/2;
                        }
                    }else {
                        a.code = 21; 
                    }
                    // Every hit also takes 50 speed and restarts the actor's step.
                    a.speed-=50;
                    a.step=0;
                }else if (GameCanvas.isBlocked(shots[i][0]+(shots[i][2]==0?-shotSpeed:-shotSpeed),shots[i][1],shotW,shotH,shots[i][2]==0?2:1)) {
                    // Snaps the shot to the tile edge: with state 1 or 2 this is the column's left
                    // edge minus half a width, e.g. column 5 gives 75; state 0 keeps the position
                    // but drawShots no longer draws it.
                    shots[i][0] = (shots[i][2]==0)?(((tileIndex[1]+1))*tileWidth+shotW/2):(tileIndex[1]*tileWidth-shotW/2);
                    shots[i][2] = 0;
                }else if (!inView(shots[i][0],shots[i][1],shotW,shotH)) {
                    // Shots outside inView are removed by zeroing their row.
                    shots[i][0]=shots[i][1]=shots[i][2]=0;
                }
            }
        }
        drawShots(GameCanvas.offscreenGraphics);
    }
    
    /**************************************************************************
     * CENTER ON - top-left corner for a frame anchored at its bottom centre
     **************************************************************************
     */
    public static void centerOn(int[] drawAt, int[] pos, int w, int h) {
        // E.g. w 24, h 48 at (100, 150) gives (88, 102); drawAt and pos may be the same array,
        // since each element is read before it is written.
        drawAt[0] = pos[0]-w/2;
        drawAt[1] = pos[1]-h;
    }
    
    /**************************************************************************/
    //Draw map objects
    /**************************************************************************/
    private static void drawObjects(Graphics g) {
        // Scratch point reused for every object's top-left.
        int[] drawAt = new int[2];
        //Draw sprites
        for (int i=0;i<scenery.length;i++) {
            // Only scenery types 0 to 14 with a positive x are drawn.
            if (scenery[i][2]<=14 && scenery[i][0]>0) {
                drawAt[0] = scenery[i][0];
                drawAt[1] = scenery[i][1];
                
                centerOn(drawAt,scenery[i],frameRects[5+scenery[i][2]][2],frameRects[5+scenery[i][2]][3]);
                
                // Types 0 to 10 come from spriteSheet; 11 to 14 come from npcSheet and are drawn
                // one pixel higher.
                if (scenery[i][2] < 11) {
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[5+scenery[i][2]][0]
                            ,frameRects[5+scenery[i][2]][1],frameRects[5+scenery[i][2]][2]
                            ,frameRects[5+scenery[i][2]][3]);
                }else {
                    drawRegion(g,npcSheet,drawAt[0],drawAt[1]-1,frameRects[5+scenery[i][2]][0]
                            ,frameRects[5+scenery[i][2]][1],frameRects[5+scenery[i][2]][2]
                            ,frameRects[5+scenery[i][2]][3]);
                }
            }
        }
        
        for (int i=0;i<boxes.length;i++) {
            if (boxes[i][0]>0) {
                drawAt[0] = boxes[i][0];
                drawAt[1] = boxes[i][1];
                centerOn(drawAt,boxes[i],frameRects[0][2],frameRects[0][3]);
                drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[0][0]
                            ,frameRects[0][1],frameRects[0][2],frameRects[0][3]);
            }
        }
        
        for (int i=0;i<hidingPlaces.length;i++) {
            if (hidingPlaces[i][0]>0) {
                drawAt[0] = hidingPlaces[i][0];
                drawAt[1] = hidingPlaces[i][1];
                centerOn(drawAt,hidingPlaces[i],frameRects[1][2],frameRects[1][3]);
                drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[1][0]
                            ,frameRects[1][1],frameRects[1][2],frameRects[1][3]);
            }
        }
        
        for (int i=0;i<doors.length;i++) {
            if (doors[i][0]>0) {
                drawAt[0] = doors[i][0];
                drawAt[1] = doors[i][1];
                centerOn(drawAt,doors[i],frameRects[2][2],frameRects[2][3]);
                drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[2][0]
                            ,frameRects[2][1],frameRects[2][2],frameRects[2][3]);
            }
        }
        
        
        for (int i=0;i<chains.length;i++) {
            if (chains[i][0]>0) {
                for (int j=0;j<chainLinks;j++) {
                    // Links stack upward by one link height; six 16-pixel links above y 100 have
                    // bottoms at 100, 84, 68, 52, 36 and 20.
                    drawAt[0] = chains[i][0]; drawAt[1] = chains[i][1]-j*frameRects[5][3];
                    centerOn(drawAt,drawAt,frameRects[5][2],frameRects[5][3]);
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[5][0]
                                ,frameRects[5][1],frameRects[5][2],frameRects[5][3]);
                }
            }
        }
        
        for (int i=0;i<stairs.length;i++) {
            if (stairs[i][0]>0) {
                // When the second point lies left of the first, the stairs go up and to the left;
                // otherwise up and to the right, drawn mirrored.
                if (stairs[i][2]<stairs[i][0]) {
                    // End pieces are drawn at both points, shifted 11 pixels left of each point
                    // for this direction.
                    drawAt[0] = stairs[i][0]-8; drawAt[1] = stairs[i][1]-frameRects[4][3];
                    drawAt[0]-=3;
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[4][0]
                                ,frameRects[4][1],frameRects[4][2],frameRects[4][3]);
                    
                    drawAt[0] = stairs[i][2]-4; drawAt[1] = stairs[i][3]-frameRects[4][3];
                    drawAt[0]-=3;
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[4][0]
                                ,frameRects[4][1],frameRects[4][2],frameRects[4][3]);
                    for (int j=0;j<stairSteps;j++) {
                        // Each step is drawn one frame width across and up; vertical spacing
                        // also uses the frame width, starting three widths above the anchor.
                        drawAt[0] = stairs[i][0]-(j+1)*frameRects[3][2]-8; drawAt[1] = stairs[i][1]-(j+3)*frameRects[3][2];
                        drawAt[0]-=3;
                        drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[3][0]
                                ,frameRects[3][1],frameRects[3][2],frameRects[3][3]);
                    }
                }else {
                    // For rising-right stairs the end pieces are shifted right by 3 from the same
                    // offsets.
                    drawAt[0] = stairs[i][0]-4; drawAt[1] = stairs[i][1]-frameRects[4][3];
                    drawAt[0]+=3;
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[4][0]
                                ,frameRects[4][1],frameRects[4][2],frameRects[4][3]);
                    drawAt[0] = stairs[i][2]-8; drawAt[1] = stairs[i][3]-frameRects[4][3];
                    drawAt[0]+=3;
                    drawRegion(g,spriteSheet,drawAt[0],drawAt[1],frameRects[4][0]
                                ,frameRects[4][1],frameRects[4][2],frameRects[4][3]);
                    for (int j=0;j<stairSteps;j++) {
                        // E.g. j 0 with a 16-wide step puts it 11 right of x1 and 48 above y1,
                        // mirrored so it faces the other way.
                        drawAt[0] = stairs[i][0]+j*frameRects[3][2]+8; drawAt[1] = stairs[i][1]-(j+3)*frameRects[3][2];
                        drawAt[0]+=3;
                        drawRegionMirrored(g,spriteSheet,drawAt[0],drawAt[1],frameRects[3][0],frameRects[3][1],frameRects[3][2],frameRects[3][3]);
                    }
                }
            }
        }
        
        //Draw the flag marker when it is on screen
        if (GameCanvas.playerPos[0]==Level.exitLayer && toScreen(Level.flagX, Level.flagY)[0]>0 && toScreen(Level.flagX, Level.flagY)[0]<screenWidth
                && toScreen(Level.flagX, Level.flagY)[1]>0 && toScreen(Level.flagX, Level.flagY)[1]<screenHeight) {
            // playerPos[0] is the current layer, and the flag shows only on Level.exitLayer while
            // its screen point is strictly inside; it is drawn from frame 20, 8 left and 15 up.
            drawRegion(g,spriteSheet,toScreen(Level.flagX, Level.flagY)[0]-8,toScreen(Level.flagX, Level.flagY)[1]-15, frameRects[20][0],
                    frameRects[20][1],frameRects[20][2],frameRects[20][3]);
        }
    }
    /**************************************************************************
     * DRAW REGION
     **************************************************************************
     */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int x, int y, int w, int h) {
        // Clips to the destination and draws the whole sheet offset by (x, y), so only the wanted
        // frame shows.
        g.setClip(dx, dy, w, h);
        g.clipRect(dx,dy,w,h);
        g.drawImage(img, dx-x, dy-y, 0);
        // Resets to the full screen rather than the earlier clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    static void drawRegionMirrored(Graphics g, Image img, int dx, int dy, int x, int y, int w, int h) {
        // Only the clip size is kept; the restore puts the clip back at origin 0, 0.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(dx, dy, w, h);
        g.clipRect(dx,dy,w,h);
        // Flipping mirrors the sheet, so source column x lands img width - x - w from the left;
        // e.g. on a 100-wide sheet, x 49 and w 16 give an offset of 35.
        dg.drawImage(img,dx-(img.getWidth()-x-w),dy-y,0, DirectGraphics.FLIP_HORIZONTAL);
        g.setClip(0, 0, clipWidth, clipHeight);
    }
    

    /**************************************************************************
     * Scroll to Tile - subsection of tile image calculation
     **************************************************************************
     */
    private static void scrollToTile(int tileNum) {
        // Row-major tile lookup; e.g. on a 128-wide sheet (8 tiles), tile 19 is column 3, row 2,
        // so the scroll is (48, 32).
        int startY;
        int startX;
        int imageTilesWide = (tileImage.getWidth()/tileWidth);
        startX = tileNum%imageTilesWide;
        startY = tileNum/imageTilesWide;
        scrollX = startX*tileWidth;
        scrollY = startY*tileHeight;
    } 
    /**
     * Subtracts the camera's pixel origin; e.g. camera (10, 3) subtracts (160, 48). A new array is
     * returned on each call.
     */
    public static int[] toScreen(int x, int y) {
        int[] pos = new int[2];
        pos[0]=cameraTile[0]*tileWidth;
        pos[1]=cameraTile[1]*tileHeight;
        pos[0] = x-pos[0];
        pos[1]= y-pos[1];
        return pos;
    }
    /**
     * Inverse of toScreen, adding the camera's pixel origin.
     */
    public static int[] toWorld(int x, int y) {
        int[] pos = new int[2];
        pos[0]=cameraTile[0]*tileWidth;
        pos[1]=cameraTile[1]*tileHeight;
        pos[0] = x+pos[0];
        pos[1]= y+pos[1];
        return pos;
    }
    
    	
    public static void saveRestartPoint(Actor a) {
        // A continue restarts the player here: codes 11 and 29 give code 11, codes 14 and 15 code
        // 13 placed 10 pixels lower, code 3 code 1 and all others code 0.
        if (a.code == 29) {
            restartCode = 11;
            restartX = a.x; restartY = a.y;
        }else if (a.code == 14 || a.code == 15) {
            restartCode = 13;
            restartX = a.x;
            restartY = a.y+10;
        }else if (a.code == 11) {
            restartCode = 11;
            restartX = a.x; restartY = a.y;
        }else {
            if (a.code == 3) restartCode = 1; else restartCode = 0;
            restartX = a.x; restartY = a.y;
        }
        // Facing is stored in every case.
        restartForward = a.forward;
    }
    
    /**
     * Resets input state, then empties every array before loading, since collectEntries overwrites
     * only the rows it fills.
     */
    public static void restartLevel() {
        GameCanvas.stunned = false;
        GameCanvas.pendingKey = -99;
        GameCanvas.releasedKey = -99;
        clearLevel();
        loadLevel();
    }
    /**************************************************************************
     * LOAD LEVEL
     **************************************************************************
     */
    static void loadLevel() {
        int x=cameraTile[0];
        int y=cameraTile[1];
        // A camera tile outside the map range leaves everything unchanged.
        if(!(x>=0 && x<=Level.mapWidth) || !(y >=0 && y<=Level.mapHeight)) return;
        for(int ty=0;ty<tileMap.length;ty++) {
            for(int tx=0;tx<tileMap[0].length;tx++) {
                // Tiles come from layer playerPos[0], indexed [row][column], starting at the
                // camera tile.
                int mapTile = Level.tileLayers[GameCanvas.playerPos[0]][y][x];
                tileMap[ty][tx] = mapTile;
                x++;
            }
            y++;
            x=cameraTile[0];
        }
        // The first argument is the number of points per entry: 2 for stairs and chains, 1 for the
        // rest.
        collectEntries(1,hidingPlaces,Level.hidingTable);
        collectEntries(1,doors,Level.doorTable);
        collectEntries(2,stairs,Level.stairTable);
        collectEntries(2,chains,Level.chainTable);
        collectEntries(1,boxes,Level.boxTable);
        collectEntries(1,drops,Level.dropTable);
        collectEntries(1,traps,Level.trapTable);
        collectEntries(1,coins,Level.coinTable);
        collectEntries(1,scenery,Level.sceneryTable);
        collectEntries(1,triggers,Level.triggerTable);
        collectEntries(1,pages,Level.pageTable);
        // Enemies are initialised only after the other entries are collected.
        loadEntities();
        // The tile window is painted into backBuffer once per load.
        drawTiles(bufferGraphics);
        if (GameCanvas.player.active) {
            GameCanvas.player.active = false;
            GameCanvas.player.code = 0;
        }
    }
    /**************************************************************************
     * CLEAR LEVEL
     **************************************************************************
     */
    static void clearLevel() {
        // Fills the window with tile 1 and the bottom row with tile 0 until loadLevel copies the
        // real tiles.
        for(int ty=0;ty<tileMap.length;ty++) {
            for(int tx=0;tx<tileMap[0].length;tx++) {
                if (ty==tileMap.length-1) {
                    tileMap[ty][tx] = 0;
                }else {
                    tileMap[ty][tx] = 1;
                }
            }
        }
        clearArray(hidingPlaces);
        clearArray(doors);
        clearArray(stairs);
        clearArray(chains);
        clearArray(shots);
        clearArray(traps);
        clearArray(drops);
        clearArray(coins);
        clearArray(boxes);
        clearArray(scenery);
        clearArray(triggers);
        clearArray(pages);
        clearArray(enemySlots);
        for (int j=0;j<playerShot.length;j++) {
            playerShot[j] = 0;
        }
        // Clears the pending reset request once every array is emptied.
        GameCanvas.pendingReset=false;
    }
    
    /**
     * Uses row 0's length for every row.
     */
    static void clearArray(int[][] a) {
        for(int ty=0;ty<a.length;ty++) {
            for(int tx=0;tx<a[0].length;tx++) {
                a[ty][tx] = 0;
            }
        }
    }
    
    /**
     * An entry on the current layer is kept when any of its x points lies strictly inside the
     * screen. All its points are converted, and the remaining columns are copied one place left
     * because the layer column is dropped; e.g. with one point, {layer, wx, wy, a, b} becomes {sx,
     * sy, a, b}.
     */
    static int collectEntries(int x, int colOffset[][],int table[][]) {
        int[] pos = new int[2];
        int filled=0;
        for(int s=0;s<table.length;s++) {
            if (table[s][0]==GameCanvas.playerPos[0]) {
                for(int k=0;k<x;k++) {
                    pos = toScreen(table[s][k*2+1],table[s][k*2+2]);
                    if (pos[0] > 0 && pos[0]<screenWidth) {
                        if (pos[1] > 0 && pos[1]<screenHeight) {
                            for(int a=0;a<x;a++) {
                                pos = toScreen(table[s][a*2+1],table[s][a*2+2]);
                                colOffset[filled][a*2]=pos[0];
                                colOffset[filled][a*2+1]=pos[1];
                            }
                            for(int b=x*2+1;b<table[0].length;b++) {
                                colOffset[filled][b-1] = table[s][b];
                            }
                            filled++;
                            break;
                        }
                    }
                }
            }
        }
        // Returns the number of rows written; rows past it keep their earlier values.
        return filled;
    }
    static void loadEntities() {
        collectEntries(1,enemySlots,Level.enemyTable);
        for (int a=0;a<enemySlots.length;a++) {
            // Every slot is initialised, zeroed ones included, with column 3 > 0 passed as the
            // boolean flag and column 4 as the fifth argument.
            GameCanvas.enemies[a].init(enemySlots[a][0],enemySlots[a][1],0,0,enemySlots[a][4],enemySlots[a][3]>0,false);
        }
    }
    
    
    /**
     * Treats x as the centre and y as the bottom: with w 16, x from -7 to canvasWidth+7 is in
     * view, and y from 1 to canvasHeight+h-1.
     */
    static boolean inView(int x,int y, int w, int h) {
        if (x<GameCanvas.canvasWidth+w/2 && x>0-w/2 && y<GameCanvas.canvasHeight+h && y>0) return true;
        return false;
    }
}
