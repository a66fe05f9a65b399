/*
 * Starts from the shipped JAD and walks from state 31 to the main menu with sound off. It then
 * checks that string 55 reads SUDOKU in any case, that the demo flag is off and that the menu
 * holds exactly these eight items in this order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoLanguageAndSoundQuestionToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.await(31, 10000);
        phone.toMainMenu(false);
        assertEquals("SUDOKU", ((String) phone.call("GameCanvas", "getString", 55)).toUpperCase());
        // the shipped JAD holds no key: the demo's short menu
        assertFalse(((Boolean) phone.get("GameCanvas", "fullVersion")).booleanValue());
        assertArrayEquals(new int[] { 55, 56, 57, 12, 6, 7, 20, 24 }, (int[]) phone.get("VoyageCanvas", "menuItems"));
    }
}
