package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
    @Test
    public void keysEnterDigitsNotesAndClearsThenTheSolvedGridShowsTheResults() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.quickPlay(0, 0, 0);
        int[][] given = p.grid("givenValues"), cells = p.grid("cellValues"), solution = p.grid("referenceValues");
        short[][] marks = (short[][]) p.get("GameCanvas", "cellMarks");
        p.press(-4);
        p.press(-2);
        // A product of 1 means the cursor is at (1, 1), so it started at (0, 0).
        assertEquals(1, p.gc("cursorX") * p.gc("cursorY"));
        int g = 0, e = 0;
        while (given[g % 6][g / 6] == 0) {
            g++;
        }
        while (given[e % 6][e / 6] != 0) {
            e++;
        }
        // a given cell refuses a held digit and the clear key
        p.moveTo(g % 6, g / 6);
        // given % 6 + 1 differs from the given digit, so an entry that got through would show.
        p.enter(given[g % 6][g / 6] % 6 + 1);
        p.press('0');
        assertEquals(given[g % 6][g / 6], cells[g % 6][g / 6]);
        // an empty cell: a tap toggles a pencil mark, a held digit is entered (a wrong one is a mistake), 0 clears
        int x = e % 6, y = e / 6, wrong = solution[x][y] % 6 + 1;
        p.moveTo(x, y);
        p.press('1');
        p.press('3');
        p.press('1');
        // Marks are bits, digit d at bit d - 1: 1 toggled twice and 3 once leave 1 << 2 = 4.
        assertEquals("0/4", cells[x][y] + "/" + marks[x][y]);
        p.enter(wrong);
        assertEquals(wrong + "/4 1", cells[x][y] + "/" + marks[x][y] + " " + p.gc("mistakeCount"));
        // The first 0 clears the digit, the second the marks.
        p.press('0');
        assertEquals("0/4", cells[x][y] + "/" + marks[x][y]);
        p.press('0');
        assertEquals(0, marks[x][y]);
        // the completed grid ends the level: results with time and accuracy, statistics updated
        p.solve();
        p.toResults();
        // One mistake, in 1/1024 steps: e.g. 20 empty cells give (102400 - 5120) >> 10 = 95.
        int accuracy = (102400 - 102400 / p.gc("emptyCellCount")) >> 10, time = p.clock();
        assertEquals("Time: " + time / 60 + ":" + (time % 60 < 10 ? "0" : "") + time % 60 + "\nAccuracy: " + accuracy + "%",
                p.get("VoyageCanvas", "currentText"));
        int[] stats = p.grid("modeData")[0];
        assertEquals("solved, accuracy, best", "1 " + accuracy + " " + time, stats[11] + " " + stats[8] + " " + stats[9]);
        // nonogram: 5 paints (an empty cell of the picture is a mistake) and unpaints, * marks a cell empty, 0 clears
        p.press(-5);
        p.await(1, 3000);
        p.quickPlay(2, 0, 0);
        given = p.grid("givenValues");
        for (e = 0; given[e % 6][e / 6] != 0;) {
            e++;
        }
        p.moveTo(x = e % 6, y = e / 6);
        p.press('5');
        // The expected text holds only if the cell got painted and counted as a mistake.
        assertEquals("painted, 1 mistake", (cells[x][y] != 0 ? "painted, " : "empty, ") + p.gc("mistakeCount") + " mistake");
        // Cell/marks after each key: 5 unpaints, * marks the cell empty, 0 clears.
        String[] keys = { "5", "*", "0" }, after = { "0/0", "0/1", "0/0" };
        for (int k = 0; k < 3; k++) {
            p.press(keys[k].charAt(0));
            assertEquals(after[k], cells[x][y] + "/" + marks[x][y]);
        }
    }
}
