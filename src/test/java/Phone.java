import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** The game run in MicroEmulator's headless phone: keys in, the game's static fields out. */
public class Phone {

    static {
        // Runs once per JVM: records from an earlier run are wiped, while those saved by one test
        // remain for later tests in the same run.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    final MIDlet midlet;
    final DisplayAccess display;

    Phone() throws Exception {
        // Headless keeps its emulator in a private field; taking it lets the test start the midlet
        // in this process.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        // With --rms file the record stores are files that outlast the midlet. The screen is 176
        // px wide, one stage screen: playerPos[1] is screen x + 176 after crossing one.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "176", "208", "--quiet", "AppMain")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the game and waits for the sound prompt. */
    static Phone start() throws Exception {
        Phone phone = new Phone();
        // 0x28 is 40, the screen the other tests write in decimal; targetScreen must also be 62.
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 0x28 && phone.i("GameCanvas", "targetScreen") == 62);
        return phone;
    }

    /** Starts the game and answers the sound prompt with no. */
    static Phone menu() throws Exception {
        Phone phone = start();
        // Right moves the prompt's choice to no before fire confirms it.
        phone.press(-4, -5);
        phone.waitFor(() -> phone.i("GameCanvas", "targetScreen") == 40);
        return phone;
    }

    /** Starts stage 1 from stage select, skips the intro and waits for the stage to begin. */
    static Phone stage1() throws Exception {
        Phone phone = menu();
        // Two fires reach stage 1; the two right soft keys skip the intro.
        phone.press(-5, -5, -7, -7);
        phone.waitFor(() -> phone.i("GameCanvas", "screen") == 35);
        // Two frames so the stage has drawn and takes keys before the first press.
        phone.frames(2);
        return phone;
    }

    /** From the main menu, picks stage n on stage select and waits for it to begin. */
    void startStage(int n) throws Exception {
        press(-5);
        // Stage 1 is preselected, so n − 1 rights reach stage n.
        for (int i = 1; i < n; i++) {
            press(-4);
        }
        press(-5);
        waitFor(() -> i("GameCanvas", "screen") == 35);
        frames(2);
    }

    /** On a plain stage (2 to 4), runs up behind the guard on its second screen and catches him. */
    void catchTheGuard() throws Exception {
        // A tap right before the hold makes the player run (code 4) rather than walk (code 2), as
        // Stage1Test checks.
        press(-4);
        display.keyPressed(-4);
        // Camera tile 11 is the second screen: 11 tiles of 16 px make its 176 px.
        waitFor(() -> camera() == 11 && x() >= 90);
        release(-4);
        // Stopping 16 px short of the guard puts the player right behind him for the catch.
        walkTo(-4, i(enemy(0), "x") - 16);
        press(-5);
        settle(0);
    }

    /** Runs right until the exit lets the player out, or tells him a page is missing. */
    void runToTheExit() throws Exception {
        press(-4);
        display.keyPressed(-4);
        waitFor(() -> i("GameCanvas", "screen") == 38 || b("GameCanvas", "messageVisible"));
        release(-4);
    }

    /** Waits for the results screen to count up to its total. */
    void waitForTheTotal() throws Exception {
        waitFor(() -> i("GameCanvas", "screen") == 38);
        int[] counts = (int[]) get("GameCanvas", "bonusCounts");
        int[] values = (int[]) get("GameCanvas", "bonusValues");
        waitFor(() -> counts[0] == values[0] && counts[1] == values[1] && counts[2] == values[2]);
        frames(1);
    }

    /** Starts stage 1 and walks past the sign at its start, closing its text page. */
    static Phone pastTheSign() throws Exception {
        Phone phone = stage1();
        phone.display.keyPressed(-4);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 1);
        phone.release(-4);
        phone.press(-7);
        phone.waitFor(() -> phone.i("GameCanvas", "subState") == 0);
        phone.frames(1);
        return phone;
    }

    /** From past the sign: runs into the second screen and crawls under its low ceiling. */
    void underTheCeiling() throws Exception {
        runToTheWall(11);
        press(-2);
        walkTo(-4, 70);
        press(-1);
    }

