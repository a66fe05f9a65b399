/*
 * Stand-in for the missing "handson.jci" client library, class a (connection/transport).
 * Written from the game's own calls in unnamed.GameController; not the vendor's code.
 *
 * WIRE PROTOCOL (TCP; big-endian java.io.DataOutput encoding; UTF = writeUTF: u16 length + modified UTF-8)
 *  URL: JAD property JCI-SprintGL-URL, else JCI-URL, else socket://127.0.0.1:7070. The JAD must give a
 *    socket:// URL ("socket://host:port"); http:// is not supported by this stand-in.
 *  One TCP connection per a.b() (one job); the client closes it when the job is done. The server should
 *    keep it open until the client closes it: an EOF while no request is outstanding reaches the game as
 *    event 8192 status 23 (ignored when idle), an EOF while one is outstanding as 8192 status 0.
 *  Client -> server, first: HELLO  UTF "JCI1", long clientId, UTF MIDlet-Name, UTF MIDlet-Version.
 *    clientId is a random long kept in RMS store "jci" (record 1, 8 bytes). It identifies the player on
 *    every connection: registration, name and scores are keyed by it (jobs do not log in again).
 *    The server does not answer HELLO (it may send an INFO frame, or EVENT 8192 {24, msg} when busy).
 *  Client -> server, then REQUEST frames:  u8 type, short id, int len, byte[len] body
 *    type/id  name     body                          server answers with
 *    1/1283   LOGIN    UTF lang (en|fr|cz|de|es)     [INFO] then 1284 {UTF name} (registered, name non-empty)
 *                                                    | 8196 FORM (not registered; registration offered)
 *                                                    | 8198 ERROR | an EVENT. (1284 {""} is a UI dead end.)
 *    1/1286   STATUS   -                             1284 {UTF name} (like LOGIN; unused by the game)
 *    2/1794   SUBMIT   int offset, long score        1793 {int rank} | 1792 {} (accepted, no ranking;
 *                                                    always for score 0) | EVENT 1539 (no rank)
 *    2/1796   MYRANK   int offset                    1793 {int rank} (1-based) | EVENT 1539 (no rank)
 *             (after 1793/1539 the client sends TOPN on the same link)
 *    2/1797   TOPN     int offset, int n (n=10)      1795 {int count, count x (UTF name, long score)}
 *                                                    (entries with score 0 are not shown)
 *    1/1290   SETTING  int v (1..10)                 1291 {}   (the link then stays open, idle)
 *    1/1297   REQF     -                             1298 {}   (the link then stays open, idle)
 *    4/2067   PUZZLE   int 1001, int seedX, int seedY (seedY 0..2)
 *                      -> 2320 {int 2000, UTF gameName, UTF (ignored), UTF (ignored), int day 1..31,
 *                         int seedX, int seedY (echoes), int width 9, int height 9, int[81] givens (0 = empty,
 *                         1..9), int[81] solution}; gameName = "<any>+YYYY<one char><month digits only>", YYYY
 *                         starting with 20, e.g. "Sudoku+2007-11" | 2320 {int 1000, int errorCode}.
 *                         Never another worker id or a malformed gameName (the game would hang).
 *    T/I      FORM-SUBMIT (T = connType, I = connId from the 8196 that carried the form)
 *                      byte[payloadLen] payload (copied from the 8196), u8 count, count x (u8 fieldId,
 *                      UTF value) in any order
 *                      -> 1284 {UTF name} (registered) | 8198 ERROR | another 8196 FORM
 *  Server -> client frames:  int op, int len (0..65536; anything else closes the link, game sees
 *    packet 2 {int 0} "Network Error"), byte[len] body
 *    1          INFO   int cls, int id, UTF msg (the game keeps msg when cls = 1 and id = 1: news text)
 *    1284 1285 1291 1298 1792 1793 1795 2320   as above
 *    8196       FORM   UTF guid, UTF title, UTF subtitle, u8 n (>= 1), n x (u8 id, u8 mode, u8 maxLen,
 *                      UTF label, UTF initialText), u8 connType, short payloadLen, short connId,
 *                      byte[payloadLen] payload (put the form's identity here: the guid is not sent back)
 *    8198       ERROR  u8 code (ignored), UTF message
 *    1285, 8197        keep-alive/ack, ignored
 *    1539, 8192, 8194 and every op >= 0x2000 except 8196..8198: EVENT  int status, UTF msg.
 *                      8192 = error (status 24 = server busy), 8194 = refused; the client closes the link
 *                      after 8192/8194. Other unknown ops show an error screen.
 *    Never send 1282 or 2: they are client-internal (1282 = link up; 2 = timeout {int 1} / bad frame {int 0}).
 *  Timeout: if no frame other than 1/1285/8197 arrives within the timeout (45 s) after a request was
 *    sent (1/1285/8197 restart the wait), the client closes the link and the game shows "Timed out".
 */
package handson.jci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameController;

public class a {
    private static final int MAX_BODY = 65536;

