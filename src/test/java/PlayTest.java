/*
 * Plays stage 1, and stage 2 in one test, to check how the player and the guards act on each
 * other. The tests cover patrols, spotting, shooting, alerts, knock-outs, catches and kills, as
 * well as throws, coins, pages, hints and the game-over choices. Each test gets the player to a
 * known spot through a Phone helper, then polls enemy and player fields with waitFor, since the
 * game runs on its own thread. The codes checked are the game's own state numbers, used as they
 * stand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Reads an int field of entry n of GameCanvas.enemies at the moment of the call, so values can
     * change between two reads.
     */
    int enemy(int n, String field) {
        return phone.i(phone.enemy(n), field);
    }

    /**
     * Returns the enemy's forward flag as it stands.
     */
    boolean facingLeft(int n) {
        return (Boolean) phone.get(phone.enemy(n), "forward");
    }

    @Test
    public void guardPatrolsSeesShootsAndKillsThePlayer() throws Exception {
        phone = Phone.pastTheSign();
        phone.aboveTheGuard();
        // One full patrol leg: walking with forward false, turning (code 15), then walking with
        // forward true, so stepping out to 50 next puts the player in his view.
        phone.waitFor(() -> enemy(0, "code") == 8 && !facingLeft(0));
        phone.waitFor(() -> enemy(0, "code") == 15);
        phone.waitFor(() -> enemy(0, "code") == 8 && facingLeft(0));
        phone.walkTo(-4, 50);
        // Once spotted the guard turns to 17, his first hit leaves the player at speed 50, and the
        // next brings code 26 and a pending screen 53 while screen is still 40.
        phone.waitFor(() -> enemy(0, "code") == 17);
        phone.waitFor(() -> phone.player("speed") == 50);
        phone.waitFor(() -> phone.code() == 26);
        phone.waitFor(() -> phone.i("GameCanvas", "targetScreen") == 53);
        assertEquals(40, phone.i("GameCanvas", "screen"));
        // -7 declines and returns to the main menu instead of continuing.
        phone.press(-7);
        assertEquals(40, phone.i("GameCanvas", "targetScreen"));
    }

    @Test
    public void aLandedObjectAndABouncingThrowAlertTheGuard() throws Exception {
        phone = Phone.pastTheSign();
        phone.aboveTheGuard();
        // Throwing while the guard walks away past x 140 lands the object behind him, and the
        // landing alone alerts him (17) and turns him round.
        phone.waitFor(() -> !facingLeft(0) && enemy(0, "x") > 140);
        phone.press(-5);
        phone.waitFor(() -> enemy(0, "code") == 17);
        assertTrue(facingLeft(0));
        // Waits for the first drop entry's second value to return to 0 before the next throw.
        phone.waitFor(() -> ((int[][]) phone.get("Stage", "drops"))[0][1] == 0);

        phone.waitFor(() -> enemy(0, "code") == 8 && !facingLeft(0) && enemy(0, "x") > 130);
        // 48 enters aiming and one down sets shotDy to -1, so this throw bounces, and the bounce
        // alerts the guard too.
        phone.press(48, -2);
        assertEquals(-1, phone.i("Stage", "shotDy"));
        phone.press(-5);
        phone.waitFor(() -> enemy(0, "code") == 17);
        assertTrue(facingLeft(0));
    }

    @Test
    public void aimLineTurnsBouncesOffAWallAndGuidesTheThrow() throws Exception {
        phone = Phone.pastTheSign();
        phone.underTheCeiling();
        phone.walkTo(-4, 136);
        // Aiming (code 8) starts pointing right and level; each up raises shotDy by one until the
        // direction swings to straight up (shotDx 0), and four downs bring shotDy to -1.
        phone.press(48);
        assertEquals(8, phone.code());
        assertEquals(1, phone.i("Stage", "shotDx"));
        assertEquals(0, phone.i("Stage", "shotDy"));
        phone.press(-1);
        assertEquals(1, phone.i("Stage", "shotDy"));
        // For this spot and direction the first aim route entry is pinned at 144 and -1.
        int[][] route = (int[][]) phone.get("Stage", "route");
        assertEquals(144, route[0][2]);
        assertEquals(-1, route[0][0]);
        phone.press(-1, -1);
        assertEquals(0, phone.i("Stage", "shotDx"));
        phone.press(-2, -2, -2, -2);
        assertEquals(-1, phone.i("Stage", "shotDy"));
        // A second 48 leaves aiming; aiming again, one up and fire throws (code 19), and shotDx
        // turning to -1 while playerShot[2] is still 1 shows the shot came back off the wall.
        phone.press(48);
        assertEquals(0, phone.code());
        phone.press(48, -1, -5);
        assertEquals(19, phone.code());
        phone.waitFor(() -> phone.i("Stage", "shotDx") == -1 && ((int[]) phone.get("Stage", "playerShot"))[2] == 1);
    }

    @Test
    public void twoThrowsKillTheGuardWhoDropsACoin() throws Exception {
        phone = Phone.pastTheSign();
        phone.aboveTheGuard();
        phone.waitFor(() -> !facingLeft(0) && enemy(0, "code") == 8);
        // Stepping out to 50 while the guard walks away leaves him unaware, and the first hit
        // drops his speed to 50.
        phone.walkTo(-4, 50);
        phone.settle(0);
        phone.press(-5);
        phone.waitFor(() -> enemy(0, "speed") == 50);
        // The second throw waits until the first shot is gone and the player is idle, plus a
        // frame, because keys are taken again only on that later frame.
        phone.waitFor(() -> ((int[]) phone.get("Stage", "playerShot"))[2] == 0 && phone.code() == 0);
        phone.frames(1);
        phone.press(-5);
        // The second hit kills him (code 5): the kill is counted, his enemyTable row's second
        // value becomes -1, and a coin appears at his x.
        phone.waitFor(() -> enemy(0, "code") == 5);
        assertEquals(1, phone.i("GameCanvas", "killCount"));
        assertEquals(-1, ((int[][]) phone.get("Level", "enemyTable"))[0][1]);
        int[] coin = ((int[][]) phone.get("Stage", "coins"))[0];
        assertEquals(enemy(0, "x"), coin[0]);
        int coins = phone.i("GameCanvas", "coinCount");
        // Walking to the coin's x after the guard's shot entry clears adds exactly one coin.
        phone.waitFor(() -> ((int[][]) phone.get("Stage", "shots"))[0][2] == 0);
        phone.settle(0);
        phone.walkTo(-4, coin[0]);
        assertEquals(coins + 1, phone.i("GameCanvas", "coinCount"));
    }

    @Test
    public void fallingObjectsStunThePlayerKnockOutAndKillGuards() throws Exception {
        phone = Phone.pastTheSign();
        phone.underTheCeiling();
        phone.walkTo(-4, 98);
        // Aiming up twice and throwing from x 98 under the ceiling leaves the player stunned (code
        // 25).
        phone.press(48, -1, -1, -5);
        phone.waitFor(() -> phone.code() == 25);
        phone.settle(0);
        phone.walkTo(-4, 136);
        phone.press(-1);
        phone.settle(5);
        phone.press(-1);
        phone.settle(0);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.camera() == 22 && phone.x() >= 30);
        phone.release(-4);

        phone.waitFor(() -> enemy(0, "code") == 8 && !facingLeft(0) && enemy(0, "x") < 96);
        // A throw while the guard walks away on the left of the screen knocks him out (code 6),
        // and fire from 16 pixels behind then catches him (16).
        phone.press(-5);
        phone.waitFor(() -> enemy(0, "code") == 6);
        phone.walkTo(-4, 50);
        phone.settle(0);
        phone.walkTo(-4, enemy(0, "x") - 16);
        phone.press(-5);
        assertEquals(16, enemy(0, "code"));
        phone.settle(0);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.camera() == 33 && phone.x() >= 48);
        phone.release(-4);
        // On the fourth screen the player hides (code 10) and enemy 0 is read afresh; after the
        // guard turns back and away, stepping out, aiming up and throwing kills him, so one guard
        // counts as caught and one as killed.
        phone.press(-1);
        assertEquals(10, phone.code());
        phone.waitFor(() -> facingLeft(0));
        phone.waitFor(() -> enemy(0, "code") == 15);
        phone.waitFor(() -> !facingLeft(0));
        phone.press(-2, 48, -1, -5);
        phone.waitFor(() -> enemy(0, "code") == 5);
        assertEquals(1, phone.i("GameCanvas", "killCount"));
        assertEquals(1, phone.i("GameCanvas", "catchCount"));
    }

    @Test
    public void catchAGuardFromBehindAndHeStaysCaught() throws Exception {
        phone = Phone.menu();
        // Stage select, one step right and confirm start stage 2, as Phone.startStage(2) does.
        phone.press(-5, -4, -5);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        phone.frames(2);
        phone.press(-4);
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.camera() == 11 && phone.x() >= 90);
        phone.release(-4);
        assertEquals(0, enemy(0, "code"));
        assertFalse(facingLeft(0));
        phone.walkTo(-4, enemy(0, "x") - 16);
        phone.press(-5);
        // Catching a guard who faces away, from 16 pixels behind, gives player code 24, guard code
        // 16 and one catch.
        assertEquals(24, phone.code());
        assertEquals(16, enemy(0, "code"));
        assertEquals(1, phone.i("GameCanvas", "catchCount"));
        phone.settle(0);
        // Going back to the first screen and returning finds the caught guard still held, now at x
        // 0.
        phone.display.keyPressed(-3);
        phone.waitFor(() -> phone.camera() == 0);
        phone.release(-3);
        phone.settle(0);
        phone.press(-4);
        phone.waitFor(() -> phone.camera() == 11);
        assertEquals(0, enemy(0, "x"));
    }

    @Test
    public void coinsPagesTextPagesAndFloatingMessages() throws Exception {
        phone = Phone.stage1();
        // The walk from the start picks up the first coin and opens the sign's page with atBottom
        // true; fire turns to page 1, where it is false, and fire again closes it.
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 1);
        phone.release(-4);
        assertEquals(1, phone.i("GameCanvas", "coinCount"));
        assertTrue(phone.b("GameCanvas", "atBottom"));
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "pageIndex") == 1);
        assertFalse(phone.b("GameCanvas", "atBottom"));
        phone.press(-5);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 0);
        phone.frames(1);
        phone.walkTo(-4, 140);
        // Walking on to x 140 picks up three more coins, for 4.
        assertEquals(4, phone.i("GameCanvas", "coinCount"));
        phone.underTheCeiling();
        // The hint appears only once the player passes x 110 on the second screen, and its first
        // line is compared as text.
        assertFalse(phone.b("GameCanvas", "messageVisible"));
        phone.walkTo(-4, 110);
        assertTrue(phone.b("GameCanvas", "messageVisible"));
        assertEquals("按上键跳起，可以抓住崖边", String.join("", ((String[][]) phone.get("GameCanvas", "textLines"))[0]));
        phone.walkTo(-4, 136);
        phone.press(-1);
        phone.settle(5);
        phone.press(-1);
        phone.settle(0);
        // No page is held until the walk along the ledge to x 170 picks one up.
        assertEquals(0, phone.i("GameCanvas", "pageCount"));
        phone.walkTo(-4, 170);
        assertEquals(1, phone.i("GameCanvas", "pageCount"));
    }

    @Test
    public void gameOverContinuesForFiveCoinsOrRestartsTheStage() throws Exception {
        phone = Phone.pastTheSign();
        phone.aboveTheGuard();
        // The walk to the guard collects 5 coins, and the restart point is saved before the player
        // is spotted.
        assertEquals(5, phone.i("GameCanvas", "coinCount"));
        int[] entry = {phone.i("Stage", "restartX"), phone.i("Stage", "restartY")};
        phone.waitFor(() -> facingLeft(0));
        phone.walkTo(-4, 50);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 40 && phone.i("GameCanvas", "targetScreen") == 53);
        // With 5 coins, confirming continues on the same screen from the saved restart point at
        // full speed 100, and the coins are then spent down to 0.
        phone.press(-5);
        assertEquals(35, phone.i("GameCanvas", "screen"));
        assertEquals(22, phone.camera());
        assertEquals(entry[0], phone.x());
        assertEquals(entry[1], phone.y());
        assertEquals(100, phone.player("speed"));
        phone.waitFor(() -> phone.i("GameCanvas", "coinCount") == 0);

        phone.settle(0);
        phone.waitFor(() -> facingLeft(0));
        phone.walkTo(-4, 50);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 40 && phone.i("GameCanvas", "targetScreen") == 53);
        // With no coins left the same confirm restarts the stage: screen 60 passes to 35, with the
        // camera at 0 and x 24, the stage's starting x.
        phone.press(-5);
        assertEquals(60, phone.i("GameCanvas", "screen"));
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        assertEquals(0, phone.camera());
        assertEquals(24, phone.x());
    }
}
