/*
 * Drives the online client against the JciServer class on a loopback port. Tests a_ to j_ run in
 * name order on one shared Phone and server, each starting on the screen the previous one left.
 * Test h stops the server and binds a raw ServerSocket on the same port, so the client's bytes are
 * read and answered by hand through frame() and reply(). Tests i and j call game methods directly.
 * srv() reaches the server by reflection, select() scrolls menus and holdUntil() feeds keys
 * straight to the canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs in the order a player meets them, on one game talking to the server stand-in
 * (stubs/server/JciServer.java) on loopback; each test goes on from where the one before left the game.
 * Then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Year, month and day are packed at bits 11, 7 and 2. The two low bits hold the level index, 0
     * for level 1.
     */
    static final int DAY_ID = 2007 << 11 | 11 << 7 | 5 << 2;   // puzzle id of 5 Nov 2007, level 1
    static int port;
    static Object server;
    static Phone p;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Binds an ephemeral port and closes it at once, so the same number can be reused by the
        // server after restarts and by the raw socket in test h.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();   // a fixed port: the server is stopped and started again
        }
        server = Class.forName("JciServer").getConstructor(int.class).newInstance(port);
        // Fixes the server's day to the one DAY_ID encodes, so the downloaded puzzle and its id
        // agree.
        srv("setDate", 2007, 11, 5);
        srv("start");
        p = Phone.startOnline(port);
    }

    @Test
    public void a_logsInAfterTheSoundQuestionAndOffersToRegister() throws Exception {
        // While this thread holds the monitor, screen 57 and its Cancel key can be checked.
        // Leaving the block releases the reply, which leads to screen 62.
        synchronized (server) {   // the server's answer waits for its lock: the "connecting" screen stays
            p.press(-7);
            p.await(57, 5000);
            assertEquals(198, p.num("VoyageCanvas", "rightSoftKeyId"));   // Cancel
        }
        p.await(62, 5000);
        assertTrue(p.text(), p.text().startsWith("ONLINE ACCOUNT (not registered)"));
    }

    @Test
    public void b_anEmptyNameIsRefusedWithTheServersMessageAndTheFormComesBack() throws Exception {
        p.press(-6);   // yes, register
        p.await(54, 5000);
        assertEquals("REGISTRATION", p.text());   // the server's form: its title, its two fields, no subtitle
        assertEquals("", p.call("GameController", "getFormFooter"));
        assertEquals(2, ((Object[]) p.get("GameController", "boards")).length);
        // Sending with the name still empty.
        p.press(-6);   // send
        p.await(55, 5000);
        assertEquals("Please enter your name.", p.text());
        p.press(-6);
        p.await(54, 5000);
    }

    @Test
    public void c_registersWithTheFormTypedOnTheKeypad() throws Exception {
        // multi-tap k, m; cursor left; i between them; cursor right; a pending "a" cleared, a committed "a" deleted
        for (int key : new int[] { '5', '5', '6', -3, '4', '4', '4', -4, '2', -8, '2', -4, -8, -2, '8', -1 }) {
            p.press(key);
        }
        Object[] fields = (Object[]) p.get("GameController", "boards");
        assertEquals(0, p.num("GameController", "boardIndex"));   // down to "Town", typed "t", up again
        assertEquals("kim", fields[0].getClass().getMethod("serialize").invoke(fields[0]));
        assertEquals("t", fields[1].getClass().getMethod("serialize").invoke(fields[1]));
        p.press(-6);   // send
        p.await(56, 5000);
        assertEquals("ONLINE ACCOUNT\nkim", p.text());
        p.press(-6);
        p.await(1, 5000);
        assertTrue(Arrays.toString(items()), Arrays.toString(items()).contains("191"));   // daily sudoku
    }

    @Test
    public void d_loadsTheDailySudokuOfALevelRefusesItAgainAndFinishingGivesTheDailyPoints() throws Exception {
        select(191);
        p.await(28, 5000);
        select(190);
        p.await(21, 5000);
        p.press(-5);   // the first level
        awaitText("Today's puzzle has been downloaded. Good luck!");
        Object engine = p.get("VoyageCanvas", "engine");
        assertEquals(DAY_ID, engine.getClass().getField("puzzleId").getInt(engine));
        // Two rows of 81 cells indexed y*9+x: row 0 holds the givens with 0 for empty, row 1 the
        // solution.
        int[][] daily = (int[][]) srv("dailyPuzzle", 2007, 11, 5, 0);
        p.press(-6);
        select(190);
        p.await(24, 5000);   // "start a new game?"
        p.press(-6);
        p.await(21, 5000);
        p.press(-5);
        awaitText("You have already played today's puzzle.");
        p.press(-6);
        select(33);   // play the downloaded puzzle
        // Fills only the empty cells, at x = cell % 9, y = cell / 9.
        for (int cell = 0; cell < 81; cell++) {
            if (daily[0][cell] == 0) {
                move("cursorX", cell % 9, -4, -3);
                move("cursorY", cell / 9, -2, -1);
                final int x = cell % 9, y = cell / 9, digit = daily[1][cell];
                // The key code is '0' plus the digit. It is held until cellValues shows that
                // digit.
                holdUntil('0' + digit, () -> ((int[][]) p.get("GameCanvas", "cellValues"))[x][y] == digit);
            }
        }
        awaitText("Congratulations! You solved the puzzle!");
        p.press(-5);
        p.await(6, 5000);
        assertTrue(p.text(), p.text().endsWith("DAILY SUDOKU POINTS\nTime: 10\nAccuracy: 10\nNo hints bonus: 10\nTotal: 30"));
    }

    @Test
    public void e_submitsTheDailyTotalAndShowsTheRankWithTheTopTen() throws Exception {
        for (int k = 1; k <= 10; k++) {
            // Ten ids with scores 41 to 50, all above the player's 30, push the player to 11th.
            srv("putScore", 100L + k, "P" + k, 40L + k);   // ten better players
        }
        p.press(-6);
        p.await(27, 5000);
        assertTrue(p.text(), p.text().startsWith("1.\nP10\n50\n\n2.\nP9\n49\n\n"));
        // After the top ten come a dashed separator and the player's own rank.
        assertTrue(p.text(), p.text().endsWith("\n\n10.\nP1\n41\n\n----------\n\n11.\nkim\n30"));
    }

    @Test
    public void f_showsTheHighScoresFromTheDailyMenu() throws Exception {
        // A score of 99 takes first place and moves the player to 12th.
        srv("putScore", 99L, "Top", 99L);
        p.press(-7);
        p.await(28, 5000);
        select(199);
        p.await(27, 5000);
        assertTrue(p.text(), p.text().startsWith("1.\nTop\n99\n\n2.\nP10\n50"));
        assertTrue(p.text(), p.text().endsWith("\n\n12.\nkim\n30"));
    }

    @Test
    public void g_aStoppedServerShowsTheErrorAndRetryCompletesOnceItIsBack() throws Exception {
        p.press(-7);
        p.await(28, 5000);
        srv("stop");
        // With the server stopped, the request fails to screen 59. Retry after the restart
        // completes it.
        select(199);
        p.await(59, 5000);
        assertEquals(18, p.num("VoyageCanvas", "leftSoftKeyId"));   // Retry
        assertTrue(p.text(), p.text().startsWith("Network error"));
        srv("start");
        p.press(-6);
        p.await(27, 5000);
        assertTrue(p.text(), p.text().startsWith("1.\nTop\n99"));
    }

    @Test
    public void h_theClientFramesItsRequestsAndHandsEachReplyToTheController() throws Exception {
        p.press(-7);
        p.await(28, 5000);
        srv("stop");
        try (ServerSocket ss = new ServerSocket()) {
            // Address reuse lets the test bind the port the stopped server just released, so the
            // client's next connect reaches this socket.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            select(199);
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // Handshake: a UTF tag, the long player id, then the game's name and version as
                // two UTF strings.
                assertEquals("JCI1", in.readUTF());
                in.readLong();   // the player's id
                assertEquals("Sudoku 3 in 1 1.0.0", in.readUTF() + " " + in.readUTF());
                // Frame fields: type 2, id 1796, body length 4, offset 0.
                assertArrayEquals(new int[] { 2, 1796, 4, 0 }, frame(in));   // my rank {offset}
                reply(out, 1, 1, 1, "News");          // info
                reply(out, 1285);                     // keep-alive
                // Replies before the answer: info, a keep-alive with an empty body, and an event.
                // The client must take these without dropping the link, then ask for the top list.
                reply(out, 1539, 1, "No rank");       // event: no rank, so the top ten at once
                // A length of 8 holds two ints: offset 0 and count 10.
                assertArrayEquals(new int[] { 2, 1797, 8, 0, 10 }, frame(in));   // top n {offset, n}
                // One entry: count 1, name, long score.
                reply(out, 1795, 1, "Ann", 50L);
                p.await(27, 5000);
                assertEquals("1.\nAnn\n50", p.text());
                assertEquals("News", p.call("GameController", "getInfoMessage"));
                assertEquals(-1, ((Number) engineCall("getRank")).intValue());
                // read() returning -1 means end of stream, so the client closed the socket after
                // its answer.
                assertEquals(-1, in.read());   // the client closed the link
            }
            p.press(-7);
            p.await(28, 5000);
            select(199);
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readUTF();
                in.readLong();
                in.readUTF();
                in.readUTF();
                frame(in);
                // One long carries the op in its high int and -1 as the body length in its low
                // int. The client must turn this into the error screen.
                new DataOutputStream(s.getOutputStream()).writeLong(1793L << 32 | 0xffffffffL);   // length -1
                p.await(59, 5000);
                assertEquals("Network Error", p.text());
            }
        }
    }

    @Test
    public void i_theScoreListNumbersTheEntriesAndLeavesOutZeroScores() throws Exception {
        Vector<Object[]> list = new Vector<Object[]>();
        list.add(new Object[] { "Ann", "50" });
        list.add(new Object[] { "Bob", "0" });
        list.add(new Object[] { "Cy", "7" });
        p.set("GameController", "alerts", list);
        // Numbering follows list position, so the zero entry is skipped but Cy is still 3.
        assertEquals("1.\nAnn\n50\n\n3.\nCy\n7", p.call("GameController", "buildAlertText"));
    }

    @Test
    public void j_theDailyPuzzleIdTellsANewPuzzleFromOneAlreadyPlayedTodayAtThisOrAnotherLevel() throws Exception {
        Object engine = p.get("VoyageCanvas", "engine");
        int[] puzzle = new int[81];
        puzzle[1 + 2 * 9] = 7;   // x 1, y 2
        Method load = p.type("GameCanvas").getDeclaredMethod("loadDailyPuzzle", int[].class);
        load.setAccessible(true);
        // Adding 1<<2 moves one day on, and +2 is the third level's index.
        engine.getClass().getField("puzzleId").setInt(engine, DAY_ID + (1 << 2) + 2);   // the next day, level 3
        // The first load returns 189, stores the id in modeData[6][14] and copies puzzle[x + y*9]
        // to givenValues[x][y].
        assertEquals(189, p.onGame(() -> load.invoke(null, puzzle)));
        assertEquals(DAY_ID + (1 << 2) + 2, ((int[][]) p.get("GameCanvas", "modeData"))[6][14]);
        assertEquals(7, ((int[][]) p.get("GameCanvas", "givenValues"))[1][2]);
        // Loading the same id again gives 236, and the same day at another level gives 237.
        assertEquals(236, p.onGame(() -> load.invoke(null, puzzle)));
        engine.getClass().getField("puzzleId").setInt(engine, DAY_ID + (1 << 2) + 1);   // that day, level 2
        assertEquals(237, p.onGame(() -> load.invoke(null, puzzle)));
    }

    // ---- helpers ----

    static Object srv(String name, Object... args) throws Exception {
        for (Method m : server.getClass().getMethods()) {
            // Matches by name and argument count only, and the first match is invoked. Reflection
            // unboxes Integer and Long arguments for primitive parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(server, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object engineCall(String name) throws Exception {
        Object engine = p.get("VoyageCanvas", "engine");
        return engine.getClass().getMethod(name).invoke(engine);
    }


    static int[] items() throws Exception {
        return (int[]) p.get("VoyageCanvas", "menuItems");
    }

    /** Moves down the menu to the item and picks it. */
    static void select(int item) throws Exception {
        // Presses -2 at most 20 times until the selected entry's id equals item. It asserts the
        // item was reached, then picks it.
        for (int i = 0; i < 20 && items()[p.num("VoyageCanvas", "selectedIndex")] != item; i++) {
            p.press(-2);
        }
        assertEquals(item, items()[p.num("VoyageCanvas", "selectedIndex")]);
        p.press(-5);
    }

    static void awaitText(String text) throws Exception {
        // Polls for up to 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100 && !text.equals(p.text()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, p.text());
    }

    /** Moves the board cursor along one axis (with wrap-around) the short way. */
    static void move(String axis, int to, int plus, int minus) throws Exception {
        int at;
        while ((at = p.num("GameCanvas", axis)) != to) {
            final int from = at;
            // From 7 to 1, (1-7+9)%9 is 3, so plus is used and the cursor wraps 8, 0, 1. From 1 to
            // 7 the value is 6, so minus goes 0, 8, 7. Each step waits for the position to change.
            holdUntil((to - at + 9) % 9 <= 4 ? plus : minus, () -> p.num("GameCanvas", axis) != from);
        }
    }

    /** Holds a key until the game shows its effect (a digit is entered only when the key is held). */
    static void holdUntil(int key, Callable<Boolean> done) throws Exception {
        // Calls keyPressed and keyReleased on the canvas directly so the key stays held while
        // polling, for up to 150 × 20 ms.
        p.canvas.getClass().getMethod("keyPressed", int.class).invoke(p.canvas, key);
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(20);
        }
        p.canvas.getClass().getMethod("keyReleased", int.class).invoke(p.canvas, key);
        // The pause lets the release take effect before the next key.
        Thread.sleep(80);
        assertTrue("key " + key, done.call());
    }

    /** A server frame: int op, int length, then the fields (Integer, Long or String). */
    static void reply(DataOutputStream out, int op, Object... fields) throws Exception {
        // The body is built first so its length can precede it.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (Object f : fields) {
            if (f instanceof Integer) {
                d.writeInt((Integer) f);
            } else if (f instanceof Long) {
                d.writeLong((Long) f);
            } else {
                d.writeUTF((String) f);
            }
        }
        out.writeInt(op);
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
    }

    /** A client frame: u8 type, short id, int length, then the body read as ints. */
    static int[] frame(DataInputStream in) throws Exception {
        int[] f = new int[3];
        f[0] = in.readUnsignedByte();
        f[1] = in.readUnsignedShort();
        f[2] = in.readInt();
        // Grows the array by body length / 4 ints. A length of 8 gives five slots.
        f = Arrays.copyOf(f, 3 + f[2] / 4);
        for (int i = 3; i < f.length; i++) {
            f[i] = in.readInt();
        }
        return f;
    }
}
