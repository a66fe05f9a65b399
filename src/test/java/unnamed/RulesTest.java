/*
 * Tests GameCanvas's rules straight on its statics in one game shared by the class. Fields are set
 * or read by reflection, and static methods run on the game's thread through gc. A test-side
 * backtracking solver checks that each sudoku set's puzzles have one solution, equal to
 * trySolve's. Only the undo test leaves the main menu, so the name order must keep it last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under quick play, on the game's statics: the board's at the main menu, then undo (last by name) in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Shared by every test and started once; only the undo test moves it off the main menu.
     */
    static Phone p;
    /**
     * First solved grid that solutions meets; callers reset it to null so it holds the current
     * puzzle's solution.
     */
    static int[][] found;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        p.toMainMenu(false);
    }

    /**
     * Runs the GameCanvas static with int arguments on the game's thread and returns its boxed
     * result.
     */
    static Object gc(String method, int... args) throws Exception {
        return p.call("GameCanvas", method, args);
    }

    /**
     * Keeps only the n×n corner, in new rows, so solutions can write digits without touching the
     * game's arrays.
     */
    static int[][] copy(int[][] g, int n) {
        int[][] copy = new int[n][];
        for (int x = 0; x < n; x++) {
            copy[x] = Arrays.copyOf(g[x], n);
        }
        return copy;
    }

    /** the sudoku's solutions counted up to 2, the first kept in found */
    static int solutions(int[][] g, int size) {
        // Side and box shape by size: 0 gives 6 with 3×2 boxes, 1 gives 8 with 4×2, 2 gives 9 with
        // 3×3; bx < 0 means no empty cell found yet.
        int n = 6 + size * 2 - size / 2, bw = size == 1 ? 4 : 3, bh = 2 + size / 2, bx = -1, by = 0, best = 0;
        for (int c = 0; c < n * n; c++) {
            int x = c % n, y = c / n, used = 1;
            for (int i = 0; i < n; i++) {
                // Bit 0 starts set, so empty neighbours add nothing; the box term goes i % bw
                // across and i / bw down from the box corner, e.g. n 9, cell (4,7) covers x 3–5, y
                // 6–8.
                used |= 1 << g[x][i] | 1 << g[i][y] | 1 << g[x / bw * bw + i % bw][y / bh * bh + i / bw];
            }
            // Picks the empty cell with the fewest candidates; a cell with none leaves best 0,
            // which no later cell beats, so the digit loop finds nothing and this branch returns
            // 0.
            if (g[x][y] == 0 && (bx < 0 || Integer.bitCount(~used & 1023) < Integer.bitCount(best))) {
                bx = x;
                by = y;
                best = ~used & 1023;
            }
        }
        // No empty cell means a solved grid; only the first one met is kept.
        found = bx < 0 && found == null ? copy(g, n) : found;
        int count = bx < 0 ? 1 : 0;
        // Stops at a count of 2, enough to tell unique from not; each tried digit is reset to 0
        // after its branch.
        for (int d = 1; bx >= 0 && d <= n && count < 2; d++) {
            g[bx][by] = d;
            count += (best & 1 << d) != 0 ? solutions(g, size) : 0;
            g[bx][by] = 0;
        }
        return count;
    }

    @Test
    public void aDigitRepeatedInItsRowColumnOrBoxIsMarked() throws Exception {
        // Sudoku, size 2 (9×9), level 2, puzzle 0; trySolve fills referenceValues, which is read
        // at the end.
        gc("loadPuzzle", 0, 2, 2, 0);
        gc("trySolve");
        int[][] cells = p.grid("cellValues");
        boolean[][][] allowed = (boolean[][][]) p.get("GameCanvas", "allowedDigits");
        int e = 0, marked = 0, d;
        while (cells[e % 9][e / 9] != 0) {
            e++;
        }
        int x = e % 9, y = e / 9;
        for (int g = 0; g < 81; g++) {
            int gx = g % 9, gy = g / 9;
            // Each filled cell sharing the row, column or 3×3 box of the first empty cell lends
            // its digit to that cell, one at a time, each overwriting the last.
            if ((d = cells[gx][gy]) != 0 && (gx == x || gy == y || gx / 3 == x / 3 && gy / 3 == y / 3)) {
                cells[x][y] = d;
                gc("checkBoard");
                assertTrue(!allowed[x][y][d - 1] && !allowed[gx][gy][d - 1] && (Boolean) gc("hasConflicts"));
                marked++;
            }
        }
        cells[x][y] = d = p.grid("referenceValues")[x][y];
        gc("checkBoard");
        assertTrue(marked > 0 && allowed[x][y][d - 1] && !(Boolean) gc("hasConflicts"));
    }

    /** Sets a finished game's figures, runs finishLevel, closes its message; returns accuracy and daily points. */
    static int[] finish(int mode, int level, int empty, int mistakes, int seconds) throws Exception {
        String[] set = { "currentLevel", "gameMode", "variant", "emptyCellCount", "mistakeCount", "elapsedMinutes", "elapsedSeconds" },
                got = { "scoreValue", "timePoints", "accuracyPoints", "noHintBonus", "totalPoints" };
        // currentLevel takes mode and gameMode takes mode % 6, so 6 is the daily sudoku at game
        // mode 0; 125 s becomes 2 min 5 s. The array is reused for the results, and its first five
        // entries are returned.
        int[] values = { mode, mode % 6, level, empty, mistakes, seconds / 60, seconds % 60 };
        for (int i = 0; i < set.length; i++) {
            p.set("GameCanvas", set[i], values[i]);
        }
        gc("finishLevel");
        p.pressUntil(-5, () -> !(Boolean) p.get("VoyageCanvas", "messageActive"));
        for (int i = 0; i < got.length; i++) {
            values[i] = p.gc(got[i]);
        }
        return Arrays.copyOf(values, 5);
    }

    @Test
    public void finishLevelScoresAccuracyKeepsTimesAndCountsDailyPoints() throws Exception {
        int[][] stats = p.grid("modeData");
        // quick play kakuro: accuracy 100 - mistakes * 100 / empty cells (in 1/1024 steps), at least 0
        assertArrayEquals(new int[] { 92, 0, 0, 0, 0 }, finish(1, 0, 40, 3, 125));
        // Above, 3 mistakes in 40 cells take 7.5 off, and 92.5 is cut to 92; here 50 would take
        // more than 100, so the result is held at 0.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, finish(1, 0, 40, 50, 60));
        // Sums over both games: accuracy 92 + 0, seconds 125 + 60.
        assertEquals("accuracy sum, total time", "92 185", stats[1][8] + " " + stats[1][16]);
        // the daily sudoku: time and accuracy points by level, a bonus unless restarted, all once a puzzle
        stats[6][5] = 0;
        assertArrayEquals(new int[] { 93, 13, 13, 10, 36 }, finish(6, 2, 45, 3, 8 * 60));
        stats[6][5] = 0x80;
        assertArrayEquals(new int[] { 100, 10, 10, 0, 20 }, finish(6, 1, 45, 0, 3 * 60));
        assertArrayEquals(new int[] { 100, 0, 0, 0, 0 }, finish(6, 3, 45, 0, 60));
        // 56 = 36 + 20; the third game added nothing.
        assertEquals(56, stats[6][15]);
    }

    @Test
    public void nonogramCluesAreThePicturesRuns() throws Exception {
        for (int set = 24; set < 36; set++) {
            // Sets 24 to 35 are nonograms with four levels per size; n is 6, 8 or 10 for sets
            // 24–27, 28–31 and 32–35.
            for (int i = 0, n = 6 + (set - 24) / 4 * 2; i < ((int[]) p.get("GameCanvas", "puzzleCounts"))[set]; i++) {
                gc("loadPuzzle", 2, (set - 24) / 4, set % 4, i);
                int[][] picture = p.grid("givenValues");
                // Pass 1 checks rows, then pass 0 checks columns; most restarts at 0 for each
                // pass.
                for (int row = 1, most = 0; row >= 0; row--, most = 0) {
                    byte[][] runs = (byte[][]) p.get("GameCanvas", row > 0 ? "rowRuns" : "colRuns");
                    byte[] counts = (byte[]) p.get("GameCanvas", row > 0 ? "rowRunCounts" : "colRunCounts");
                    for (int a = 0; a < n; a++) {
                        String expected = "", clue = "";
                        // b goes one past the grid, so a run reaching the edge is still closed and
                        // written, e.g. painted, painted, empty, painted gives "2 1 ".
                        for (int b = 0, run = 0; b <= n; b++) {
                            boolean painted = b < n && (row > 0 ? picture[b][a] : picture[a][b]) != 0;
                            expected += !painted && run > 0 ? run + " " : "";
                            run = painted ? run + 1 : 0;
                            clue += b < counts[a] ? runs[a][b] + " " : "";
                        }
                        assertEquals("set " + set + " puzzle " + i, expected, clue);
                        most = Math.max(most, counts[a]);
                    }
                    assertEquals(most, p.gc(row > 0 ? "maxRowRuns" : "maxColRuns"));
                }
            }
        }
    }

    @Test
    public void trySolveFindsTheUniqueSolutionAndLevelZeroAddsGivens() throws Exception {
        for (int set = 1; set < 12; set++) {
            // Skips level 0 (sets 4 and 8 as well); size is 0, 1 or 2 for sets 1–3, 5–7 and 9–11.
            for (int i = 0, size = set / 4, n = 6 + size * 2 - size / 2; set % 4 > 0 && i < ((int[]) p.get("GameCanvas", "puzzleCounts"))[set]; i++) {
                gc("loadPuzzle", 0, size, set % 4, i);
                int[][] given = copy(p.grid("givenValues"), n);
                gc("trySolve");
                found = null;
                assertEquals("set " + set + " puzzle " + i, 1, solutions(copy(given, n), size));
                assertArrayEquals(found, p.grid("referenceValues"));
                if (set % 4 == 1) {
                    // level 0: the same puzzle with some more of the solution's digits given
                    gc("loadPuzzle", 0, size, 0, i);
                    int added = 0;
                    for (int c = 0; c < n * n; c++) {
                        int was = given[c % n][c / n], now = p.grid("givenValues")[c % n][c / n];
                        assertTrue(now == was || was == 0 && now == found[c % n][c / n]);
                        added += now != was ? 1 : 0;
                    }
                    assertTrue(added > 0);
                }
            }
        }
    }

    static String cells(int... at) throws Exception {
        String text = "";
        for (int c : at) {
            text += p.grid("cellValues")[c % 9][c / 9] + "/" + ((short[][]) p.get("GameCanvas", "cellMarks"))[c % 9][c / 9] + " ";
        }
        return text.trim();
    }

    @Test
    public void undoAndRedoWalkTheHistoryOfSeveralMoves() throws Exception {
        // Item 55 starts sudoku at once on a 9-wide grid, as the indexing here assumes.
        p.choose(55);
        p.awaitPlay();
        int a = 0, b;
        while (p.grid("givenValues")[a % 9][a / 9] != 0) {
            a++;
        }
        for (b = a + 1; p.grid("givenValues")[b % 9][b / 9] != 0;) {
            b++;
        }
        // cell a: a pencil mark, a digit; cell b: a digit; cell a cleared; then all undone, two redone
        p.moveTo(a % 9, a / 9);
        p.press('1');
        p.enter(4);
        p.moveTo(b % 9, b / 9);
        p.enter(7);
        p.moveTo(a % 9, a / 9);
        p.press('0');
        p.press(-7);
        // Five undos walk back the clear, b's 7, a's 4 and the mark, the fifth changing nothing;
        // then two redos bring back the mark and the 4.
        String[] states = { "4/1 7/0", "4/1 0/0", "0/1 0/0", "0/0 0/0", "0/0 0/0", "0/1 0/0", "4/1 0/0" };
        for (int i = 0; i < states.length; i++) {
            gc(i < 5 ? "undoMove" : "redoMove");
            assertEquals(states[i], cells(a, b));
        }
        // a new move drops what was undone
        p.press(-5);
        p.awaitPlay();
        // The cursor is still on a, so this clears the redone 4 as a new move, and the redo after
        // it has nothing left to restore.
        p.press('0');
        p.press(-7);
        gc("redoMove");
        assertEquals(states[2], cells(a, b));
        gc("undoMove");
        assertEquals(states[1], cells(a, b));
    }
}
