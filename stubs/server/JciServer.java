/*
 * JciServer: a plain stand-in for the game's online server, NOT the real (vendor's) server. It speaks the
 * wire protocol fixed in the top comment of stubs/midlet/handson/jci/a.java and answers every request from
 * what it was sent, so the game's online part (registration, scores, daily sudoku) can be played and tested.
 *
 * What it keeps, in memory only, while the JciServer object lives (nothing is written to disk):
 *  - players: client id (the long of the HELLO frame) -> name given in the registration form;
 *  - scores: client id -> that player's BEST submitted total (score > 0); a SUBMIT of 0 (the game's
 *    "reset" flow) removes the player's stored score. Ranks and lists sort by score, descending; equal
 *    scores keep the order in which they were reached;
 *  - daily puzzles: (date, level) -> givens and solution, generated on first request and cached.
 *
 * Replies: LOGIN/STATUS -> 1284 name, or the 8196 registration form (a required "Name" field and an optional
 * "Town" field, which is not kept) if the client id is unknown; its submit -> 8198 (empty or too long) or 1284 name; SUBMIT 0 -> 1792, > 0 -> 1793 rank, unregistered
 * -> event 1539; MYRANK -> 1793 | 1539; TOPN -> 1795; SETTING -> 1291; REQF -> 1298; PUZZLE -> 2320 with a
 * unique-solution 9x9 sudoku for today (seeded by yyyymmdd*10+level; about 36/30/26 givens for levels 0/1/2);
 * anything else -> event 8192. Each link stays open until the client closes it.
 *
 * Start:  java stubs/server/JciServer.java [port]        (Java 11+ single-file launcher; default port 17070,
 *         the JAD's JCI-SprintGL-URL socket://127.0.0.1:17070). It listens on the loopback address only.
 *         -Djci.date=YYYY-MM-DD fixes the puzzle date (default: today).
 * Tests:  new JciServer(port) (0 = any free port, see getPort()), setDate(y, m, d), start(), stop(); start()
 *         again after stop() keeps the state. putScore(client, name, score) adds a registered player's score. stop() closes the listening socket and every open link.
 *         It is in the default package: tests in a named package reach it by reflection.
 * Compiles with javac --release 8; no libraries.
 */
import java.io.*;
import java.net.*;
import java.time.LocalDate;
import java.util.*;

public class JciServer {
    // requests: type << 16 | id (see a.java)
    static final int LOGIN = 1 << 16 | 1283, STATUS = 1 << 16 | 1286, SETTING = 1 << 16 | 1290, REQF = 1 << 16 | 1297;
    static final int SUBMIT = 2 << 16 | 1794, MYRANK = 2 << 16 | 1796, TOPN = 2 << 16 | 1797;
    static final int PUZZLE = 4 << 16 | 2067;
    static final int FORM_TYPE = 1, FORM_ID = 1288, FORM_SUBMIT = FORM_TYPE << 16 | FORM_ID;
    static final String FORM_NAME = "REGISTER";
    static final int NAME_FIELD = 1, NAME_MAX = 12, MAX_BODY = 65536, MAX_LIST = 100;
    static final int[] GIVENS = {36, 30, 26};   // target number of givens per level 0..2

    private final int port;
    private volatile boolean verbose;
    private ServerSocket listener;
    private Thread acceptor;
    private final Set<Socket> links = new HashSet<Socket>();
    private final Map<Long, String> players = new HashMap<Long, String>();
    private final Map<Long, long[]> scores = new HashMap<Long, long[]>();   // {score, order reached}
    private long scoreSeq;
    private final Map<Long, int[][]> puzzles = new HashMap<Long, int[][]>(); // yyyymmdd*10+level -> {givens, solution}
    private LocalDate date;                                                  // null = -Djci.date or today

