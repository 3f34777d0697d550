/*
 * Drives the story screens through a Phone, reading the live story object by reflection. It covers
 * the intro from the menu and its replay, Continue on the results moving to the next stage, and
 * the ending with its closing scroll, both first time and replayed. Each phase is awaited, then
 * its dialog, then a key skips it. Each test assigns its own phone, and the @After method closes
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class StoryTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Fields are read from whatever story object GameCanvas holds at the moment of the call, so
     * the helpers still work if that object is replaced.
     */
    int story(String field) {
        return phone.i(phone.get("GameCanvas", "story"), field);
    }

    boolean scrolling() {
        return (Boolean) phone.get(phone.get("GameCanvas", "story"), "active");
    }

    /** Waits for an animation phase to end in its dialog, then skips the dialog. */
    void phaseThenDialog(int n) throws Exception {
        // The dialog index reaching n only counts once phase n itself has been reached, and one
        // frame passes before the skip key arrives.
        phone.waitFor(() -> story("phase") == n);
        phone.waitFor(() -> story("dialogIndex") == n);
        phone.frames(1);
        phone.press(-7);
    }

    /** Plays stage n from stage select to its results, catching its guard on the way. */
    void clear(int n) throws Exception {
        phone.startStage(n);
        phone.catchTheGuard();
        phone.runToTheExit();
        phone.waitForTheTotal();
    }

    @Test
    public void introPlaysItsPhasesAndDialogsThenStageOne() throws Exception {
        phone = Phone.menu();
        // Two presses open the story screen, which starts scrolling, and -7 stops the scroll.
        phone.press(-5, -5);
        assertEquals(61, phone.i("GameCanvas", "screen"));
        assertTrue(scrolling());
        phone.press(-7);
        assertFalse(scrolling());
        for (int n = 0; n < 3; n++) {
            phaseThenDialog(n);
        }
        // Dialog 3 isn't skipped: -5 is pressed until it moves on, which leaves the story at phase
        // 4 and then loads stage 1.
        phone.waitFor(() -> story("dialogIndex") == 3);
        while (story("dialogIndex") == 3) {
            phone.press(-5);
        }
        assertEquals(4, story("phase"));
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 60);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        assertEquals(1, phone.i("StageLoader", "stageTarget"));
        phone.frames(2);
        phone.press(-7, -2, -2, -2, -5, -5);
        assertEquals(40, phone.i("GameCanvas", "screen"));
        phone.press(-5, -2, -2, -2);
        assertEquals(4, phone.i("GameScreens", "scrollOffset"));
        phone.press(-5);
        assertEquals(55, phone.i("GameCanvas", "targetScreen"));
        phone.press(-5);
        // Here the intro is replayed from the menu with saveVersion 0, and skipping it again leads
        // back to screen 60.
        assertEquals(61, phone.i("GameCanvas", "screen"));
        assertEquals(0, phone.i("GameCanvas", "saveVersion"));
        phone.press(-7);
        phone.waitFor(() -> story("phase") == 0);
        phone.frames(1);
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 60);
    }

    @Test
    public void continueOnTheResultsLoadsTheNextStage() throws Exception {
        phone = Phone.menu();
        clear(3);
        // Continue loads stage 4 onto screen 60; once it is playable, the camera and pageCount are
        // back at 0.
        phone.press(-6);
        assertEquals(60, phone.i("GameCanvas", "screen"));
        assertEquals(4, phone.i("StageLoader", "stageTarget"));
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        assertEquals(0, phone.camera());
        assertEquals(0, phone.i("GameCanvas", "pageCount"));
    }

    @Test
    public void endingPlaysItsPhasesAndDialogsThenTheClosingScroll() throws Exception {
        phone = Phone.start();
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "targetScreen") == 40);
        clear(4);
        phone.press(-6);
        // Clearing stage 4 leads into the story at phase 5 rather than to the next stage.
        assertEquals(61, phone.i("GameCanvas", "screen"));
        assertEquals(1, story("introStage"));
        for (int n = 5; n < 9; n++) {
            phaseThenDialog(n);
        }
        phone.waitFor(() -> story("phase") == 9);
        phone.waitFor(() -> story("dialogIndex") == 9);
        // The phase-9 dialog is pressed through until the closing scroll starts, with its 46 text
        // lines and the second player started.
        while (!scrolling()) {
            phone.press(-5);
        }
        assertEquals(46, ((String[][]) phone.get("GameCanvas", "textLines")).length);
        Player tune = (Player) Array.get(phone.get("Sound2", "players"), 1);
        assertEquals(Player.STARTED, tune.getState());
        phone.waitFor(() -> story("scrollY") < 80);
        assertTrue(scrolling());
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 40);
        assertEquals(40, phone.i("GameCanvas", "targetScreen"));

        // On a replay, skipping at phase 5 goes straight to the scroll, and a second -7 ends it.
        clear(4);
        phone.press(-6);
        phone.waitFor(() -> story("phase") == 5);
        phone.frames(1);
        phone.press(-7);
        assertTrue(scrolling());
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 40);
    }
}
