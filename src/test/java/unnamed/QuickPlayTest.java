package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickPlayTest {
    @Test
    public void quickPlayLoadsTheChosenTypeSizeAndLevelAndRunsTheClock() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(false);
        // the demo: sudoku starts at once on puzzle 10 of the medium 9x9 set
        p.choose(55);
        p.awaitPlay();
        // Sudoku, level 1, size 2, puzzle 10, 9 wide.
        assertArrayEquals(new int[] { 0, 1, 2, 10, 9 }, state(p, 0));
        p.press(-7);
        p.choose(26);
        p.await(1, 3000);
        // the full version: type in the main menu, level and size in the level menu
        p.set("GameCanvas", "fullVersion", Boolean.TRUE);
        p.choose(12);
        p.press(-7);
        // Each pick: type, level, size and the expected width; size 2 is 10 wide for the nonogram
        // against 9 for sudoku.
        for (int[] pick : new int[][] { { 0, 0, 0, 6 }, { 1, 2, 1, 8 }, { 2, 3, 2, 10 } }) {
            p.await(1, 5000);
            p.quickPlay(pick[0], pick[1], pick[2]);
            int[] state = state(p, pick[0]);
            assertArrayEquals(pick, new int[] { state[0], state[1], state[2], state[4] });
            int givens = 0;
            for (int c = 0; c < pick[3] * pick[3]; c++) {
                givens += p.grid("givenValues")[c % pick[3]][c / pick[3]] != 0 ? 1 : 0;
            }
            assertTrue("a puzzle from /pz", givens > 0);
            int started = p.clock();
            // 2.1 s, so two whole seconds tick even if the first one starts late.
            Thread.sleep(2100);
            assertTrue(p.clock() >= started + 2);
            // leave by the pause menu
            p.press(-7);
            p.choose(133);
            p.await(24, 3000);
            // -6 answers the question; the main menu is awaited at the top of the loop.
            p.press(-6);
        }
    }

    /** type, level, grid size, the puzzle's number in its set, the grid's width */
    static int[] state(Phone p, int mode) throws Exception {
        return new int[] { p.gc("gameMode"), p.gc("variant"), p.gc("difficulty"), p.grid("modeData")[mode][6],
                p.gc("gridCols") };
    }

    static int clock(Phone p) throws Exception {
        return p.clock();
    }
}