    public JciServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        JciServer s = new JciServer(args.length > 0 ? Integer.parseInt(args[0]) : 17070);
        s.verbose = true;
        s.start();
        System.out.println("JciServer (plain stand-in) listening on 127.0.0.1:" + s.getPort());
        s.acceptor.join();
    }

    /** Bind to loopback and accept links on a daemon thread, one more daemon thread per link. */
    public synchronized void start() throws IOException {
        if (listener != null) {
            throw new IllegalStateException("already started");
        }
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listener = ss;
        acceptor = daemon("JciServer accept " + ss.getLocalPort(), () -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    synchronized (links) {
                        if (ss.isClosed()) {   // stop() ran meanwhile
                            close(s);
                            return;
                        }
                        links.add(s);
                    }
                    daemon("JciServer link", () -> serve(s));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Close the listening socket and every open link (the game sees the link drop). State is kept. */
    public synchronized void stop() {
        close(listener);
        listener = null;
        try {   // a closed listener frees its port only once its blocked accept() has returned
            if (acceptor != null) {
                acceptor.join(5000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (links) {
            for (Socket s : links) {
                close(s);
            }
            links.clear();
        }
    }

    /** The bound port (useful with port 0), or the configured port when not started. */
    public synchronized int getPort() {
        return listener != null ? listener.getLocalPort() : port;
    }

    /** Fix the date of the daily puzzle (year 2000..2099, as the game parses "+20YY"). */
    public synchronized void setDate(int year, int month, int day) {
        if (year < 2000 || year > 2099) {
            throw new IllegalArgumentException("year must be 2000..2099: " + year);
        }
        date = LocalDate.of(year, month, day);
    }

    private synchronized LocalDate today() {
        String p = System.getProperty("jci.date");
        LocalDate d = date != null ? date : p != null ? LocalDate.parse(p.trim()) : LocalDate.now();
        if (d.getYear() < 2000 || d.getYear() > 2099) {
            throw new IllegalStateException("date out of range: " + d);
        }
        return d;
    }

    // ---- one link: HELLO, then request frames until the client closes ----

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            if (!"JCI1".equals(in.readUTF())) {
                return;
            }
            long client = in.readLong();
            log("hello " + Long.toHexString(client) + " (" + in.readUTF() + " " + in.readUTF() + ")");
            while (true) {
                int type = in.readUnsignedByte(), id = in.readUnsignedShort(), len = in.readInt();
                if (len < 0 || len > MAX_BODY) {
                    return;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                log(Long.toHexString(client) + " request " + type + "/" + id);
                Object[] reply;
                try {
                    reply = answer(client, type, id, new DataInputStream(new ByteArrayInputStream(body)));
                } catch (IOException e) {   // a body too short for its request
                    reply = (type << 16 | id) == PUZZLE ? r(2320, 1000, 3) : r(8192, 0, "Bad request " + id);
                }
                send(out, reply);
            }
        } catch (IOException e) {
            // EOF: the client closed the link (job done), or stop() closed it
        } finally {
            close(s);
            synchronized (links) {
                links.remove(s);
            }
        }
    }

    /** The reply to one request: {Integer op, body fields...}, see send(). */
    private Object[] answer(long client, int type, int id, DataInputStream in) throws IOException {
        switch (type << 16 | id) {
            case LOGIN:    // body: UTF lang (the form is in English whatever the language)
            case STATUS:
                String name = name(client);
                return name != null ? r(1284, name) : form();
            case FORM_SUBMIT:
                return register(client, in);
            case SUBMIT:   // int offset (one list only: ignored), long score
                in.readInt();
                return submit(client, in.readLong());
            case MYRANK:   // int offset (ignored)
                in.readInt();
                int rank = rank(client);
                return rank > 0 ? r(1793, rank) : r(1539, 1, "You have no score yet.");
            case TOPN:     // int offset, int n
                int offset = in.readInt();
                return top(offset, in.readInt());
            case SETTING:
                return r(1291);
            case REQF:
                return r(1298);
            case PUZZLE:
                return puzzle(in);
            default:
                return r(8192, 0, "Unknown request " + id);
        }
    }

    private static Object[] r(Object... fields) {
        return fields;
    }

    /** 8196: the registration form, a required "Name" field (letters, at most 12) and an optional "Town"; no subtitle
     *  (the game draws it on the row of its "* required", and an empty name is answered by 8198). */
    private static Object[] form() throws IOException {
        byte[] payload = body(Arrays.<Object>asList(FORM_NAME));   // the form's identity, sent back with the submit
        return r(8196, "registration", "REGISTRATION", "", (byte) 2,
                (byte) NAME_FIELD, (byte) 0, (byte) NAME_MAX, "Name", "", (byte) 2, (byte) 0, (byte) 16, "Town", "",
                (byte) FORM_TYPE, (short) payload.length, (short) FORM_ID, payload);
    }

    /** Form submit: payload, u8 count, count x (u8 id, UTF value). */
    private Object[] register(long client, DataInputStream in) throws IOException {
        if (!FORM_NAME.equals(in.readUTF())) {
            return r(8198, (byte) 2, "Unknown form.");
        }
        String name = "";
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int field = in.readUnsignedByte();
            String value = in.readUTF().trim();
            name = field == NAME_FIELD ? value : name;
        }
        if (name.length() == 0) {
            return r(8198, (byte) 1, "Please enter your name.");
        } else if (name.length() > NAME_MAX) {
            return r(8198, (byte) 1, "The name is too long (at most " + NAME_MAX + " letters).");
        }
        synchronized (this) {
            players.put(client, name);
        }
        log(Long.toHexString(client) + " registered as " + name);
        return r(1284, name);
    }

    private synchronized Object[] submit(long client, long score) {
        if (score == 0) {   // the game's reset: forget the player's score, no ranking
            scores.remove(client);
            return r(1792);
        } else if (score < 0 || !players.containsKey(client)) {
            return r(1539, 1, score < 0 ? "Score not accepted." : "Score not ranked: please register first.");
        }
        long[] had = scores.get(client);
        if (had == null || score > had[0]) {
            scores.put(client, new long[] {score, scoreSeq++});
        }
        return r(1793, rank(client));
    }

    /** For tests: a registered player (client id, name) with a stored score. */
    public synchronized void putScore(long client, String name, long score) {
        players.put(client, name);
        scores.put(client, new long[] {score, scoreSeq++});
    }

    private synchronized String name(long client) {
        return players.get(client);
    }

    /** Client ids with a stored score, best first (equal scores: the one reached first). */
    private synchronized List<Long> ranking() {
        List<Long> ids = new ArrayList<Long>(scores.keySet());
        Collections.sort(ids, (a, b) -> {
            long[] x = scores.get(a), y = scores.get(b);
            return x[0] != y[0] ? Long.compare(y[0], x[0]) : Long.compare(x[1], y[1]);
        });
        return ids;
    }

    /** 1-based position of the player's stored score, 0 if none. */
    private synchronized int rank(long client) {
        return ranking().indexOf(client) + 1;
    }

    /** 1795 {int count, count x (UTF name, long score)}: the stored scores from offset, at most n. */
    private synchronized Object[] top(int offset, int n) {
        List<Long> ids = ranking();
        int from = Math.max(0, Math.min(offset, ids.size()));
        int to = Math.min(ids.size(), from + Math.max(0, Math.min(n, MAX_LIST)));
        List<Object> reply = new ArrayList<Object>(Arrays.asList(1795, to - from));
        for (Long id : ids.subList(from, to)) {
            reply.add(players.get(id));
            reply.add(scores.get(id)[0]);
        }
        return reply.toArray();
    }

    // ---- daily puzzle ----

    /** Body int 1001, int seedX, int seedY = level 0..2; error codes: 1 kind, 2 level, 3 short body, 4 date. */
    private Object[] puzzle(DataInputStream in) throws IOException {
        int kind = in.readInt(), seedX = in.readInt(), level = in.readInt();
        if (kind != 1001 || level < 0 || level > 2) {
            return r(2320, 1000, kind != 1001 ? 1 : 2);
        }
        LocalDate d;
        try {
            d = today();
        } catch (RuntimeException e) {   // a bad -Djci.date
            return r(2320, 1000, 4);
        }
        int[][] p = dailyPuzzle(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), level);
        String game = String.format("Sudoku+%04d-%02d", d.getYear(), d.getMonthValue());   // "+YYYY", 1 char, month
        return r(2320, 2000, game, "", "", d.getDayOfMonth(), seedX, level, 9, 9, p[0], p[1]);
    }

    /** {givens, solution} (81 cells each, index x + y*9, 0 = empty), the same for the same date and level. */
    public int[][] dailyPuzzle(int year, int month, int day, int level) {
        long key = (year * 10000L + month * 100 + day) * 10 + level;
        synchronized (puzzles) {
            int[][] p = puzzles.get(key);
            if (p == null) {
                puzzles.put(key, p = generate(new Random(key), GIVENS[level]));
            }
            return new int[][] {p[0].clone(), p[1].clone()};
        }
    }

    /** Random full grid by backtracking, then remove cells in random order while the solution stays unique. */
    static int[][] generate(Random rnd, int target) {
        int[] sol = new int[81];
        fill(sol, 0, rnd);
        int[] puz = sol.clone();
        int[] order = shuffled(0, 81, rnd);
        for (int k = 0, givens = 81; k < 81 && givens > target; k++) {
            int cell = order[k], v = puz[cell];
            puz[cell] = 0;
            if (countSolutions(puz, 2) == 1) {
                givens--;
            } else {
                puz[cell] = v;
            }
        }
        return new int[][] {puz, sol};
    }

    private static boolean fill(int[] g, int cell, Random rnd) {
        if (cell == 81) {
            return true;
        }
        for (int d : shuffled(1, 9, rnd)) {
            if ((candidates(g, cell) >> d & 1) != 0) {
                g[cell] = d;
                if (fill(g, cell + 1, rnd)) {
                    return true;
                }
            }
        }
        g[cell] = 0;
        return false;
    }

    /** Number of solutions of g, counting no further than limit (g is restored). */
    static int countSolutions(int[] g, int limit) {
        int best = -1, mask = 0, fewest = 10;
        for (int i = 0; i < 81 && fewest > 0; i++) {   // the empty cell with the fewest candidates
            if (g[i] == 0) {
                int m = candidates(g, i), n = Integer.bitCount(m);
                if (n < fewest) {
                    best = i;
                    mask = m;
                    fewest = n;
                }
            }
        }
        if (best < 0) {
            return 1;
        }
        int total = 0;
        for (int d = 1; d <= 9 && total < limit; d++) {
            if ((mask >> d & 1) != 0) {
                g[best] = d;
                total += countSolutions(g, limit - total);
            }
        }
        g[best] = 0;
        return total;
    }

    /** Bit d set = digit d fits cell (its own value ignored). */
    static int candidates(int[] g, int cell) {
        int r = cell / 9, c = cell % 9, br = r / 3 * 3, bc = c / 3 * 3, used = 0;
        for (int i = 0; i < 9; i++) {
            int a = r * 9 + i, b = i * 9 + c, k = (br + i / 3) * 9 + bc + i % 3;
            used |= (a != cell ? 1 << g[a] : 0) | (b != cell ? 1 << g[b] : 0) | (k != cell ? 1 << g[k] : 0);
        }
        return 0x3FE & ~used;
    }

    private static int[] shuffled(int from, int n, Random rnd) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = from + i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1), t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }

    // ---- frames ----

    /** Server frame: int op, int len, body; reply = {Integer op, body fields...}. */
    private static void send(DataOutputStream out, Object[] reply) throws IOException {
        byte[] body = body(Arrays.asList(reply).subList(1, reply.length));
        out.writeInt((Integer) reply[0]);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Fields: Integer, Long, String (UTF), Byte, Short, int[] (each an int), byte[] (raw). */
    private static byte[] body(List<Object> fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (Object f : fields) {
            if (f instanceof Integer) o.writeInt((Integer) f);
            else if (f instanceof Long) o.writeLong((Long) f);
            else if (f instanceof String) o.writeUTF((String) f);
            else if (f instanceof Byte) o.writeByte((Byte) f);
            else if (f instanceof Short) o.writeShort((Short) f);
            else if (f instanceof byte[]) o.write((byte[]) f);
            else for (int v : (int[]) f) o.writeInt(v);
        }
        return b.toByteArray();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String msg) {
        if (verbose) {
            System.out.println("JciServer: " + msg);
        }
    }
}
