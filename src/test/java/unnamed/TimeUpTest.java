/*
 * Opens the puzzle book's first puzzle and checks its 4-minute limit. It then sets the start time
 * back by that limit and expects message 122 within 500 ms. After returning to state 23 it checks
 * that no game is saved, none is solved and the time played covers the limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUpTest {
    @Test
    public void aPuzzleBookLevelEndsWithTimeIsUpAtItsLimit() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(48);
        p.await(23, 3000);
        p.press(-5);
        p.awaitPlay();
        int limit = p.gc("timeLimitMinutes");
        assertEquals("6x6 beginner sudoku", 4, limit);
        // the clock moved on to the limit instead of waiting for it
        p.set("GameCanvas", "playStartTime", p.started() - limit * 60000L);
        Thread.sleep(500);
        assertEquals(p.call("GameCanvas", "getString", 122), p.get("VoyageCanvas", "currentText"));
        assertTrue((Boolean) p.get("VoyageCanvas", "messageActive"));
        assertEquals(limit, p.gc("elapsedMinutes"));
        p.press(-5);
        p.await(23, 3000);
        int[][] stats = p.grid("modeData");
        assertEquals("no saved game", -1, stats[3][2]);
        assertEquals("not solved", 0, stats[0][11]);
        // A limit of 4 gives 4 × 60 = 240, so at least 240 seconds must be recorded.
        assertTrue("time played", stats[0][16] >= limit * 60);
    }
}
