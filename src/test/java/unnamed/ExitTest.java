package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ExitTest {
    /** The URLs the game asks the phone to open (MicroEmulator's headless host reports them as messages). */
    static List<String> opened() {
        List<String> urls = new Vector<String>();
        // The text after the last space of each message is taken as the URL.
        Message.addListener((level, title, text, throwable) -> urls.add(text.substring(text.lastIndexOf(' ') + 1)));
        return urls;
    }

    /** Waits until the MIDlet has ended, having opened the JAD's site. */
    static void awaitEnd(Phone p, List<String> urls) throws Exception {
        // Polls every 100 ms, for 10 s at most.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == p.midlet; i++, Thread.sleep(100)) {
            assertTrue(i < 100);
        }
        // Gives the URL message time to arrive before the check.
        Thread.sleep(300);
        // Exactly one URL, the JAD's site.
        assertEquals("[http://www.games.example/en]", urls.toString());
    }

    @Test
    public void asksBeforeLeavingThenOffersTheJadsSiteAndEnds() throws Exception {
        List<String> urls = opened();
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(20); // more games
        p.awaitMessage(21);
        p.press(-7);
        p.choose(24);
        p.await(5, 5000);
        // After "no" the game goes on, so leaving is chosen again.
        p.press(-5); // no
        p.choose(24);
        p.press(-1);
        p.press(-5); // yes: the closing screen offers the site
        p.await(31, 5000);
        p.press(-6);
        awaitEnd(p, urls);
    }
}
