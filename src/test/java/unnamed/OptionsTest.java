/*
 * Checks the options on a full version started with sound on. The sound key toggles the flag, and
 * the reset item wipes the saved game and the play count only once its question is answered yes,
 * which also turns sound back on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void switchesTheSoundAndResetsAllDataOnlyAfterItsQuestion() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu(true);
        assertTrue((Boolean) p.get("VoyageCanvas", "soundOn")); // the question at start
        p.quickPlay(0, 0, 2);
        p.press(-7);
        p.choose(133);
        p.press(-6); // leave the game: it is kept
        // Kept as a reference to the row, so the asserts at the end read what the reset writes
        // into it.
        int[] sudoku = p.grid("modeData")[0];
        assertEquals("saved", 0, sudoku[2]);
        assertEquals("played", 1, sudoku[7]);
        p.choose(12);
        assertArrayEquals(new int[] { 13, 166 }, (int[]) p.get("VoyageCanvas", "menuItems"));
        p.press(-4);
        assertFalse((Boolean) p.get("VoyageCanvas", "soundOn"));
        p.choose(166);
        p.awaitMessage(167);
        p.press(-7); // no: nothing is lost
        p.await(3, 5000);
        assertEquals(0, sudoku[2]);
        p.press(-5);
        p.awaitMessage(167);
        p.press(-6);
        p.await(3, 5000);
        assertEquals(-1, sudoku[2]);
        assertEquals(0, sudoku[7]);
        assertTrue((Boolean) p.get("VoyageCanvas", "soundOn"));
    }
}
