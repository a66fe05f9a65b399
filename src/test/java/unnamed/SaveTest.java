package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    static final String JAD = "src/main/jad/sudoku3In1.jad";

    /** Starts the program with its record stores in files under a new home. */
    static Phone startAtHome() throws Exception {
        // Each call gives a new home, so the program starts with no saved data.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        return Phone.start(JAD, "file");
    }

    /** Leaves the program by its exit question, waits until the MIDlet has ended and starts it again. */
    static Phone restart(Phone p) throws Exception {
        p.choose(24);
        p.await(5, 5000);
        p.press(-1);
        p.press(-5);
        // Polls every 100 ms and fails after 100 tries, about 10 s, if the old MIDlet is still
        // current.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == p.midlet; i++, Thread.sleep(100)) {
            assertTrue(i < 100);
        }
        // user.home is unchanged, so the new instance reads the stores the old one wrote.
        return Phone.start(JAD, "file");
    }

    @Test
    public void aLeftGameStatisticsAndTheVoyageComeBackWhenTheProgramStartsAgain() throws Exception {
        Phone p = startAtHome();
        p.toFullMenu(true);
        byte[][] voyage = (byte[][]) p.get("VoyageCanvas", "boatStates");
        p.choose(57);
        p.await(21, 5000);
        p.press(-5);
        p.awaitPlay();
        p.press(-5); // paint two cells
        p.moveTo(1, 0);
        p.press(-5);
        p.press(-7);
        p.choose(133); // leave the game
        p.press(-6);
        p.await(1, 5000);
        p = restart(p);
        p.toFullMenu(true);
        assertArrayEquals(voyage, (byte[][]) p.get("VoyageCanvas", "boatStates"));
        // Only the left game was played, so exactly one.
        assertEquals("nonograms played", 1, p.grid("modeData")[2][7]);
        p.choose(57);
        p.awaitMessage(52); // continue the saved game?
        p.press(-6);
        p.awaitPlay();
        int[][] cells = p.grid("cellValues");
        // The two painted cells are set and their neighbour is not, so the continued game is the
        // saved one.
        assertTrue(cells[0][0] != 0 && cells[1][0] != 0 && cells[2][0] == 0);
    }
}
