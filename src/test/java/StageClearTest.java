import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StageClearTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Picks stage n on stage select and waits for it to begin. */
    void start(int n) throws Exception {
        phone.press(-5);
        for (int i = 1; i < n; i++) {
            phone.press(-4);
        }
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        phone.frames(2);
    }

    /** Runs right into the given screen until the player's x passes the given x. */
    void runTo(int camera, int x) throws Exception {
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.camera() == camera && phone.x() >= x);
        phone.release(-4);
    }

    /** Runs right until the exit lets the player out, or tells him a page is missing. */
    void runToTheExit() throws Exception {
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 38 || phone.b("GameCanvas", "messageVisible"));
        phone.release(-4);
    }

    /** Runs past the guard of a plain stage, catching him from behind. */
    void catchTheGuard() throws Exception {
        runTo(11, 90);
        phone.walkTo(-4, phone.i(phone.enemy(0), "x") - 16);
        phone.press(-5);
        assertEquals(16, phone.i(phone.enemy(0), "code"));
        phone.settle(0);
    }

    void waitForTheTotal() throws Exception {
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 38);
        int[] counts = (int[]) phone.get("GameCanvas", "bonusCounts");
        int[] values = (int[]) phone.get("GameCanvas", "bonusValues");
        phone.waitFor(() -> counts[0] == values[0] && counts[1] == values[1] && counts[2] == values[2]);
        phone.frames(1);
    }

    @Test
    public void clearingNeedsEveryPageAndStoresTheRecords() throws Exception {
        phone = Phone.menu();
        ((byte[]) phone.get("GameCanvas", "bestFlags"))[1] = 2;
        start(2);
        catchTheGuard();
        runToTheExit();
        assertEquals("还有残页尚未收集", String.join("", ((String[][]) phone.get("GameCanvas", "textLines"))[0]));
        assertEquals(3, phone.i("GameCanvas", "keyPickups"));
        assertEquals(35, phone.i("GameCanvas", "screen"));

        phone.display.keyPressed(-3);
        phone.waitFor(() -> phone.camera() == 22 && phone.x() <= 90);
        phone.release(-3);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 1);
        phone.settle(0);
        phone.walkTo(-3, 48);
        assertEquals(4, phone.i("GameCanvas", "keyPickups"));
        phone.walkTo(-4, 88);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 0);
        phone.settle(0);
        runToTheExit();
        waitForTheTotal();
        int[] values = (int[]) phone.get("GameCanvas", "bonusValues");
        int seconds = phone.i("GameCanvas", "minutes") * 60 + phone.i("GameCanvas", "seconds");
        assertEquals((3600 - seconds) * 2, values[0]);
        assertEquals(2 * 250, values[1]);
        assertEquals(9000 / 3, values[2]);
        assertEquals(2, phone.i("GameCanvas", "flagValue"));

        phone.press(-7);
        assertEquals(40, phone.i("GameCanvas", "screen"));
        assertEquals(values[0] + values[1] + values[2], ((short[]) phone.get("GameCanvas", "bestScore"))[1]);
        assertEquals(seconds % 60, ((byte[]) phone.get("GameCanvas", "bestSeconds"))[1]);
        assertEquals(2, ((byte[]) phone.get("GameCanvas", "bestFlags"))[1]);
        phone.press(-1, -1, -1, -5);
        assertEquals(43, phone.i("GameCanvas", "targetScreen"));
        assertEquals(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, phone.get("GameScreens", "timeText2"));
    }

    @Test
    public void stagesThreeAndFourCanBeClearedFromStageSelect() throws Exception {
        phone = Phone.menu();
        for (int n = 3; n <= 4; n++) {
            start(n);
            assertEquals(n, phone.i("StageLoader", "stageTarget"));
            catchTheGuard();
            runToTheExit();
            waitForTheTotal();
            assertEquals(4, phone.i("GameCanvas", "keyPickups"));
            phone.press(-7);
        }
        assertEquals(38, phone.i("GameCanvas", "screen"));
    }
}
