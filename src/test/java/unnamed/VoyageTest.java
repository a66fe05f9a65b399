package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class VoyageTest {
    /** Stops the wheel; returns the outer ring's spot it picked, once that spot's puzzle is playing. */
    private static int spin(Phone p) throws Exception {
        p.awaitMessage(120);
        p.press(-5);
        p.press(-5);
        return play(p, 3);
    }

    private static int play(Phone p, int ring) throws Exception {
        p.awaitMessage(136);
        int slot = p.num("VoyageCanvas", "currentSlot");
        String type = p.text();
        // The message that starts a stop's puzzle comes while that stop's ring is current.
        assertEquals(ring, p.num("VoyageCanvas", "currentRegion"));
        p.press(-5);
        p.awaitPlay();
        // The message ends with the name of the game type, which is string 55 plus gameMode.
        assertTrue(type.endsWith((String) p.call("GameCanvas", "getString", 55 + p.gc("gameMode"))));
        // Ring 3 gives difficulty 0, ring 2 gives 1, rings 1 and 0 give 2.
        assertEquals(Math.min(2, 3 - ring), p.gc("difficulty")); // the grids grow toward the centre
        assertEquals(4, p.gc("currentLevel"));
        return slot;
    }

    @Test
    public void theWheelPicksTheStartEachStopPlaysItsPuzzleAndANumberKeySailsOn() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(49);
        p.await(22, 5000);
        assertEquals(p.call("GameCanvas", "getString", 153), p.get("GameCanvas", "tickerText"));
        int tickerX = p.gc("tickerX");
        // The same array is read after play, so the game has to change it in place for the -1
        // check to pass.
        byte[][] boats = (byte[][]) p.get("VoyageCanvas", "boatStates");
        int failed = spin(p);
        // The ticker moves while the wheel turns.
        assertTrue(tickerX != p.gc("tickerX"));
        p.set("GameCanvas", "playStartTime", p.started() - 3600000L); // the clock an hour on: time is up
        p.awaitMessage(122);
        p.press(-5);
        p.await(22, 5000); // back to the wheel, the failed spot gone
        assertEquals(-1, boats[3][failed]);
        // The failed spot is out, so the second spin picks another.
        assertTrue(spin(p) != failed);
        p.solve();
        p.toResults();
        p.press(-5);
        p.await(22, 5000); // solved: on from there, by number key to a neighbour
        p.awaitMessage(119);
        p.press(-5);
        int[][] next = (int[][]) p.get("VoyageCanvas", "neighbors");
        assertEquals(2, p.num("VoyageCanvas", "neighborCount"));
        // Key '2' picks the second neighbour, next[1]. The byte at its spot on ring 2 is the game
        // type that the last assertion expects.
        int type = boats[2][next[1][1]];
        p.press('2');
        play(p, 2);
        assertEquals(type, p.gc("gameMode"));
    }
}