    /** One link = one generation (one b()); a dead link delivers no more callbacks. */
    private static final class L {
        StreamConnection sc;
        DataInputStream in;
        DataOutputStream out;
        boolean up, dead, busy;          // connected, closed, request outstanding
        long sentAt;                     // when the outstanding request was sent (or last keep-alive)
        int threads;                     // its worker threads still running
        final Vector q = new Vector();   // byte[] frames for the writer
    }

    /** A worker thread of one link: the reader (connect, receive, callbacks) or the writer (send, timeout). */
    private final class W extends Thread {
        final L l;
        final boolean reader;

        W(L l, boolean reader) {
            this.l = l;
            this.reader = reader;
        }

        public void run() {
            try {
                if (reader) {
                    readLoop(l);
                } else {
                    writeLoop(l);
                }
            } finally {
                synchronized (a.this) {
                    running--;
                    l.threads--;
                }
            }
        }
    }

    private final MIDlet midlet;
    private final GameController net;
    private final GameController info;
    private final String url;
    private final long clientId;
    private long timeout = 45000L;
    private L cur;
    private int running;                         // all worker threads still running
    private final Vector pending = new Vector(); // Object[]{Integer type, Integer id, ByteArrayOutputStream}

    public a(MIDlet m, GameController net, GameController info) {
        this.midlet = m;
        this.net = net;
        this.info = info;
        String u = m.getAppProperty("JCI-SprintGL-URL");
        if (u == null) {
            u = m.getAppProperty("JCI-URL");
        }
        this.url = u != null ? u.trim() : "socket://127.0.0.1:7070";
        this.clientId = loadClientId();
    }

    /** (Re)connect on a new worker thread; the old link is dropped quietly. Ends in 1282 or an event. */
    public void b() {
        L l = new L();
        synchronized (this) {
            kill(cur);
            pending.removeAllElements();
            cur = l;
        }
        start(l, true);
    }

    /** Close now, also from inside a callback; nothing more is delivered from this link. Never blocks. */
    public synchronized void c() {
        kill(cur);
        cur = null;
        pending.removeAllElements();
    }

    public synchronized boolean d() {
        return cur != null && cur.up && !cur.dead;
    }

    /** Healthy: connected and no request waiting longer than the timeout (an idle link is healthy). */
    public synchronized boolean e() {
        return d() && !(cur.busy && System.currentTimeMillis() - cur.sentAt > timeout);
    }

    /** Busy: a link is still connecting, or threads of a closed link are still shutting down. */
    public boolean f() {
        boolean busy;
        synchronized (this) {
            busy = running > (d() ? cur.threads : 0);
        }
        if (busy) {
            Thread.yield();   // the caller spins on f()
        }
        return busy;
    }

    public synchronized void a(long ms) {
        timeout = ms;
        notifyAll();
    }

