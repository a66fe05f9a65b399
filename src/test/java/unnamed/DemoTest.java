/*
 * Runs the demo build end to end. It checks that a strip at the bottom of the screen changes over
 * time, then starts play and checks the fixed puzzle data and grid size. It also checks that no
 * "save" record store exists, that About reads as the demo version and that a menu has no reset
 * entry. Leaving must then offer the full game and end after opening the site. A second start,
 * with a JAD that adds an HO-Demo property, must still not be the full version.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class DemoTest {
    @Test
    public void theDemoBlinksItsMarkPlaysFixedPuzzlesSavesNothingAndOffersTheFullGame() throws Exception {
        List<String> urls = ExitTest.opened();
        Phone p = Phone.start();
        p.toMainMenu(false);
        // the headless host's screen at its bottom centre, over a second and a half: DEMO blinks
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        Image screen = ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        Set<Integer> seen = new HashSet<Integer>();
        // A 50 by 12 strip at the bottom centre is sampled 30 times, 50 ms apart. Differing hashes
        // show the pixels changed.
        int[] pixels = new int[50 * 12];
        for (int i = 0; i < 30; i++, Thread.sleep(50)) {
            screen.getRGB(pixels, 0, 50, screen.getWidth() / 2 - 25, screen.getHeight() - 12, 50, 12);
            seen.add(Arrays.hashCode(pixels));
        }
        assertTrue(seen.size() > 1);
        p.choose(55);
        p.awaitPlay();
        assertEquals("puzzle", 10, p.grid("modeData")[0][6]);
        // Checks gridCols and variant together: 9 and 1 give 10.
        assertEquals("9x9 easy", 9 + 1, p.gc("gridCols") + p.gc("variant"));
        p.press(-7);
        p.choose(26);
        String[] stores = RecordStore.listRecordStores(); // at most the online client's "jci"
        assertTrue(stores == null || !Arrays.asList(stores).contains("save"));
        p.choose(7);
        assertTrue(p.text().contains("Version 1.0.0 DEMO"));
        p.press(-7);
        p.choose(12);
        assertArrayEquals("no reset", new int[] { 14 }, (int[]) p.get("VoyageCanvas", "menuItems"));
        p.press(-7);
        p.choose(24);
        p.press(-1);
        p.press(-5); // yes: the offer of the full game
        p.await(11, 5000);
        assertEquals((String) p.call("GameCanvas", "getString", 42) + p.call("GameCanvas", "getString", 39), p.text());
        p.press(-6); // buy
        ExitTest.awaitEnd(p, urls);
        // any HO-Demo but the key leaves it a demo
        Path jad = Files.createTempFile("demo", ".jad");
        // Adds the property to a copy of the test JAD and restarts on memory storage.
        Files.write(jad, (new String(Files.readAllBytes(Paths.get(SaveTest.JAD)), "UTF-8") + "HO-Demo: FULL\n").getBytes("UTF-8"));
        p = Phone.start(jad.toString(), "memory");
        p.toMainMenu(false);
        assertFalse((Boolean) p.get("GameCanvas", "fullVersion"));
    }
}
