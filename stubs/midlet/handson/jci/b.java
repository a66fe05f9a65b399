/*
 * Stand-in for the missing "handson.jci" client library, class b (session: the requests, and the
 * replies parsed inside the library). Written from the game's own calls in
 * unnamed.GameController; not the vendor's code. Request ids and body layouts are listed in the comment at the top of a.java.
 */
package handson.jci;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class b {
    /** Reason code of packet 2: 0 = network error (corrupt frame), 1 = timed out. */
    public int i;
    private final a conn;
    private String lang = "en";
    private int offset;
    private String name = "";
    private int rank = -1;
    private Vector list = new Vector();

    public b(a conn) {
        this.conn = conn;
    }

    /** List offset / start index, sent with SUBMIT, MYRANK and TOPN. No I/O. */
    public void a(int v) {
        offset = v;
    }

    /** Two-letter language, sent with LOGIN. No I/O. */
    public void a(String lang) {
        this.lang = lang;
    }

    public void e() {                   // LOGIN   1/1283 {UTF lang}
        send(1, 1283, 'L', 0, 0);
    }

    public void d() {                   // STATUS  1/1286 {}
        send(1, 1286, '-', 0, 0);
    }

    public void a(long score) {         // SUBMIT  2/1794 {int offset, long score}
        send(2, 1794, 'J', offset, score);
    }

    public void g() {                   // MYRANK  2/1796 {int offset}
        send(2, 1796, 'I', offset, 0);
    }

    public void c(int n) {              // TOPN    2/1797 {int offset, int n}
        send(2, 1797, '2', offset, n);
    }

    public void b(int v) {              // SETTING 1/1290 {int v}
        send(1, 1290, 'I', v, 0);
    }

    public void f() {                   // REQF    1/1297 {}
        send(1, 1297, '-', 0, 0);
    }

    /** Body kinds: 'L' = UTF lang, 'I' = int x, 'J' = int x + long y, '2' = int x + int y, '-' = empty. */
    private void send(int type, int id, char kind, int x, long y) {
        DataOutputStream o = conn.a(type, id);
        try {
            if (kind == 'L') {
                o.writeUTF(lang);
            } else if (kind != '-') {
                o.writeInt(x);
                if (kind == 'J') {
                    o.writeLong(y);
                } else if (kind == '2') {
                    o.writeInt((int) y);
                }
            }
        } catch (IOException e) {
            // not on a byte array
        }
        conn.a();
    }

    /**
     * Called for every packet before the game reads it. Reads only 1284, 1793, 1795 and 2, and
     * never throws: a bad body leaves "", -1, an empty list or 0.
     */
    public void a(int op, DataInputStream in) throws IOException {
        try {
            if (op == 1284) {
                name = "";
                name = in.readUTF();
            } else if (op == 1793) {
                rank = -1;
                rank = in.readInt();
            } else if (op == 1795) {
                list = new Vector();
                Vector v = new Vector();
                for (int k = in.readInt(); k > 0; k--) {
                    String who = in.readUTF();
                    v.addElement(new Object[] {who, String.valueOf(in.readLong())});
                }
                list = v;
            } else if (op == 2) {
                i = 0;
                i = in.readInt();
            }
        } catch (IOException e) {
            System.out.println("jci: bad body for " + op + ": " + e);
        }
    }

    public String a() {                 // name from the last 1284 ("" = not registered)
        return name;
    }

    public int b() {                    // rank from the last 1793 (1-based, -1 = none)
        return rank;
    }

    public Vector c() {                 // list from the last 1795: Object[]{String name, String score}
        return list;
    }
}