    /** Start an outgoing packet: its body goes to the returned stream; a() sends it. */
    public synchronized DataOutputStream a(int type, int id) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!stale()) {
            pending.addElement(new Object[] {new Integer(type), new Integer(id), body});
        }
        return new DataOutputStream(body);
    }

    /** Queue all started packets for the writer thread and arm the reply timer. */
    public synchronized void a() {
        L l = cur;
        if (stale()) {
            return;
        }
        for (int k = 0; l != null && !l.dead && k < pending.size(); k++) {
            Object[] p = (Object[]) pending.elementAt(k);
            byte[] body = ((ByteArrayOutputStream) p[2]).toByteArray();
            ByteArrayOutputStream f = new ByteArrayOutputStream(body.length + 7);
            DataOutputStream o = new DataOutputStream(f);
            try {
                o.writeByte(((Integer) p[0]).intValue());
                o.writeShort(((Integer) p[1]).intValue());
                o.writeInt(body.length);
                o.write(body);
            } catch (IOException e) {
                // not on a byte array
            }
            l.q.addElement(f.toByteArray());
            l.busy = true;
            l.sentAt = System.currentTimeMillis();
        }
        pending.removeAllElements();
        notifyAll();
    }

    // ---- internals (the lock is this object; callbacks are never made while holding it) ----

    private void start(L l, boolean reader) {
        synchronized (this) {
            running++;
            l.threads++;
        }
        new W(l, reader).start();
    }

    /** On a worker thread of a closed or replaced link (a late callback): its packets are dropped. */
    private boolean stale() {
        Thread t = Thread.currentThread();
        return t instanceof W && (((W) t).l != cur || ((W) t).l.dead);
    }

    /** Mark a link dead and close its streams, which unblocks its reader (caller holds the lock). */
    private void kill(L l) {
        if (l != null && !l.dead) {
            l.dead = true;
            l.q.removeAllElements();
            notifyAll();
            close(l);
        }
    }

    private static void close(L l) {
        try { if (l.in != null) l.in.close(); } catch (IOException e) { }
        try { if (l.out != null) l.out.close(); } catch (IOException e) { }
        try { if (l.sc != null) l.sc.close(); } catch (IOException e) { }
    }

    /** Close the link for good; true if the caller may deliver the link's last callback. */
    private synchronized boolean closeFinal(L l) {
        boolean was = !l.dead;
        kill(l);
        return was;
    }

    private void readLoop(L l) {
        try {
            StreamConnection sc = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
            DataInputStream in = sc.openDataInputStream();
            DataOutputStream out = sc.openDataOutputStream();
            synchronized (this) {
                l.sc = sc;
                l.in = in;
                l.out = out;
                if (l.dead) {   // closed while connecting
                    close(l);
                    return;
                }
            }
            out.writeUTF("JCI1");
            out.writeLong(clientId);
            out.writeUTF(prop("MIDlet-Name"));
            out.writeUTF(prop("MIDlet-Version"));
            out.flush();
            synchronized (this) {
                if (l.dead) {
                    return;
                }
                l.up = true;
            }
            start(l, false);
            deliver(l, 1282, new byte[0]);
            while (true) {
                int op = in.readInt();
                int len = in.readInt();
                if (len < 0 || len > MAX_BODY) {
                    if (closeFinal(l)) {
                        System.out.println("jci: bad frame op=" + op + " len=" + len);
                        dispatch(2, new byte[] {0, 0, 0, 0});
                    }
                    return;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                synchronized (this) {
                    if (op == 1 || op == 1285 || op == 8197) {
                        l.sentAt = System.currentTimeMillis();   // info / keep-alive: wait on
                    } else {
                        l.busy = false;                          // a reply
                    }
                }
                if (op == 8192 || op == 8194) {   // server-side error: the library closes the link itself
                    if (closeFinal(l)) {
                        dispatch(op, body);
                    }
                    return;
                }
                deliver(l, op, body);
            }
        } catch (SecurityException e) {
            fail(l, 8194, 0, "Permission denied: " + e.getMessage());
        } catch (EOFException e) {
            fail(l, 8192, l.busy ? 0 : 23, "Connection closed");   // 23 = closed while idle
        } catch (Exception e) {   // IOException; IllegalArgumentException for a bad URL
            fail(l, 8192, 0, "Network error: " + e);
        } finally {
            closeFinal(l);
        }
    }

    private void writeLoop(L l) {
        try {
            while (true) {
                byte[] f = null;
                synchronized (this) {
                    long w = 0;
                    while (!l.dead && l.q.isEmpty()
                            && !(l.busy && (w = l.sentAt + timeout - System.currentTimeMillis()) <= 0)) {
                        wait(l.busy ? w : 0);
                    }
                    if (l.dead) {
                        return;
                    }
                    if (!l.q.isEmpty()) {
                        f = (byte[]) l.q.elementAt(0);
                        l.q.removeElementAt(0);
                    }
                }
                if (f == null) {   // no reply within the timeout
                    if (closeFinal(l)) {
                        System.out.println("jci: timed out");
                        dispatch(2, new byte[] {0, 0, 0, 1});
                    }
                    return;
                }
                l.out.write(f);
                l.out.flush();
            }
        } catch (Exception e) {   // IOException, InterruptedException
            fail(l, 8192, 0, "Network error: " + e);
        }
    }

    private void fail(L l, int ev, int status, String msg) {
        if (closeFinal(l)) {
            System.out.println("jci: " + ev + "/" + status + " " + msg);
            event(ev, status, msg);
        }
    }

    private void deliver(L l, int op, byte[] body) {
        synchronized (this) {
            if (l.dead) {
                return;
            }
        }
        dispatch(op, body);
    }

    /** Route one packet to the game; each body gets its own byte-array stream (exact available()). */
    private void dispatch(int op, byte[] body) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        try {
            if (op == 1) {
                info.onInfoEvent(in.readInt(), in.readInt(), in.readUTF());
            } else if (op == 1539 || (op >= 0x2000 && (op < 8196 || op > 8198))) {
                int status = 0;
                String msg = "";
                try {
                    status = in.readInt();
                    msg = in.readUTF();
                } catch (IOException e) {
                    // short event body: keep the defaults
                }
                event(op, status, msg);
            } else {
                net.handleServerPacket(op, in);
            }
        } catch (Exception e) {
            System.out.println("jci: packet " + op + ": " + e);
        }
    }

    private void event(int ev, int status, String msg) {
        try {
            net.handleNetworkEvent(ev, status, msg);
        } catch (RuntimeException e) {
            System.out.println("jci: event " + ev + ": " + e);
        }
    }

    private String prop(String key) {
        String v = midlet.getAppProperty(key);
        return v != null ? v : "";
    }

    /** The player's id: a random long kept in RMS store "jci", record 1 (8 bytes). */
    private static long loadClientId() {
        long id = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("jci", true);
            if (rs.getNumRecords() > 0) {
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readLong();
            }
            for (Random r = new Random(); id == 0; ) {
                id = r.nextLong() ^ System.currentTimeMillis();
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeLong(id);
            rs.addRecord(b.toByteArray(), 0, 8);
        } catch (Exception e) {
            System.out.println("jci: client id not stored: " + e);
            if (id == 0) {
                id = new Random().nextLong() | 1L;
            }
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
        }
        return id;
    }
}
