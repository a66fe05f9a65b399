/*
 * Plays one clean puzzle of type 1 and two of type 2, one with a mistake and one with two extra
 * minutes, then opens statistics and steps through the three types. Each type's line is checked
 * against modeData entries 11, 7, 8, 9, 10 and 13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsTest {
    @Test
    public void statisticsShowSolvedPlayedAccuracyAndTimesPerGameType() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        int kakuro = play(p, 1, false, false)[0];
        int[] first = play(p, 2, true, false), second = play(p, 2, false, true);
        p.choose(51);
        p.await(14, 3000);
        int[][] stats = p.grid("modeData");
        // Only the first type-2 game has a mistake, so its accuracy is averaged with 100. For
        // example, 80 and 100 give 90%.
        String[] expected = { "0/0 -- 0 0 0", "1/1 100% " + kakuro + " " + kakuro + " " + kakuro,
                "2/2 " + (first[1] + 100) / 2 + "% " + first[0] + " " + second[0] + " " + (first[0] + second[0]) / 2 };
        for (int type = 0; type < 3; type++) {
            assertEquals(55 + type, ((int[]) p.get("VoyageCanvas", "menuItems"))[0]);
            int[] s = stats[type];
            // Entry 8 sums accuracies, so 190 over 2 solved shows 95%. The "--" case avoids
            // dividing by zero.
            assertEquals(expected[type], s[11] + "/" + s[7] + " " + (s[11] == 0 ? "--" : s[8] / s[11] + "%") + " " + s[9] + " " + s[10] + " " + s[13]);
            p.press(-4);
        }
        // After three presses the menu shows item 186 first.
        assertEquals(186, ((int[]) p.get("VoyageCanvas", "menuItems"))[0]);
    }

    /** Plays a 6x6 beginner puzzle to its end, with one mistake or two minutes more on the clock; returns time and accuracy. */
    static int[] play(Phone p, int type, boolean mistake, boolean slow) throws Exception {
        p.quickPlay(type, 0, 0);
        if (mistake) {
            int e = 0;
            // e runs over cells as x + 6y and stops at the first one without a given.
            while (p.grid("givenValues")[e % 6][e / 6] != 0) {
                e++;
            }
            p.moveTo(e % 6, e / 6);
            p.press('5');
            p.press('5');
        }
        if (slow) {
            p.set("GameCanvas", "playStartTime", p.started() - 120000L);
        }
        p.solve();
        p.toResults();
        int[] result = { p.clock(), p.gc("scoreValue") };
        // A puzzle must score under 100 exactly when a mistake was made.
        assertEquals(mistake, result[1] < 100);
        p.press(-5);
        p.await(1, 3000);
        return result;
    }
}
