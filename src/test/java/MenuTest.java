/*
 * Drives the title and main menus by key presses and then reads the game's static fields. It
 * checks the targeted screen, the selected item, the settings flags, the scroll state of the text
 * pages and the best records. Each test builds its own Phone, either at the sound prompt or at the
 * main menu (screen 40), and the last test restarts the game to read back what was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

    /**
     * Every test assigns this before anything can fail, since close after each test calls it.
     */
    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    int target() {
        return phone.i("GameCanvas", "targetScreen");
    }

    @Test
    public void mainMenuCyclesItemsAndConfirmStopsTheTune() throws Exception {
        phone = Phone.start();
        // Unlike Phone.menu, which moves to no first, this confirms the prompt as it stands, and
        // the first of Sound2's players then starts.
        phone.press(-5);
        Player tune = (Player) Array.get(phone.get("Sound2", "players"), 0);
        phone.waitFor(() -> tune.getState() == Player.STARTED);
        phone.press(-1);
        assertEquals(5, phone.i("GameScreens", "menuIndex"));
        // One up gives 5 and four downs give 3, so the list wraps at six items: 5 → 0 → 1 → 2 → 3.
        phone.press(-2, -2, -2, -2);
        assertEquals(3, phone.i("GameScreens", "menuIndex"));
        // Item 3 opens the records screen (43), and leaving the title this way stops the tune.
        phone.press(-5);
        assertEquals(43, target());
        assertFalse(tune.getState() == Player.STARTED);
    }

    @Test
    public void settingsToggleSoundAndHints() throws Exception {
        phone = Phone.menu();
        // Item 1 is settings (41); sound starts off because Phone.menu answered the prompt with
        // no, so right turns it on.
        phone.press(-2, -5);
        assertEquals(41, target());
        phone.press(-4);
        assertTrue(phone.b("GameScreens", "soundOn"));
        // Left on the hints row, then on the sound row, switches each off; -7 goes back to the
        // menu.
        phone.press(-2, -3);
        assertFalse(phone.b("GameScreens", "hintsOn"));
        phone.press(-1, -3);
        assertFalse(phone.b("GameScreens", "soundOn"));
        phone.press(-7);
        assertEquals(40, target());
    }

    @Test
    public void helpAndAboutPagesScrollToTheirEnd() throws Exception {
        phone = Phone.menu();
        // Item 2 opens help (42), and down plus confirm opens its second entry, page 46.
        phone.press(-2, -2, -5, -2, -5);
        assertEquals(46, target());
        // The page holds 43 lines; after 36 downs the offset rests at 35 steps of 16, so the press
        // past the end is absorbed and the bar stops at 122.
        assertEquals(35 + 8, phone.i("GameScreens", "lineCount"));
        phone.press(-2);
        assertEquals(3, phone.i("GameScreens", "scrollBarY"));
        for (int i = 0; i < 35; i++) {
            phone.press(-2);
        }
        assertEquals(35 * 16, phone.i("GameScreens", "scrollOffset"));
        assertEquals(122, phone.i("GameScreens", "scrollBarY"));
        phone.press(-7);
        assertEquals(42, target());
        // Another path through the menus reaches page 49, which has 16 lines.
        phone.press(-7, -2, -2, -5, -5);
        assertEquals(49, target());
        assertEquals(8 + 8, phone.i("GameScreens", "lineCount"));
        phone.press(-7, -7);
        assertEquals(40, target());
    }

    @Test
    public void recordsShowBestTimesAndResetOnlyOnConfirm() throws Exception {
        // A record for the first slot is written straight into the arrays, and the records screen
        // pads its seconds to two digits, as in "3:05".
        phone = Phone.menu();
        ((byte[]) phone.get("GameCanvas", "bestMinutes"))[0] = 3;
        ((byte[]) phone.get("GameCanvas", "bestSeconds"))[0] = 5;
        phone.press(-1, -1, -1, -5);
        assertEquals(43, target());
        assertEquals("3:05", phone.get("GameScreens", "timeText1"));
        // -6 asks to reset (70) and -7 cancels, keeping the record; -6 twice confirms and sets all
        // four minute entries to 99.
        phone.press(-6);
        assertEquals(70, target());
        phone.press(-7);
        assertEquals(43, target());
        assertEquals(3, ((byte[]) phone.get("GameCanvas", "bestMinutes"))[0]);
        phone.press(-6, -6);
        assertEquals(43, target());
        assertArrayEquals(new byte[]{99, 99, 99, 99}, (byte[]) phone.get("GameCanvas", "bestMinutes"));
    }

    @Test
    public void exitSavesTheRecordsForTheNextStart() throws Exception {
        // The slot-1 records are written before exiting so that the restart can read them from the
        // file record store Phone starts with.
        phone = Phone.menu();
        ((byte[]) phone.get("GameCanvas", "bestMinutes"))[1] = 2;
        ((short[]) phone.get("GameCanvas", "bestScore"))[1] = 12345;
        ((byte[]) phone.get("GameCanvas", "bestFlags"))[1] = 5;
        // Up from item 0 wraps to the exit item, whose prompt is 52.
        phone.press(-1, -5);
        assertEquals(52, target());
        phone.press(-7);
        assertEquals(40, target());
        phone.press(-5);
        // The confirm is sent without press's release and frame waits, because once running is
        // false the game loop stops and those waits could time out.
        phone.display.keyPressed(-5);
        phone.waitFor(() -> !phone.b("GameCanvas", "running"));
        phone.close();

        // This Phone runs in the same JVM, where Phone's static block has already cleared the
        // emulator folder once, so the saved store survives into this start.
        phone = Phone.start();
        assertEquals(2, ((byte[]) phone.get("GameCanvas", "bestMinutes"))[1]);
        assertEquals(12345, ((short[]) phone.get("GameCanvas", "bestScore"))[1]);
        assertEquals(5, ((byte[]) phone.get("GameCanvas", "bestFlags"))[1]);
    }
}