    /** From past the sign: under the low ceiling, then jumps onto the ledge and climbs it. */
    void ontoTheLedge() throws Exception {
        underTheCeiling();
        walkTo(-4, 136);
        press(-1);
        settle(5);
        press(-1);
        settle(0);
    }

    /** From past the sign onto the ledge's end on the third screen, above the patrolling guard. */
    void aboveTheGuard() throws Exception {
        ontoTheLedge();
        display.keyPressed(-4);
        waitFor(() -> camera() == 22 && x() >= 30);
        release(-4);
    }

    /** Runs right into the next screen until a wall stops the player. */
    void runToTheWall(int camera) throws Exception {
        press(-4);
        display.keyPressed(-4);
        waitFor(() -> camera() == camera && code() == 0);
        release(-4);
    }

    /** Walks (with the given key) until the player's screen x passes the given x. */
    void walkTo(int key, int screenX) throws Exception {
        display.keyPressed(key);
        waitFor(() -> key == -4 ? x() >= screenX : x() <= screenX);
        release(key);
    }

    /** Holds a key for some frames. */
    void hold(int key, int frames) throws Exception {
        display.keyPressed(key);
        frames(frames);
        release(key);
    }

    void release(int key) throws Exception {
        display.keyReleased(key);
        // Two frames let the release take effect before the next key.
        frames(2);
    }

    /** Waits for the player's code, and for the frame that takes keys again. */
    void settle(int code) throws Exception {
        waitFor(() -> code() == code);
        frames(1);
    }

    int x() {
        return player("x");
    }

    int y() {
        return player("y");
    }

    int code() {
        return player("code");
    }

    int camera() {
        return ((int[]) get("Stage", "cameraTile"))[0];
    }

    int layer() {
        return ((int[]) get("GameCanvas", "playerPos"))[0];
    }

    Object enemy(int n) {
        // Array.get, since the array's element type is a game class the test cannot name.
        return java.lang.reflect.Array.get(get("GameCanvas", "enemies"), n);
    }

    /** A field of the player, GameCanvas.player. */
    int player(String name) {
        return i(get("GameCanvas", "player"), name);
    }

    /** The game's class cls, as the midlet's class loader loaded it. */
    Class<?> type(String cls) throws ClassNotFoundException {
        // A class from the test's own loader would be a separate copy with its own, unset statics.
        return midlet.getClass().getClassLoader().loadClass(cls);
    }

    /** Calls a method that the game's class cls declares; object is null for a static one. */
    Object call(String cls, Object object, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(object, args);
    }

    Field field(String cls, String name) {
        try {
            Field f = type(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of one of the game's objects. */
    Object get(Object object, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's exact class, not
            // inherited ones.
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(Object object, String name) {
        // Number covers byte, short and int fields alike.
        return ((Number) get(object, name)).intValue();
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    boolean b(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses each key in turn for a frame; the frame after its release has been drawn too. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display.keyPressed(key);
            frames(1);
            display.keyReleased(key);
            frames(1);
        }
    }

    /** Waits for n more frames, and then for the frame being drawn: events run in turn with paints. */
    void frames(int n) throws InterruptedException {
        // Counts from the current frame, so even n = 0 still waits for the frame in progress to be
        // drawn.
        int end = i("GameCanvas", "frameCount") + n;
        waitFor(() -> i("GameCanvas", "frameCount") >= end);
        Thread.sleep(5);
        CountDownLatch drawn = new CountDownLatch(1);
        // callSerially runs only after pending repaints, so the latch opens once the frame being
        // drawn is finished.
        display.getDisplay().callSerially(drawn::countDown);
        drawn.await();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Every wait is bounded by 20 s, so a state never reached fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the midlet to be destroyed, ending its game loop as the exit screen does if it still runs. */
    void close() throws InterruptedException {
        set("GameCanvas", "running", false);
        // Setting running to false is harmless if the loop has already ended, as after the exit
        // screen.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static void deleteTree(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; a failed
        // delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
