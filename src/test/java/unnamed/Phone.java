package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host inside this JVM, as host.md describes,
 * sends key codes to its canvas and reads the game's statics through the MIDlet's own class loader.
 * One game per JVM (surefire forks a JVM per test class).
 */
final class Phone {
    /**
     * The game's own canvas, read from its static field, not from Display.
     */
    final MIDlet midlet;
    final Canvas canvas;

    private Phone(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet with the properties of the given JAD, record stores in memory. */
    static Phone start(String jad) throws Exception {
        return start(jad, "memory");
    }

    static Phone start() throws Exception {
        return start("src/main/jad/sudoku3In1.jad");
    }

    /** Presses and releases a key, long enough for the game loop to see it. */
    void press(int keyCode) throws InterruptedException {
        key("keyPressed", keyCode);
        Thread.sleep(120);
        key("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /**
     * getMethod finds only public methods, so the game's canvas must declare keyPressed and
     * keyReleased public; any failure becomes unchecked.
     */
    private void key(String event, int keyCode) {
        try {
            canvas.getClass().getMethod(event, int.class).invoke(canvas, Integer.valueOf(keyCode));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loaded through the MIDlet's loader: the test's own copy of an unnamed class would be a
     * different class with statics of its own.
     */
    Class type(String name) throws ClassNotFoundException {
        return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
    }

    /** The game's static field, as the running MIDlet holds it. */
    Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // null as the target works only for static fields; an instance field throws
        // NullPointerException.
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    int screen() throws Exception {
        return ((Number) get("VoyageCanvas", "screenState")).intValue();
    }

    /** Waits until the front end shows the given screen. */
    void await(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polled every 50 ms; on time out the error names the screen actually shown.
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached, still on " + screen());
            }
            Thread.sleep(50);
        }
    }

    /** From the start: English, sound on or off, up to the main menu. */
    void toMainMenu(boolean sound) throws Exception {
        // Screen 24 is the sound question; -6 answers with sound, -7 without.
        await(33, 15000);
        press('5');
        await(24, 15000);
        press(sound ? -6 : -7);
        await(1, 5000);
    }

    /** Calls a static method of the game with int arguments, on the game's own thread between two frames. */
    Object call(String className, String method, int... args) throws Exception {
        // Only int parameters: the lookup uses int.class for each, so a method taking Integer or
        // long is not found.
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return onGame(() -> m.invoke(null, values));
    }

    /** The full version with the JAD's JCI-SprintGL-URL on this loopback port (a copy in target/), up to the sound question. */
    static Phone startOnline(int port) throws Exception {
        java.nio.file.Path jad = java.nio.file.Paths.get("target/online-" + port + ".jad");
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/jad/sudoku3In1.jad")), "UTF-8");
        // Each port gets its own JAD copy; only the loopback address with port 17070 is replaced.
        java.nio.file.Files.write(jad, text.replace("127.0.0.1:17070", "127.0.0.1:" + port).getBytes("UTF-8"));
        Phone phone = start(jad.toString());
        phone.await(33, 15000);
        phone.press('5');
        phone.await(24, 15000);
        phone.set("GameCanvas", "fullVersion", Boolean.TRUE);   // after readAppProperties, before the answer
        return phone;
    }

    /** The text the front end shows on its current screen. */
    String text() throws Exception {
        return (String) get("VoyageCanvas", "currentText");
    }

    // ---- helpers of the quick-play tests ----

    int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    int gc(String field) throws Exception {
        return num("GameCanvas", field);
    }

    int[][] grid(String field) throws Exception {
        return (int[][]) get("GameCanvas", field);
    }

    /** the game's clock in seconds, and the time it counts from */
    int clock() throws Exception {
        // E.g. 2 minutes 5 seconds give 125.
        return gc("elapsedMinutes") * 60 + gc("elapsedSeconds");
    }

    long started() throws Exception {
        return ((Long) get("GameCanvas", "playStartTime")).longValue();
    }

    /** Presses the key until the condition holds (20 times at most). */
    void pressUntil(int keyCode, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each press, so nothing is pressed when it already holds;
        // 20 presses in vain fail.
        for (int i = 0; !done.call().booleanValue(); i++) {
            if (i == 20) {
                throw new AssertionError("key " + keyCode + " in vain on screen " + screen());
            }
            press(keyCode);
        }
    }

    /** Goes down the menu on screen to the item and selects it. */
    void choose(final int item) throws Exception {
        // The items and the selection are read afresh before each step down, so the item must come
        // up within 20 presses.
        pressUntil(-2, () -> ((int[]) get("VoyageCanvas", "menuItems"))[num("VoyageCanvas", "selectedIndex")] == item);
        press(-5);
    }

    /** The full version: its flag set once the JAD was read, the main menu rebuilt by Options and Back. */
    void toFullMenu() throws Exception {
        toMainMenu(false);
        set("GameCanvas", "fullVersion", Boolean.TRUE);
        choose(12);
        press(-7);
        await(1, 5000);
    }

    void awaitPlay() throws Exception {
        // Play means the game's own state 2, front-end screen 10 and no pause; 400 polls of 50 ms
        // give 20 s.
        for (int i = 0; gc("screenState") != 2 || screen() != 10 || (Boolean) get("GameCanvas", "pausedFlag"); i++) {
            if (i == 400) {
                throw new AssertionError("no play, screen " + screen());
            }
            Thread.sleep(50);
        }
    }

    /** Quick play from the full version's main menu: the game type, then level and grid size in the level menu. */
    void quickPlay(int type, final int level, final int size) throws Exception {
        // The game types are menu items 55 onwards, in type order.
        choose(55 + type);
        await(21, 5000);
        // variant holds the level and difficulty the grid size; each must come round within 20
        // presses of its key.
        pressUntil(-4, () -> gc("variant") == level);
        press(-2);
        pressUntil(-4, () -> gc("difficulty") == size);
        press(-5);
        awaitPlay();
    }

    void moveTo(final int x, final int y) throws Exception {
        // The direction is picked once from the start position; x is reached before y.
        pressUntil(gc("cursorX") < x ? -4 : -3, () -> gc("cursorX") == x);
        pressUntil(gc("cursorY") < y ? -2 : -1, () -> gc("cursorY") == y);
    }

    /** Holds the digit's key until the game enters it in the cursor's cell, 3 s at most (a tap toggles a pencil mark). */
    void enter(int digit) throws Exception {
        int x = gc("cursorX"), y = gc("cursorY");
        key("keyPressed", '0' + digit);
        // 150 polls of 20 ms give the 3 s; a cell already holding the digit lets go at once. The
        // key code is the digit's character, e.g. 4 gives 52.
        for (int i = 0; grid("cellValues")[x][y] != digit && i < 150; i++) {
            Thread.sleep(20);
        }
        key("keyReleased", '0' + digit);
        Thread.sleep(120);
    }

    /** Completes the puzzle with keys: the solution's digits (sudoku, kakuro) or the picture's cells (nonogram). */
    void solve() throws Exception {
        int[][] given = grid("givenValues"), solution = grid("referenceValues"), cells = grid("cellValues");
        boolean nonogram = gc("gameMode") == 2;
        for (int c = 0, n = gc("gridCols"); c < n * n; c++) {
            int x = c % n, y = c / n;
            // Nonogram: paint picture cells not yet painted; other types: enter each empty cell
            // that differs from the solution.
            if (nonogram ? given[x][y] != 0 && cells[x][y] == 0 : given[x][y] == 0 && cells[x][y] != solution[x][y]) {
                moveTo(x, y);
                if (nonogram) {
                    press('5');
                } else {
                    enter(solution[x][y]);
                }
            }
        }
    }

    /** Closes the congratulations and waits for the results screen. */
    void toResults() throws Exception {
        pressUntil(-5, () -> {
            // The wait comes before each check, giving the screen 300 ms to change after each
            // press.
            Thread.sleep(300);
            return screen() == 6;
        });
    }

    // ---- helpers of the mode tests: puzzle book, voyage, my sudoku, save, sound, exit, demo ----

    /** Starts the MIDlet (again, once an earlier one ended) with its record stores "memory" or in "file"s under user.home. */
    static Phone start(String jad, String rms) throws Exception {
        // The earlier MIDlet is remembered so a restart waits for a new instance rather than the
        // one that ended.
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        final String[] args = { "--appclasspath", "target/classes", "--propertiesjad", jad, "--rms", rms, "unnamed.sudoku3In1" };
        Thread host = new Thread(() -> Headless.main(args), "host");
        // Daemon, so the host thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // 400 polls of 50 ms give 20 s for the MIDlet to publish its canvas.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            // the game's own reference to its canvas (asking Display from this thread races the host)
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object canvas = midlet == null || midlet == old || !midlet.getClass().getName().equals("unnamed.sudoku3In1") ? null
                    : midlet.getClass().getField("canvas").get(null);
            if (canvas != null) {
                return new Phone(midlet, (Canvas) canvas);
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** The full version from the start, its flag set before the loading step reads the record store; sound on or off. */
    void toFullMenu(boolean sound) throws Exception {
        await(33, 15000);
        set("GameCanvas", "fullVersion", Boolean.TRUE);
        // The flag was set before this key, so the loading step sees the full version.
        press('5');
        await(24, 15000);
        press(sound ? -6 : -7);
        // the full version then goes online (HO-DailySudoku): with no server, its notices are passed
        for (int i = 0, s; (s = screen()) != 1; i++, Thread.sleep(200)) {
            // 75 rounds of 200 ms give 15 s.
            if (i == 75) {
                throw new AssertionError("no main menu, screen " + s);
            }
            if (s == 56 || s == 59 || s == 60 || s == 62) {
                press(s == 56 || s == 60 ? -5 : -7);
            }
        }
    }

    /** Waits until the message box shows a text that starts with the string. */
    void awaitMessage(int id) throws Exception {
        // The text comes from the game's own strings, fetched on its thread; startsWith allows
        // more text after it.
        String start = (String) call("GameCanvas", "getString", id);
        for (int i = 0; !(Boolean) get("VoyageCanvas", "messageActive") || !text().startsWith(start); i++, Thread.sleep(50)) {
            if (i == 200) {
                throw new AssertionError("message " + id + " not shown, but: " + text());
            }
        }
    }

    /** Runs the call on the game's own thread, between two of its frames. */
    Object onGame(java.util.concurrent.Callable<Object> call) throws Exception {
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<Object>(call);
        // task.get blocks until the call has run and rethrows its failure inside an
        // ExecutionException; called from the game's own thread it would wait for ever.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(task);
        return task.get();
    }
}
