package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseMenuResumesUndoesHintsChecksRestartsRenewsAndLeaves() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.quickPlay(0, 0, 0);
        int[][] given = p.grid("givenValues"), cells = p.grid("cellValues"), solution = p.grid("referenceValues");
        int e = 0;
        // First empty cell in reading order of the 6x6 grid: column e % 6, row e / 6.
        while (given[e % 6][e / 6] != 0) {
            e++;
        }
        // wrong differs from the solution for any digit 1 to 6: 6 gives 1, 3 gives 4.
        int x = e % 6, y = e / 6, wrong = solution[x][y] % 6 + 1;
        p.moveTo(x, y);
        // Resume: the clock goes on from where it stood
        p.press(-7);
        assertTrue((Boolean) p.get("GameCanvas", "pausedFlag"));
        assertArrayEquals(new int[] { 11, 158, 159, 12, 6, 130, 154, 133 }, (int[]) p.get("VoyageCanvas", "menuItems"));
        long start = p.started();
        Thread.sleep(1000);
        p.press(-5);
        p.awaitPlay();
        // The start time moves on by the paused second, so the pause is not counted as play.
        assertTrue(p.started() >= start + 1000);
        // Undo and Redo of a wrong digit
        p.enter(wrong);
        p.press(-7);
        p.choose(187);
        assertEquals(0, cells[x][y]);
        p.press(-7);
        p.choose(188);
        assertEquals(wrong, cells[x][y]);
        // Check marks the wrong cell, once
        p.press(-7);
        p.choose(159);
        boolean[] marked = ((boolean[][][]) p.get("GameCanvas", "allowedDigits"))[x][y];
        for (int d = 1; d <= 6; d++) {
            assertEquals("digit " + d + " against the solution", d == solution[x][y], marked[d - 1]);
        }
        // Hint reveals the cursor cell, once
        int h = e + 1;
        // Searching from e + 1 keeps the hint off the cell that holds the wrong digit.
        while (given[h % 6][h / 6] != 0) {
            h++;
        }
        p.moveTo(h % 6, h / 6);
        p.press(-7);
        p.choose(158);
        assertEquals(solution[h % 6][h / 6], cells[h % 6][h / 6]);
        p.press(-7);
        // Hint and Check are used up now, so Undo and Redo take their places.
        assertArrayEquals(new int[] { 11, 187, 188, 12, 6, 130, 154, 133 }, (int[]) p.get("VoyageCanvas", "menuItems"));
        // Options and Help come back to the pause menu
        p.choose(12);
        p.await(3, 3000);
        p.press(-7);
        p.await(10, 3000);
        p.choose(6);
        p.await(2, 3000);
        p.press(-7);
        p.await(10, 3000);
        // Restart, after its question, puts the board back to its givens
        p.choose(130);
        p.await(24, 3000);
        p.press(-6);
        p.await(10, 3000);
        // Both cells are empty again only if this sum is 0.
        assertEquals(0, cells[x][y] + cells[h % 6][h / 6]);
        // New puzzle, after its question, goes by the level menu to another
        p.choose(154);
        p.await(24, 3000);
        p.press(-6);
        p.await(21, 3000);
        p.press(-5);
        p.awaitPlay();
        int[] stats = p.grid("modeData")[0];
        assertEquals("played", 2, stats[7]);
        // Show solution, after its question, leaves for the main menu, the game kept
        p.press(-7);
        p.choose(133);
        p.await(24, 3000);
        p.press(-6);
        p.await(1, 3000);
        assertEquals("saved sudoku", 0, stats[2]);
    }
}
