/*
 * Reads each language resource by its byte layout, independently of the game. It then checks that,
 * after French is chosen at start-up, the game's getString returns the same text for every id.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {
    /** A string of a language file, read by its layout (resources.md 4.2). */
    private static String word(String locale, int id) throws Exception {
        // The file starts with an int length, followed by that many data bytes.
        DataInputStream in = new DataInputStream(LanguageTest.class.getResourceAsStream("/language." + locale));
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        in = new DataInputStream(new ByteArrayInputStream(data));
        // The data opens with one int per id from 5 on. The entry's int is followed by a skip of
        // that many bytes plus two before the modified UTF-8 string is read.
        in.skipBytes((id - 5) * 4);
        in.skipBytes(in.readInt() + 2);
        return in.readUTF();
    }

    @Test
    public void offersTheJadsFiveLanguagesAndShowsTheChosenOneEverywhere() throws Exception {
        for (String locale : new String[] { "en-US", "fr-FR", "cz-CZ", "de-DE", "es-ES" }) {
            // A non-empty last id shows each file is complete to its end.
            assertFalse(locale, word(locale, 243).isEmpty()); // the last id
        }
        Phone p = Phone.start();
        p.await(33, 15000);
        assertEquals(5, p.num("VoyageCanvas", "langEnabledCount"));
        p.press(-2);
        p.press(-5); // FRANÇAIS
        p.await(24, 15000);
        p.press(-7);
        p.await(1, 5000);
        assertEquals(1, p.gc("localeIndex"));
        for (int id = 5; id <= 243; id++) {
            assertEquals(word("fr-FR", id), p.call("GameCanvas", "getString", id));
        }
        // Proves the French file is not a copy of the English one.
        assertFalse(word("fr-FR", 41).equals(word("en-US", 41)));
    }
}
