/*
 * Plays the intro and ending cutscenes: a scrolling text crawl, scripted actor animations and
 * paged dialog boxes, all driven once per frame by paint. Three flags share the work: active runs
 * drawScroll, a phase of 0 or above runs drawPhase, and a dialogIndex of 0 or above runs drawText.
 * Each phase's animation ends by calling showDialog, and each finished dialog calls setPhase with
 * the next number. The intro thus runs phases 0 to 4, and the ending runs phases 5 to 9 before its
 * closing crawl. Each part that runs reads GameCanvas.pendingKey and then resets it to -99.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Story {

    int introStage; //below 1 = intro, otherwise ending
    Image background;
    int counter = 0;
    /**
     * -1 means no animation is running; showDialog and the skip key set it to -1.
     */
    int phase = 0;
    /**
     * -1 means no dialog box is shown; otherwise this is the step passed to showDialog.
     */
    int dialogIndex = -1;
    /**
     * True while a text crawl runs; drawPhase and drawText do nothing while it is set.
     */
    boolean active = false;
    /**
     * enter resets this to the full screen height.
     */
    int scrollY = Stage.screenHeight / 3 * 2;
    /**
     * Vertical spacing of crawl lines in pixels, the same 13 pixels that drawText uses.
     */
    int lineHeight = 13;
    Image bossImage;
    Image endImage;
    Actor actor;
    /**
     * Created by enter only for the ending, and used by phases 7 to 9.
     */
    Actor actor2;

    /**
     * A step below 1 starts the intro with its opening crawl; any other step starts the ending
     * directly at phase 5.
     */
    public void enter(int step) {
        introStage = step;
        actor = new Actor();
        // Kind 3 gets speed 50 in init.
        actor.init(110, 200, 0, 0, 3, true, false);
        GameCanvas.offscreenGraphics.setColor(0, 0, 0);
        GameCanvas.offscreenGraphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);
        // The crawl text starts at the bottom edge and rises from there.
        scrollY = Stage.screenHeight;
        if (introStage < 1) {
            phase = 0;//first scene
            active = true;
            GameCanvas.pageIndex = 0;
            GameCanvas.lineIndex = 0;
            GameCanvas.wrapText(GameCanvas.texts, 83, 1, 144);
            // A failed image load leaves the image null and is ignored.
            try {
                background = Image.createImage("/map/First.png");
            } catch (Exception e) {
            }
        } else {
            phase = 5;
            // There is no crawl first, so drawPhase starts the animation on the first paint.
            active = false;
            actor2 = new Actor();
            actor2.init(110, 200, 0, 0, 3, false, false);
            try {
                background = Image.createImage("/map/Last.png");
                endImage = Image.createImage("/End.png");
            } catch (Exception e) {
            }

        }
        try {
            bossImage = Image.createImage("/boss.png");
        } catch (Exception e) {
        }
        GameCanvas.player.forward = true;
        GameCanvas.player.x = 35;
        GameCanvas.player.y = 200;
        // paint restores 16 when the story ends.
        GameCanvas.frameDelay = 10;
        // In the intro the phase 0 animation waits for the crawl, because drawPhase returns while
        // active is set.
        setPhase(phase);
    }

    /**
     * Player sequences come from stateTable row 1 at the phase number, actor sequences at phase +
     * 9 and actor2 sequences at phase + 12, so phase 7 plays actor sequence 16 and actor2 sequence
     * 19. A number with no case only sets phase.
     */
    public void setPhase(int next) {
        dialogIndex = -1;
        phase = next;
        switch (phase) {
            case 0: //first
                GameCanvas.player.playSequence(1, phase);
                actor.playSequence(1, phase + 9);
                actor.x = 20;
                actor.y = 200;
                break;
            case 1:
                GameCanvas.player.playSequence(1, phase);
                actor.playSequence(1, phase + 9);
                actor.x = 170;
                actor.y = 172;
                break;
            case 2:
                GameCanvas.player.playSequence(1, phase);
                actor.playSequence(1, phase + 9);
                break;

            case 3:
            case 4:
            case 6:
                GameCanvas.player.playSequence(1, phase);
                actor.playSequence(1, phase + 9);
                break;

            case 5:
                GameCanvas.player.playSequence(1, phase);
                actor.playSequence(1, phase + 9);
                actor.x = 125;
                actor.y = 201;
                GameCanvas.player.x = 20;
                GameCanvas.player.y = 200;
                break;

            // The player is not replayed here. actor2 stands in at the player's spot, and
            // drawPhase draws actor2 instead of the player in phases 7 and 8.
            case 7:
                actor.playSequence(1, phase + 9);
                actor2.playSequence(1, phase + 12);
                actor2.x = GameCanvas.player.x;
                actor2.y = GameCanvas.player.y;
                actor2.forward = true;
                break;
            case 8:
                actor.playSequence(1, phase + 9);
                actor2.playSequence(1, phase + 12);
                break;

            case 9:
                // The player plays sequence 7, not 9, and takes over actor2's final position.
                GameCanvas.player.playSequence(1, 7);
                GameCanvas.player.x = actor2.x;
                GameCanvas.player.y = actor2.y;
                actor.playSequence(1, phase + 9);
                break;
        }
    }

    public void showDialog(int step) { //show a certain part of dialog text
        // Setting phase to -1 stops drawPhase, and the page and line reset so drawText starts at
        // the top of the new text.
        phase = -1;
        dialogIndex = step;
        counter = 0;
        GameCanvas.pageIndex = 0;
        GameCanvas.lineIndex = 0;
        // Step 4 has no case: phase 4 ends the intro without a dialog.
        switch (step) {
            case 0:
                GameCanvas.wrapText(GameCanvas.texts, 48, 5, 168);
                break;
            case 1:
                GameCanvas.wrapText(GameCanvas.texts, 53, 6, 168);
                break;
            case 2:
                GameCanvas.wrapText(GameCanvas.texts, 59, 2, 168);
                break;
            case 3:
                GameCanvas.wrapText(GameCanvas.texts, 61, 5, 168);
                break;
            case 5:
                GameCanvas.wrapText(GameCanvas.texts, 66, 3, 168);
                break;
            case 6:
                GameCanvas.wrapText(GameCanvas.texts, 69, 2, 168);
                break;
            case 7:
                GameCanvas.wrapText(GameCanvas.texts, 71, 2, 168);
                break;
            case 8:
                GameCanvas.wrapText(GameCanvas.texts, 73, 3, 168);
                break;
            case 9:
                GameCanvas.wrapText(GameCanvas.texts, 76, 2, 168);
                break;
        }
    }

    public void drawPhase(Graphics g) {
        if (phase < 0 || active) {
            return;
        }
        // The screen receives the offscreen buffer as the previous call left it, and the
        // background is then redrawn into the buffer for this frame.
        g.drawImage(GameCanvas.offscreenImage, 0, 0, 20);
        GameCanvas.offscreenGraphics.drawImage(background, 0, 0, 0);
        switch (phase) {
            case 0: //first
            case 4:
                GameCanvas.player.render();
                actor.render();

                // Both sequences advance together, and the phase ends as soon as either one has
                // ended.
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    if (phase == 4) { //quit
                        phase = -1;
                    } else {
                        showDialog(phase);
                    }
                }
                break;
            case 1:
                GameCanvas.player.render();
                actor.render();
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegionMirrored(GameCanvas.offscreenGraphics, bossImage, 14, 162, 187, 59, 12, 38); //boss
                }
                // With ||, when the player's call returns true, the actor's call is not made in
                // that frame.
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
            case 2:
                GameCanvas.player.render();
                actor.render();
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegionMirrored(GameCanvas.offscreenGraphics, bossImage, 14, 162, 187, 59, 12, 38); //boss
                }

                // Steps 3 to 7 draw an item from a strip spaced 9 pixels apart; step 5 takes x =
                // 44 + 2 * 9 = 62.
                if (GameCanvas.player.step > 2 && GameCanvas.player.step < 8) {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, Stage.itemSheet, 44 + (GameCanvas.player.step - 3) * 9, 168, 11, 0, 7, 4);
                }
                if (GameCanvas.player.step == 8) {
                    // Sound2.sounds must hold at least two entries.
                    Sound2.sounds[1].play(1);
                }
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
            case 3:
                GameCanvas.player.render();
                actor.render();
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegionMirrored(GameCanvas.offscreenGraphics, bossImage, 14, 162, 187, 59, 12, 38); //boss
                }
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
            case 5:
            case 6:
                // The boss is drawn before the actors, so they appear on top of it.
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, bossImage, 136, 182, 134, 75, 19, 19); //boss
                }
                GameCanvas.player.render();
                actor.render();
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    if (phase == 4) { //quit
                        phase = -1;
                    } else {
                        showDialog(phase);
                    }
                }
                break;
            case 7:
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, bossImage, 136, 182, 134, 75, 19, 19); //boss
                }
                actor2.render();
                actor.render();
                if (actor2.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
            case 8:
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 100) {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, bossImage, 136, 182, 134, 75, 19, 19); //boss
                }
                actor.render();
                actor2.render();
                // screen flash while the actor's animation is in these step ranges
                if (actor.step > 41 && actor.step < 47) {
                    // The polygon fills the whole screen in white. Steps 42 to 46 use alpha 0x90,
                    // steps 47 to 58 are opaque, and steps 59 to 65 use 0x90 again.
                    GameCanvas.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x90FFFFFF);
                }
                if (actor.step > 46 && actor.step < 59) {
                    GameCanvas.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0xFFFFFFFF);
                }
                if (actor.step > 58 && actor.step < 66) {
                    GameCanvas.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x90FFFFFF);
                }

                // actor2 is advanced first; if it ends, actor is not advanced in that frame.
                if (actor2.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
            case 9:
                // From the player's step 14 on, a different region of bossImage is drawn.
                if (GameCanvas.player.step >= 0 && GameCanvas.player.step < 14) {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, bossImage, 136, 182, 134, 75, 19, 19); //boss
                } else {
                    Stage.drawRegion(GameCanvas.offscreenGraphics, bossImage, 139, 165, 187, 59, 12, 38);
                }
                actor.render();
                GameCanvas.player.render();
                if (GameCanvas.player.advanceFrame() || actor.advanceFrame()) {
                    showDialog(phase);
                }
                break;
        }
        // Ends the phase and the dialog at once. The intro then finishes, while the ending jumps
        // to its closing crawl and starts track 1 if sound is on.
        if (GameCanvas.pendingKey == -7) { //skip
            phase = -1;
            dialogIndex = -1;
            if (introStage < 1) {
                active = false;
            } else {
                if (GameScreens.soundOn) {
                    try {
                        Sound2.players[1].setLoopCount(1);
                        Sound2.players[1].start();
                    } catch (Exception e) {
                    }
                }

                active = true;
                GameCanvas.pageIndex = 0;
                GameCanvas.lineIndex = 0;
                GameCanvas.wrapText(GameCanvas.texts, 85, 46, 144);
            }
        }
        // The key is consumed so the next part does not see it again.
        GameCanvas.pendingKey = -99;
    }
    /**
     * Corners of the whole screen, used for the flash in phase 8.
     */
    int[] polyX = new int[]{0, Stage.screenWidth, Stage.screenWidth, 0};
    int[] polyY = new int[]{0, 0, Stage.screenHeight, Stage.screenHeight};

    public void drawText(Graphics g) { //dialog text box
        g.setFont(GameScreens.font);
        if (dialogIndex < 0 || active) {
            return;
        }
        // The scene is drawn 60 pixels higher, and two 62-pixel black bands above and below it
        // hold the text.
        g.drawImage(GameCanvas.offscreenImage, 0, -60, 20);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Stage.screenWidth, 62);
        g.fillRect(0, 146, Stage.screenWidth, 62);
        //左右側 按键
        Stage.drawRegion(g, GameScreens.uiImage, 2, Stage.screenHeight - 7, 180, 245, 4, 6);
        Stage.drawRegion(g, GameScreens.uiImage, Stage.screenWidth - 7, Stage.screenHeight - 7, 185, 245, 5, 6);
        int textY = 3;
        // Text goes in the top band when atBottom is set and in the lower band otherwise. atBottom
        // flips at each page, so pages alternate between the bands.
        if (!GameCanvas.atBottom) {
            textY = 150;
        }
        g.setColor(255, 255, 255);
        // Draws up to four lines of the page, starting at lineIndex, 13 pixels apart.
        g.drawString(GameCanvas.textLines[GameCanvas.pageIndex][GameCanvas.lineIndex], 5, textY, Graphics.LEFT | Graphics.TOP);

        if (GameCanvas.lineIndex + 1 < GameCanvas.textLines[GameCanvas.pageIndex].length) {
            g.drawString(GameCanvas.textLines[GameCanvas.pageIndex][GameCanvas.lineIndex + 1], 5, textY + 13, Graphics.LEFT | Graphics.TOP);
        }
        if (GameCanvas.lineIndex + 2 < GameCanvas.textLines[GameCanvas.pageIndex].length) {
            g.drawString(GameCanvas.textLines[GameCanvas.pageIndex][GameCanvas.lineIndex + 2], 5, textY + 26, Graphics.LEFT | Graphics.TOP);
        }
        if (GameCanvas.lineIndex + 3 < GameCanvas.textLines[GameCanvas.pageIndex].length) {
            g.drawString(GameCanvas.textLines[GameCanvas.pageIndex][GameCanvas.lineIndex + 3], 5, textY + 39, Graphics.LEFT | Graphics.TOP);
        }
        if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == 53) {
            GameCanvas.lineIndex += 4;
        }
        if (GameCanvas.lineIndex >= GameCanvas.textLines[GameCanvas.pageIndex].length) { //if beyond this page, go to next page
            GameCanvas.lineIndex = 0;
            GameCanvas.pageIndex++;
            GameCanvas.atBottom = !GameCanvas.atBottom;
        }
        if (GameCanvas.pendingKey == -7) { //skip
            // Jumps past the last page so the check below ends the dialog.
            GameCanvas.pageIndex = GameCanvas.textLines.length;
        }
        if (GameCanvas.pageIndex >= GameCanvas.textLines.length) {
            // Dialog 9 is the last one. Ending it starts track 1 when sound is on and begins the
            // closing crawl.
            if (dialogIndex + 1 == 10) { //END
                dialogIndex = -1;
                active = true;
                if (GameScreens.soundOn) {
                    try {
                        Sound2.players[1].setLoopCount(1);
                        Sound2.players[1].start();
                    } catch (Exception e) {
                    }
                }
                GameCanvas.pageIndex = 0;
                GameCanvas.lineIndex = 0;
                GameCanvas.wrapText(GameCanvas.texts, 85, 46, 144);
            } else {
                // Every other finished dialog starts the next phase, which ends by showing its own
                // dialog.
                setPhase(dialogIndex + 1);
            }
        }
        GameCanvas.pendingKey = -99;
    }

