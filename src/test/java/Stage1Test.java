import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

public class Stage1Test {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    int x() {
        return phone.player("x");
    }

    int y() {
        return phone.player("y");
    }

    int code() {
        return phone.player("code");
    }

    int camera() {
        return ((int[]) phone.get("Stage", "cameraTile"))[0];
    }

    int layer() {
        return ((int[]) phone.get("GameCanvas", "tileState"))[0];
    }

    /** Waits for the player's code, and for the frame that takes keys again. */
    void settle(int code) throws Exception {
        phone.waitFor(() -> code() == code);
        phone.frames(1);
    }

    void release(int key) throws Exception {
        phone.display.keyReleased(key);
        phone.frames(2);
    }

    /** Holds a key for some frames. */
    void hold(int key, int frames) throws Exception {
        phone.display.keyPressed(key);
        phone.frames(frames);
        release(key);
        phone.frames(2);
    }

    /** Walks (with the given key) until the player's screen x passes the given x. */
    void walkTo(int key, int screenX) throws Exception {
        phone.display.keyPressed(key);
        phone.waitFor(() -> key == -4 ? x() >= screenX : x() <= screenX);
        release(key);
        phone.frames(2);
    }

    /** Starts stage 1 and walks past the sign at its start, closing its text page. */
    void pastTheSign() throws Exception {
        phone = Phone.stage1();
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 1);
        release(-4);
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 0);
        phone.frames(1);
    }

    /** Runs right into the next screen until a wall stops the player. */
    void runToTheWall(int camera) throws Exception {
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> camera() == camera && code() == 0);
        release(-4);
    }

    @Test
    public void stageBeginsAtTheStartWithTheClockAtZero() throws Exception {
        phone = Phone.stage1();
        assertEquals(100, phone.i("StageLoader", "state"));
        assertEquals(24, x());
        assertEquals(175, y());
        assertEquals(0, code());
        assertEquals(0, phone.i("GameCanvas", "minutes"));
        assertTrue(phone.i("GameCanvas", "seconds") <= 1);
        assertEquals(0, phone.i("GameCanvas", "pickupCount"));
        assertEquals(0, phone.i("GameCanvas", "keyPickups"));
        assertEquals(4, Array.getLength(phone.get("Level", "eventTable")));
        phone.waitFor(() -> phone.i("GameCanvas", "seconds") >= 2);
    }

    @Test
    public void walkRunAndCrossTheScreenEdge() throws Exception {
        phone = Phone.stage1();
        hold(-3, 8);
        assertEquals(11, x());
        assertEquals(0, code());
        phone.display.keyPressed(-4);
        phone.frames(1);
        assertEquals(2, code());
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 1);
        release(-4);
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 0);
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.frames(1);
        assertEquals(4, code());
        phone.waitFor(() -> camera() == 11);
        assertEquals(x() + 176, ((int[]) phone.get("GameCanvas", "tileState"))[1]);
        settle(0);
        release(-4);
        assertEquals(7, x());
    }

    @Test
    public void crouchWalkUnderTheCeilingAndStandOnlyWithRoom() throws Exception {
        pastTheSign();
        runToTheWall(11);
        phone.press(-2);
        assertEquals(1, code());
        walkTo(-4, 40);
        phone.press(-1);
        assertEquals(1, code());
        walkTo(-4, 70);
        assertEquals(1, code());
        phone.press(-1);
        assertEquals(0, code());
    }

    @Test
    public void jumpGrabALedgeLetGoAndClimb() throws Exception {
        pastTheSign();
        phone.press(-1);
        assertEquals(29, code());
        phone.waitFor(() -> y() < 160);
        settle(0);
        assertEquals(175, y());
        runToTheWall(11);
        phone.press(-2);
        walkTo(-4, 70);
        phone.press(-1);
        walkTo(-4, 136);
        phone.press(-1);
        settle(5);
        phone.press(-2);
        settle(0);
        assertEquals(175, y());
        phone.press(-1);
        settle(5);
        phone.press(-1);
        settle(0);
        assertEquals(111, y());
        phone.display.keyPressed(-4);
        phone.waitFor(() -> camera() == 22 && x() >= 38);
        release(-4);
        phone.press(-2);
        while (x() < 43) {
            phone.press(-4);
        }
        phone.press(-2);
        assertEquals(34, code());
        settle(5);
        phone.press(-2);
        settle(0);
        assertEquals(175, y());
    }

    @Test
    public void climbStairsAndChains() throws Exception {
        pastTheSign();
        walkTo(-4, 150);
        phone.press(-1);
        phone.waitFor(() -> layer() == 1);
        settle(0);
        walkTo(-3, 106);
        hold(-1, 4);
        assertEquals(13, code());
        assertTrue(y() < 175);
        phone.display.keyPressed(-1);
        settle(0);
        release(-1);
        assertEquals(79, y());
        phone.press(-2);
        phone.display.keyPressed(-2);
        phone.frames(2);
        assertEquals(15, code());
        settle(0);
        release(-2);
        assertEquals(175, y());

        walkTo(-4, 150);
        phone.press(-1);
        phone.waitFor(() -> layer() == 0);
        settle(0);
        runToTheWall(11);
        phone.press(-2);
        walkTo(-4, 70);
        phone.press(-1);
        walkTo(-4, 82);
        hold(-1, 4);
        assertEquals(12, code());
        assertTrue(y() < 175);
        phone.display.keyPressed(-1);
        settle(0);
        release(-1);
        assertEquals(111, y());
        phone.press(-2);
        phone.display.keyPressed(-2);
        phone.frames(2);
        assertEquals(7, code());
        settle(0);
        release(-2);
        assertEquals(175, y());
    }

    @Test
    public void hideFromAnEnemyFacingThePlayer() throws Exception {
        pastTheSign();
        walkTo(-4, 86);
        phone.press(-1);
        assertEquals(10, code());
        phone.press(-2);
        assertEquals(0, code());
        runToTheWall(11);
        phone.press(-2);
        walkTo(-4, 70);
        phone.press(-1);
        walkTo(-4, 136);
        phone.press(-1);
        settle(5);
        phone.press(-1);
        settle(0);
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> camera() == 22 && code() == 11);
        release(-4);
        settle(0);
        phone.press(-1);
        assertEquals(10, code());
        Object enemy = Array.get(phone.get("GameCanvas", "enemies"), 0);
        phone.waitFor(() -> (Boolean) phone.get(enemy, "forward") && phone.i(enemy, "code") == 8);
        phone.frames(10);
        assertEquals(8, phone.i(enemy, "code"));
        assertFalse(phone.b("GameCanvas", "stunned"));
        phone.press(-3);
        assertEquals(0, code());
        phone.waitFor(() -> phone.i(enemy, "code") == 17);
    }

    @Test
    public void doorsSwapTheOutsideAndTheInside() throws Exception {
        pastTheSign();
        walkTo(-4, 150);
        phone.press(-1);
        assertEquals(23, code());
        phone.waitFor(() -> layer() == 1);
        int[][] chains = (int[][]) phone.get("Stage", "chains");
        assertEquals(104, chains[0][0]);
        assertEquals(0, ((int[][]) phone.get("Stage", "puffs"))[0][0]);
        settle(0);
        phone.press(-1);
        phone.waitFor(() -> layer() == 0);
        assertEquals(88, ((int[][]) phone.get("Stage", "puffs"))[0][0]);
        assertEquals(0, chains[0][0]);
    }

    @Test
    public void pauseFreezesTheGameAndReturnsFromItsMenus() throws Exception {
        phone = Phone.stage1();
        phone.press(-7);
        assertEquals(0x33, phone.i("GameCanvas", "screen"));
        int seconds = phone.i("GameCanvas", "seconds");
        phone.frames(20);
        assertEquals(seconds, phone.i("GameCanvas", "seconds"));
        phone.press(-2, -5);
        assertEquals(41, phone.i("GameCanvas", "targetScreen"));
        phone.press(-7);
        assertEquals(35, phone.i("GameCanvas", "screen"));
        phone.frames(2);
        phone.press(-7, -2, -2, -5);
        assertEquals(42, phone.i("GameCanvas", "targetScreen"));
        phone.press(-7);
        assertEquals(35, phone.i("GameCanvas", "screen"));
        phone.frames(2);
        phone.press(-7, -2, -2, -2, -5);
        assertEquals(71, phone.i("GameCanvas", "targetScreen"));
        phone.press(-7);
        assertEquals(35, phone.i("GameCanvas", "screen"));
        phone.frames(2);
        phone.press(-7, -2, -2, -2, -5, -5);
        assertEquals(40, phone.i("GameCanvas", "screen"));
        assertEquals(40, phone.i("GameCanvas", "targetScreen"));
    }
}
