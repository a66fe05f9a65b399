/*
 * Starts game type 1 (item 56) from the main menu and opens the rules with '#'. Their text must be
 * strings 146 and 143 joined by a blank line, and Back must return to running play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesPageTest {
    @Test
    public void hashShowsTheRulesAndBackReturnsToTheRunningGame() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(false);
        p.choose(56);
        p.awaitPlay();
        long start = p.started();
        p.press('#');
        p.await(2, 3000);
        assertEquals(1, p.gc("screenState"));
        assertEquals(p.call("GameCanvas", "getString", 146) + "\n\n" + p.call("GameCanvas", "getString", 143),
                p.get("VoyageCanvas", "currentText"));
        Thread.sleep(1000);
        p.press(-7);
        assertEquals(2, p.gc("screenState"));
        // The second spent on the rules moves playStartTime on, so the clock does not count it.
        assertTrue("the clock stood still", p.started() >= start + 1000);
        int clock = p.clock();
        Thread.sleep(1100);
        assertTrue("and runs again", p.clock() > clock);
    }
}
