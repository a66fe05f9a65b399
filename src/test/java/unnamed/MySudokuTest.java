package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MySudokuTest {
    /** "AI Escargot": one solution, and logic alone soon stalls on it. */
    static final String PUZZLE = "100007090030020008009600500005300900010080002600004000300000010040000007007000300";

    @Test
    public void entersAPuzzleWatchesTheSolverSolveItThenPlaysIt() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(50);
        p.press(-5); // enter a puzzle
        p.press(-6);
        p.awaitPlay();
        for (int c = 0; c < 81; c++) {
            // Even rows run left to right and odd rows right to left, so each move is short.
            int y = c / 9, x = y % 2 == 0 ? c % 9 : 8 - c % 9, digit = PUZZLE.charAt(y * 9 + x) - '0'; // to and fro
            if (digit != 0) {
                p.moveTo(x, y);
                p.enter(digit);
            }
        }
        p.press(-7);
        p.choose(133); // keep it
        p.press(-6);
        p.choose(125); // solve it
        p.awaitMessage(129); // logic stalls: the solver tries the possibilities
        // Waits up to 30 s for the solver.
        for (int i = 0; !(Boolean) p.get("GameCanvas", "gameEnded"); i++, Thread.sleep(100)) {
            assertTrue(i < 300);
        }
        int[][] solved = p.grid("cellValues");
        for (int i = 0; i < 81; i++) {
            assertTrue(PUZZLE.charAt(i) == '0' ? solved[i % 9][i / 9] > 0 : solved[i % 9][i / 9] == PUZZLE.charAt(i) - '0');
        }
        // Column 1, row 0: an empty cell of the puzzle, kept to be entered later.
        int second = solved[1][0];
        p.press(-6);
        p.choose(135); // play it
        p.awaitPlay();
        assertFalse((Boolean) p.get("GameCanvas", "solveMode"));
        for (int i = 0; i < 81; i++) {
            assertEquals(PUZZLE.charAt(i) - '0', p.grid("givenValues")[i % 9][i / 9]);
        }
        // The cursor is on (0, 0), a given 1.
        p.enter(9); // a given stays
        assertEquals(1, p.grid("cellValues")[0][0]);
        p.moveTo(1, 0);
        p.enter(second); // an empty cell takes a digit
        assertEquals(second, p.grid("cellValues")[1][0]);
        // The clock runs in play.
        assertTrue(p.clock() > 0);
    }
}
