/*
 * Drives the full version's online login against a loopback socket that listens but never accepts,
 * so no reply ever comes. The reply timeout is cut by reflection and the timeout text is checked.
 * Retry then connects again with 198 on the right soft key, and Cancel leads through the account
 * screen back to the main menu, which then lacks item 191.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class OnlineTimeoutTest {
    @Test
    public void aLoginReplyThatNeverComesTimesOutAndCancelOnTheRetryGivesUp() throws Exception {
        // a listening socket that never accepts: links are taken into its backlog and never answered
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Phone p = Phone.startOnline(silent.getLocalPort());
            Object link = p.get("GameController", "jciConnection");
            // Looked up by its name and one long parameter on the runtime class; the 1000 passed
            // here lets the timeout arrive within the 10 s wait below.
            Method timeout = link.getClass().getMethod("a", long.class);
            timeout.invoke(link, Long.valueOf(1000));   // the client's reply timeout (45 s by default)
            p.press(-7);
            p.await(57, 5000);
            p.await(59, 10000);
            assertEquals("Timed out", p.text());
            p.press(-6);   // Retry: connecting again, with Cancel
            p.await(57, 5000);
            assertEquals(198, ((Number) p.get("VoyageCanvas", "rightSoftKeyId")).intValue());
            p.press(-7);
            p.await(56, 5000);
            assertEquals("ONLINE ACCOUNT\n(not registered)", p.text());
            p.press(-6);
            p.await(1, 5000);
            assertFalse(Arrays.toString((int[]) p.get("VoyageCanvas", "menuItems")).contains("191"));
        }
    }
}