//story scroll
    public void drawScroll(Graphics g) {
        g.setFont(GameScreens.font);
        // A crawl runs only while active is set.
        if (!active) {
            return;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);

        int alpha;
        if (introStage < 1) {
            // Intro lines fade by their distance from the edges: a line at y 20 gets 20 * 8 = 160,
            // and one at y 40 gets 320, which is clamped to 255.
            for (int i = 0; i < GameCanvas.textLines[0].length; i++) {
                if (scrollY + i * lineHeight < 50) {
                    alpha = (scrollY + i * lineHeight) * 8;
                } else if (scrollY + i * lineHeight > 148) {
                    alpha = (Stage.screenHeight - scrollY - i * lineHeight) * 8;
                } else {
                    alpha = 255;
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                if (alpha > 255) {
                    alpha = 255;
                }
                g.setColor(alpha, alpha, alpha);
                g.drawString(GameCanvas.textLines[0][i], 16, scrollY + i * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
            scrollY -= 2;
            // The crawl moves up 2 pixels per frame and ends once the last line has passed above y
            // 15.
            if (scrollY + lineHeight * GameCanvas.textLines[0].length < 15) {
                active = false;
            }
        } else {
            // The ending shows only the first line of each page. Its fade starts at y 90, so a
            // line at y 100 gets (100 - 90) * 10 = 100.
            for (int i = 0; i < GameCanvas.textLines.length; i++) {
                if (scrollY + i * lineHeight < 130) {
                    alpha = (scrollY + i * lineHeight - 90) * 10;
                } else if (scrollY + i * lineHeight > 168) {
                    alpha = (Stage.screenHeight - scrollY - i * lineHeight) * 10;
                } else {
                    alpha = 255;
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                if (alpha > 255) {
                    alpha = 255;
                }
                g.setColor(alpha, alpha, alpha);
                g.drawString(GameCanvas.textLines[i][0], 16, scrollY + i * lineHeight, Graphics.LEFT | Graphics.TOP);
            }
            // endImage is drawn over the text on each frame.
            g.drawImage(endImage, 0, 0, 20);
            scrollY--;
            // This crawl moves up 1 pixel per frame and ends, along with the music, once the whole
            // block is above y 98.
            if (scrollY + lineHeight * GameCanvas.textLines.length < 98) {
                active = false;
                try {
                    Sound2.players[1].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Any of these keys ends the crawl and stops track 1; exceptions are only printed.
        if (GameCanvas.pendingKey == -7 ||
                GameCanvas.pendingKey == -6 ||
                GameCanvas.pendingKey == -5 ||
                GameCanvas.pendingKey == 53) { //skip
            try {
                Sound2.players[1].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            active = false;
        }
        GameCanvas.pendingKey = -99;
    }

    public boolean paint(Graphics g) {
        // The order matters: when drawScroll clears active, drawPhase runs in the same call.
        drawScroll(g);
        drawPhase(g);
        drawText(g);
        // Once all three parts are idle, the player is deactivated, the background is released,
        // frameDelay is set back to 16 and the buffer is cleared. Returning true tells the caller
        // the story is over.
        if (dialogIndex < 0 && phase < 0 && !active) {
            GameCanvas.player.active = false;
            background = null;
            GameCanvas.frameDelay = 16;
            GameCanvas.offscreenGraphics.setColor(0, 0, 0);
            GameCanvas.offscreenGraphics.fillRect(0, 0, Stage.screenWidth, Stage.screenHeight);

            return true;
        }
        return false;
    }
}
