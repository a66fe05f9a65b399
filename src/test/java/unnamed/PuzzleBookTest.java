package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleBookTest {
    @Test
    public void anOpenSlotPlaysItsPuzzleAndIsMarkedSolvedALockedOneSaysWhy() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(48);
        p.await(23, 5000);
        p.press(-3); // game type: sudoku -> nonogram
        Thread.sleep(1000); // the slots slide out and back
        p.press(-2);
        p.press(-2);
        p.press(-4); // level: beginner -> easy
        Thread.sleep(1000);
        assertEquals(2, p.gc("gameMode"));
        assertEquals(1, p.gc("variant"));
        p.press(-2);
        // Five steps right reach the sixth slot; four back from it, the second.
        for (int i = 0; i < 5; i++) {
            p.press(-4);
        }
        p.press(-5); // the sixth slot is locked until more voyages are done
        p.awaitMessage(156);
        p.press(-5);
        for (int i = 0; i < 4; i++) {
            p.press(-3);
        }
        p.press(-5); // the second is open
        p.awaitPlay();
        assertEquals(3, p.gc("currentLevel"));
        assertEquals(1, p.gc("puzzleIndex"));
        // Completion bits by game type and level; slot 1 is bit 1, still clear.
        assertEquals(0, ((short[][][]) p.get("VoyageCanvas", "completedPuzzles"))[2][1][0]);
        p.solve();
        p.toResults();
        p.press(-5);
        p.await(23, 5000);
        // Solving sets the slot's bit: 1 << 1 = 2.
        assertEquals(1 << 1, ((short[][][]) p.get("VoyageCanvas", "completedPuzzles"))[2][1][0]);
    }
}
