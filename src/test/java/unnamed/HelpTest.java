/*
 * Steps through each help page, checking that the first and last string ids listed for it appear
 * on screen. It then checks the pause menu's help and the About text. Finally it types a digit
 * code on the About screen and expects cheatUnlocked to be set and saveSlot to be 31.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    /**
     * Each part is a literal or a string id looked up through getString. A failure prints the
     * whole screen text.
     */
    private static void shows(Phone p, Object... parts) throws Exception {
        for (Object part : parts) {
            assertTrue(p.text(), p.text().contains(part instanceof String ? (String) part : (String) p.call("GameCanvas", "getString", (Integer) part)));
        }
    }

    @Test
    public void showsEveryHelpPageAndAboutWithItsKeyCode() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu();
        p.choose(6);
        int[][] pages = { { 139 }, { 140 }, { 141 }, { 144, 193, 148, 194 }, { 142, 143 } }; // rules, modes, controls
        // The press after each page moves to the next help item.
        for (int i = 0; i < pages.length; i++, p.press(-2)) {
            p.press(-5);
            p.await(2, 5000);
            shows(p, pages[i][0], pages[i][pages[i].length - 1]);
            p.press(-7);
            p.await(20, 5000);
        }
        p.press(-7);
        p.quickPlay(0, 0, 2);
        p.press(-7);
        p.choose(6); // the pause menu's help
        shows(p, 146, 143);
        p.press(-7);
        p.choose(133); // leave the game
        p.press(-6);
        p.choose(7);
        p.await(4, 5000);
        shows(p, "Sudoku 3 in 1\n\nVersion 1.0.0\n\n", "All rights reserved", "Designer:");
        // Sent one character code at a time while About is shown.
        for (char key : "435763".toCharArray()) {
            p.press(key);
        }
        assertTrue((Boolean) p.get("GameCanvas", "cheatUnlocked"));
        assertEquals(31, p.num("VoyageCanvas", "saveSlot"));
    }
}
