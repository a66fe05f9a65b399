/*
 * Fills every field that the save keeps with distinct values, calls VoyageCanvas.save on the
 * game's thread, restarts through the exit question and compares a string snapshot taken before
 * the restart with one taken after. kept builds that snapshot from each modeData row, cut to 17
 * entries, followed by every FIELDS entry read through Phone. The first twelve FIELDS get scalar
 * values from the values array, in order, while the last three are arrays filled in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The record store "save" (resources.md 8): every field it keeps, set across its range, reads back after a restart. */
public class SaveRecordTest {
    static final String[] FIELDS = { "VoyageCanvas.currentRegion", "VoyageCanvas.currentSlot", "VoyageCanvas.previousRegion",
            "VoyageCanvas.previousSlot", "VoyageCanvas.voyageStatus", "VoyageCanvas.progress", "VoyageCanvas.saveSlot",
            "VoyageCanvas.soundOn", "VoyageCanvas.showHints", "VoyageCanvas.showPeek", "VoyageCanvas.gridNotes",
            "GameCanvas.restrictedMenu", "GameCanvas.savedBoards", "VoyageCanvas.completedPuzzles", "VoyageCanvas.boatStates" };

    /** What is kept; a mode's flags byte as its bits (it reads back sign-extended). */
    static String kept(Phone p) throws Exception {
        StringBuilder all = new StringBuilder();
        for (int[] mode : p.grid("modeData")) {
            int[] stats = Arrays.copyOf(mode, 17);
            // A flags byte stored as 200 reads back as -56, and -56 & 0xff gives 200 again, so
            // both snapshots agree.
            stats[5] &= 0xff;
            all.append(Arrays.toString(stats));
        }
        for (String field : FIELDS) {
            // Each value is wrapped in an Object[] so that deepToString prints nested arrays and
            // scalars the same way.
            all.append(Arrays.deepToString(new Object[] { p.get(field.split("\\.")[0], field.split("\\.")[1]) }));
        }
        return all.toString();
    }

    @Test
    public void everySavedFieldReadsBackAfterARestart() throws Exception {
        Phone p = SaveTest.startAtHome();
        p.toFullMenu(true);
        int n = 0;
        for (int[] mode : p.grid("modeData")) {
            for (int i = 0; i < 17; i++, n += 37) {
                // n grows by 37 for each entry. Entries 0 to 4 are cast to byte, so n = 148
                // becomes -108, entry 5 keeps the low byte and the rest keep 24 bits.
                mode[i] = i < 5 ? (byte) n : i == 5 ? n & 0xff : n * 40503 & 0xffffff;
            }
        }
        for (int[][] column : (int[][][]) p.get("GameCanvas", "savedBoards")) {
            for (int[] cell : column) {
                for (int m = 0; m < 7; m++) {
                    // Masking with 0x3fff keeps each value to 14 bits.
                    cell[m] = n++ * 97 & 0x3fff; // digit, notes and the "given" bit
                }
            }
        }
        for (short[][] type : (short[][][]) p.get("VoyageCanvas", "completedPuzzles")) {
            for (short[] level : type) {
                for (int size = 0; size < 3; size++) {
                    // Masking with 0x7fff keeps each short non-negative.
                    level[size] = (short) (n++ * 331 & 0x7fff); // the 15 slots
                }
            }
        }
        for (byte[] ring : (byte[][]) p.get("VoyageCanvas", "boatStates")) {
            for (int spot = 0; spot < ring.length; spot++) {
                // n is never negative, so n % 4 - 1 ranges from -1 to 2.
                ring[spot] = (byte) (n++ % 4 - 1);
            }
        }
        // These pair with the first twelve FIELDS by index. Only the fifth and sixth values are
        // boxed as bytes.
        Object[] values = { 3, 7, 2, 5, 4, (byte) 9, (byte) 31, true, false, true, false, true };
        for (int i = 0; i < values.length; i++) {
            p.set(FIELDS[i].split("\\.")[0], FIELDS[i].split("\\.")[1], values[i]);
        }
        Class<?> front = p.type("VoyageCanvas");
        p.onGame(() -> front.getMethod("save").invoke(null));
        // The snapshot is taken from the running instance before it exits.
        String before = kept(p);
        p = SaveTest.restart(p);
        p.await(33, 15000);
        p.set("GameCanvas", "fullVersion", Boolean.TRUE);
        p.press(-5);
        p.await(24, 15000); // loaded; the sound question not answered yet
        assertEquals(before, kept(p));
    }
}
