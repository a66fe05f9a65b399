package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under the voyage and "my sudoku", on the game's statics, from the full version's main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeRulesTest {
    /**
     * One game shared by all tests, which run in name order.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        p.toFullMenu();
    }

    static int[][] neighbours(int ring, int slot) throws Exception {
        p.set("VoyageCanvas", "currentRegion", ring);
        p.set("VoyageCanvas", "currentSlot", slot);
        // Sets the position, then asks the game for that spot's neighbours.
        p.call("VoyageCanvas", "findNeighbors");
        int[][] found = new int[p.num("VoyageCanvas", "neighborCount")][];
        for (int n = 0; n < found.length; n++) {
            // Each pair is copied, so a later call cannot change the result.
            found[n] = ((int[][]) p.get("VoyageCanvas", "neighbors"))[n].clone();
        }
        return found;
    }

    @Test
    public void aVoyageSailsToLinkedUnusedSpotsAndItsEndsOpenThePuzzleBook() throws Exception {
        // Rings of 1, 4, 8 and 8 spots; 0 marks a spot not yet sailed to.
        byte[][] boats = { { 0 }, new byte[4], new byte[8], new byte[8] };
        p.set("VoyageCanvas", "boatStates", boats);
        // Pairs are {ring, slot}, and their order is checked too.
        assertArrayEquals(new int[][] { { 2, 7 }, { 2, 0 } }, neighbours(3, 7)); // the outer ring wraps round
        assertArrayEquals(new int[][] { { 1, 3 }, { 1, 0 }, { 2, 7 }, { 2, 1 }, { 3, 7 }, { 3, 0 } }, neighbours(2, 0));
        assertArrayEquals(new int[][] { { 1, 1 }, { 2, 2 }, { 2, 4 }, { 3, 2 }, { 3, 3 } }, neighbours(2, 3));
        boats[2][3] = boats[0][0] = -1; // spots sailed to are gone
        assertArrayEquals(new int[][] { { 2, 2 }, { 2, 4 } }, neighbours(1, 1));
        // puzzle book: from the sixth slot on, a level opens with the voyages done; beginner puzzles are all open
        for (int[] c : new int[][] { { 1, 2, 4, 4, 0 }, { 1, 2, 4, 5, 1 }, { 1, 2, 5, 14, 0 }, { 2, 0, 0, 14, 0 } }) {
            p.set("GameCanvas", "gameMode", c[0]);
            p.set("GameCanvas", "variant", c[1]);
            p.set("VoyageCanvas", "progress", (byte) c[2]);
            assertEquals(c[4] == 1, p.call("VoyageCanvas", "isLocked", c[3]));
        }
        // the centre's puzzle solved: the voyage is complete, one more done (nine at most); failed there, it is over
        for (int done : new int[] { 8, 9, -1 }) {
            // The failed case (-1) starts from progress 0.
            p.set("VoyageCanvas", "progress", (byte) Math.max(done, 0));
            neighbours(0, 0);
            // 1 marks the centre's puzzle solved, 0 failed.
            p.grid("modeData")[4][5] = done < 0 ? 0 : 1;
            p.onGame(() -> p.type("VoyageCanvas").getMethod("showVoyage", boolean.class).invoke(null, false)); // back from the puzzle
            p.awaitMessage(done < 0 ? 118 : 123);
            // 8 becomes 9, 9 stays 9, and failing gives 0.
            assertEquals(done < 0 ? 0 : Math.min(done + 1, 9), p.num("VoyageCanvas", "progress"));
            p.pressUntil(-5, () -> p.screen() == 1);
            assertEquals("a new voyage waits", 6, p.num("VoyageCanvas", "voyageStatus"));
        }
    }

    @Test
    public void anEnteredPuzzleWithADigitTwiceInARowIsMarkedAndHasNoSolution() throws Exception {
        p.choose(50);
        p.press(-5);
        p.press(-6);
        p.awaitPlay();
        p.enter(5);
        p.moveTo(1, 0);
        p.enter(5);
        boolean[][][] allowed = (boolean[][][]) p.get("GameCanvas", "allowedDigits");
        // Index 4 is digit 5.
        assertFalse(allowed[0][0][4] || allowed[1][0][4]); // both drawn in conflict
        p.press(-7);
        p.choose(133);
        p.press(-6);
        p.choose(125);
        p.awaitMessage(126);
        p.press(-5);
        p.await(25, 5000);
    }

    /** Puts the grid into "my sudoku" and runs its solver as the game does: logic, then trying when it stalls. */
    static int solve(String grid) throws Exception {
        p.set("GameCanvas", "currentLevel", 5);
        p.set("GameCanvas", "gameMode", 0);
        p.set("GameCanvas", "difficulty", 2);
        p.call("GameCanvas", "setupGridSize");
        for (int i = 0; i < 81; i++) {
            // cellValues is indexed [column][row]: i % 9 is the column.
            p.grid("cellValues")[i % 9][i / 9] = grid.charAt(i) - '0';
        }
        int state;
        // A result of 2 is a digit found by logic; it is placed and the next step runs. A result
        // of 1 means logic stalled.
        while ((state = (Integer) p.call("GameCanvas", "solveStep")) == 2) {
            p.grid("cellValues")[p.gc("hintRow")][p.gc("hintCol")] = p.gc("hintDigit");
        }
        return state == 1 ? (Integer) p.call("GameCanvas", "backtrackSolve", 81) : state;
    }

    @Test
    public void theSolverFindsTheOnlySolutionOrSaysThereIsNoneOrMoreThanOne() throws Exception {
        // 4 means a single solution, 0 none, 5 more than one.
        assertEquals("found by trying", 4, solve(MySudokuTest.PUZZLE));
        for (int i = 0; i < 81; i++) {
            int v = p.grid("cellValues")[i % 9][i / 9];
            assertTrue(MySudokuTest.PUZZLE.charAt(i) == '0' ? v > 0 : v == MySudokuTest.PUZZLE.charAt(i) - '0');
        }
        String empty = String.format("%081d", 0);
        // The first row leaves only 9 for its last cell, but that column already has a 9.
        assertEquals("none", 0, solve("123456780000000009" + empty.substring(18)));
        // A lone digit leaves many solutions.
        assertEquals("more than one", 5, solve("1" + empty.substring(1)));
    }
}
