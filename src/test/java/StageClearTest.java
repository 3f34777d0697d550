/*
 * Clears stages 2 to 4 from stage select to check the exit's page rule, the results bonuses and
 * how best records are kept. Each run starts the stage, catches the guard, runs to the exit and
 * waits for the bonus counts to finish.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StageClearTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void clearingNeedsEveryPageAndStoresTheRecords() throws Exception {
        // The preset flag in slot 1 must come through the clear unchanged.
        phone = Phone.menu();
        ((byte[]) phone.get("GameCanvas", "bestFlags"))[1] = 2;
        phone.startStage(2);
        phone.catchTheGuard();
        // With three of the four pages the exit shows its missing-page text and keeps the player
        // in the stage (screen 35).
        phone.runToTheExit();
        assertEquals("还有残页尚未收集", String.join("", ((String[][]) phone.get("GameCanvas", "textLines"))[0]));
        assertEquals(3, phone.i("GameCanvas", "pageCount"));
        assertEquals(35, phone.i("GameCanvas", "screen"));

        // Back left through the layer-1 door, the walk to x 48 picks up the fourth page.
        phone.display.keyPressed(-3);
        phone.waitFor(() -> phone.camera() == 22 && phone.x() <= 90);
        phone.release(-3);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 1);
        phone.settle(0);
        phone.walkTo(-3, 48);
        assertEquals(4, phone.i("GameCanvas", "pageCount"));
        phone.walkTo(-4, 88);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 0);
        phone.settle(0);
        phone.runToTheExit();
        phone.waitForTheTotal();
        // The first bonus comes from the time: at 95 seconds it is (3600 - 95) × 2 = 7010; here
        // the others are 500 and 3000, and the rank is 2.
        int[] values = (int[]) phone.get("GameCanvas", "bonusValues");
        int seconds = phone.i("GameCanvas", "minutes") * 60 + phone.i("GameCanvas", "seconds");
        assertEquals((3600 - seconds) * 2, values[0]);
        assertEquals(2 * 250, values[1]);
        assertEquals(9000 / 3, values[2]);
        assertEquals(2, phone.i("GameCanvas", "rank"));

        // Leaving the results stores the total and the seconds in slot 1; the records screen then
        // shows minutes:seconds with the seconds padded.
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
        // Slot 2 starts at 0:59 and each run sets minutes to 1 before leaving, so stage 3's slower
        // time must not replace that record.
        phone = Phone.menu();
        ((byte[]) phone.get("GameCanvas", "bestMinutes"))[2] = 0;
        ((byte[]) phone.get("GameCanvas", "bestSeconds"))[2] = 59;
        for (int n = 3; n <= 4; n++) {
            phone.startStage(n);
            assertEquals(n, phone.i("StageLoader", "stageTarget"));
            phone.catchTheGuard();
            phone.runToTheExit();
            phone.waitForTheTotal();
            assertEquals(4, phone.i("GameCanvas", "pageCount"));
            phone.set("GameCanvas", "minutes", 1);
            phone.press(-7);
        }
        // After stage 4, -7 leaves the screen on the results (38).
        assertEquals(38, phone.i("GameCanvas", "screen"));
        assertEquals(0, ((byte[]) phone.get("GameCanvas", "bestMinutes"))[2]);
        assertEquals(59, ((byte[]) phone.get("GameCanvas", "bestSeconds"))[2]);
    }
}
