/*
 * Checks player movement on stage 1: the starting state and clock, walking and running across the
 * screen edge, crouching, jumping and hanging from ledges, climbing, doors between two layers,
 * hiding and the pause menu. Each test places the player through Phone's route helpers, then
 * asserts the player's code and position or GameCanvas fields. On these screens y 175 is where the
 * player stands on the ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class Stage1Test {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** From the lower end: climbs a little and holds on, climbs to the top, then crouches and climbs back down. */
    void climbUpAndDown(int holding, int topY, int down) throws Exception {
        // Four frames of up start the climb: the code is the given holding value and the player
        // has left y 175.
        phone.hold(-1, 4);
        assertEquals(holding, phone.code());
        assertTrue(phone.y() < 175);
        // Up is held until the code returns to 0 at the top, so the climb ends at topY whatever
        // its length.
        phone.display.keyPressed(-1);
        phone.settle(0);
        phone.release(-1);
        assertEquals(topY, phone.y());
        // A tap and then a held down start the way down; after two frames the code must be down,
        // and landing brings y back to 175.
        phone.press(-2);
        phone.display.keyPressed(-2);
        phone.frames(2);
        assertEquals(down, phone.code());
        phone.settle(0);
        phone.release(-2);
        assertEquals(175, phone.y());
    }

    @Test
    public void stageBeginsAtTheStartWithTheClockAtZero() throws Exception {
        phone = Phone.stage1();
        // After stage1 the loader state reads 100 and the player stands at 24, 175; the clock is
        // at most a second in, and pageTable has four rows.
        assertEquals(100, phone.i("StageLoader", "state"));
        assertEquals(24, phone.x());
        assertEquals(175, phone.y());
        assertEquals(0, phone.code());
        assertEquals(0, phone.i("GameCanvas", "minutes"));
        assertTrue(phone.i("GameCanvas", "seconds") <= 1);
        assertEquals(0, phone.i("GameCanvas", "coinCount"));
        assertEquals(0, phone.i("GameCanvas", "pageCount"));
        assertEquals(4, ((int[][]) phone.get("Level", "pageTable")).length);
        // The clock must still reach 2 seconds, so it runs during play.
        phone.waitFor(() -> phone.i("GameCanvas", "seconds") >= 2);
    }

    @Test
    public void walkRunAndCrossTheScreenEdge() throws Exception {
        phone = Phone.stage1();
        // Eight frames of left move the player from 24 to 11 and leave him standing.
        phone.hold(-3, 8);
        assertEquals(11, phone.x());
        assertEquals(0, phone.code());
        phone.display.keyPressed(-4);
        phone.frames(1);
        // A single held right walks (code 2) until the sign's page opens, which -7 closes.
        assertEquals(2, phone.code());
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 1);
        phone.release(-4);
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 0);
        // A tap and then a held right run (code 4) into camera 11, where screen x 7 is world x 7 +
        // 176, one width of the 176-pixel device Phone sets.
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.frames(1);
        assertEquals(4, phone.code());
        phone.waitFor(() -> phone.camera() == 11);
        phone.settle(0);
        phone.release(-4);
        assertEquals(7, phone.x());
        assertEquals(7 + 176, ((int[]) phone.get("GameCanvas", "playerPos"))[1]);
    }

    @Test
    public void crouchWalkUnderTheCeilingAndStandOnlyWithRoom() throws Exception {
        phone = Phone.pastTheSign();
        phone.runToTheWall(11);
        // Down crouches (code 1); up is refused under the ceiling at x 40, the crouch walk to 70
        // keeps code 1, and up there stands (code 0).
        phone.press(-2);
        assertEquals(1, phone.code());
        phone.walkTo(-4, 40);
        phone.press(-1);
        assertEquals(1, phone.code());
        phone.walkTo(-4, 70);
        assertEquals(1, phone.code());
        phone.press(-1);
        assertEquals(0, phone.code());
        // isBlocked must answer the same whether its second argument is 0 or 40, the other four
        // being equal.
        Class<?>[] types = {int.class, int.class, int.class, int.class, int.class};
        assertEquals(phone.call("GameCanvas", null, "isBlocked", types, 88, 0, 10, 40, 3),
                phone.call("GameCanvas", null, "isBlocked", types, 88, 40, 10, 40, 3));
    }

    @Test
    public void jumpGrabALedgeLetGoAndClimb() throws Exception {
        phone = Phone.pastTheSign();
        // Up on open ground jumps (code 29), rises above y 160 and lands back at 175.
        phone.press(-1);
        assertEquals(29, phone.code());
        phone.waitFor(() -> phone.y() < 160);
        phone.settle(0);
        assertEquals(175, phone.y());
        phone.underTheCeiling();
        phone.walkTo(-4, 136);
        // At x 136 up grabs the ledge (code 5); down lets go to 175, and up, hang, up climbs to y
        // 111.
        phone.press(-1);
        phone.settle(5);
        phone.press(-2);
        phone.settle(0);
        assertEquals(175, phone.y());
        phone.press(-1);
        phone.settle(5);
        phone.press(-1);
        phone.settle(0);
        assertEquals(111, phone.y());
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.camera() == 22 && phone.x() >= 38);
        phone.release(-4);
        // On the next screen, crouched and tapping right until x 43, down at the edge gives code
        // 34, then the hang (5); one more down drops to 175.
        phone.press(-2);
        while (phone.x() < 43) {
            phone.press(-4);
        }
        phone.press(-2);
        assertEquals(34, phone.code());
        phone.settle(5);
        phone.press(-2);
        phone.settle(0);
        assertEquals(175, phone.y());
    }

    @Test
    public void climbStairsAndChains() throws Exception {
        phone = Phone.pastTheSign();
        phone.walkTo(-4, 150);
        // Up at x 150 goes through the door to layer 1, where the climb from x 106 tops out at y
        // 79; back outside, the one at x 82 past the ceiling tops out at 111.
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 1);
        phone.settle(0);
        phone.walkTo(-3, 106);
        climbUpAndDown(13, 79, 15);

        phone.walkTo(-4, 150);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 0);
        phone.settle(0);
        phone.underTheCeiling();
        phone.walkTo(-4, 82);
        climbUpAndDown(12, 111, 7);
    }

    @Test
    public void hideFromAnEnemyFacingThePlayer() throws Exception {
        phone = Phone.pastTheSign();
        phone.walkTo(-4, 86);
        // At x 86 up hides (code 10) and down leaves the hiding place.
        phone.press(-1);
        assertEquals(10, phone.code());
        phone.press(-2);
        assertEquals(0, phone.code());
        phone.ontoTheLedge();
        phone.press(-4);
        phone.display.keyPressed(-4);
        // Running onto the third screen ends in code 11; once settled, the player hides again.
        phone.waitFor(() -> phone.camera() == 22 && phone.code() == 11);
        phone.release(-4);
        phone.settle(0);
        phone.press(-1);
        assertEquals(10, phone.code());
        Object enemy = phone.enemy(0);
        // Ten more frames of the guard walking forward leave him at 8 and the player unstunned;
        // stepping out with left alerts him (17).
        phone.waitFor(() -> (Boolean) phone.get(enemy, "forward") && phone.i(enemy, "code") == 8);
        phone.frames(10);
        assertEquals(8, phone.i(enemy, "code"));
        assertFalse(phone.b("GameCanvas", "stunned"));
        phone.press(-3);
        assertEquals(0, phone.code());
        phone.waitFor(() -> phone.i(enemy, "code") == 17);
    }

    @Test
    public void doorsSwapTheOutsideAndTheInside() throws Exception {
        phone = Phone.pastTheSign();
        phone.walkTo(-4, 150);
        phone.press(-1);
        // The door gives code 23 and swaps layers; chains and hidingPlaces are rewritten in place,
        // so the chains reference read inside shows 0 once back outside.
        assertEquals(23, phone.code());
        phone.waitFor(() -> phone.layer() == 1);
        int[][] chains = (int[][]) phone.get("Stage", "chains");
        assertEquals(104, chains[0][0]);
        assertEquals(0, ((int[][]) phone.get("Stage", "hidingPlaces"))[0][0]);
        phone.settle(0);
        phone.press(-1);
        phone.waitFor(() -> phone.layer() == 0);
        assertEquals(88, ((int[][]) phone.get("Stage", "hidingPlaces"))[0][0]);
        assertEquals(0, chains[0][0]);
    }

    @Test
    public void pauseFreezesTheGameAndReturnsFromItsMenus() throws Exception {
        phone = Phone.stage1();
        // -7 pauses (screen 0x33), and the clock stays frozen over 20 frames.
        phone.press(-7);
        assertEquals(0x33, phone.i("GameCanvas", "screen"));
        int seconds = phone.i("GameCanvas", "seconds");
        phone.frames(20);
        assertEquals(seconds, phone.i("GameCanvas", "seconds"));
        // Settings (41) and help (42) return straight to the stage with -7; the fourth item
        // prompts at 71, and confirming it goes to the main menu (40).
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
