package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

public class SoundTest {
    /**
     * The game's music id now playing, checked to run on the host's MMAPI player and MIDI sequencer; -1 for none.
     * Looked at on the game's thread, where the game switches its music. A jingle played once may have ended:
     * the host then closes its sequencer, then the player, while the game still holds it.
     */
    private static int playing(Phone p) throws Exception {
        Thread.sleep(300);
        return (Integer) p.onGame(() -> {
            Object sound = p.get("sudoku3In1", "sound"), player;
            Field f = sound.getClass().getDeclaredField("midiPlayer");
            f.setAccessible(true);
            // No MIDI player means no music: -1.
            if ((player = f.get(sound)) == null) {
                return -1;
            }
            f = player.getClass().getDeclaredField("sequencer");
            f.setAccessible(true);
            int state = ((Player) player).getState();
            boolean open = ((Sequencer) f.get(player)).isOpen(), once = p.num("VoyageCanvas", "musicLoopCount") == 1;
            // A looping tune must be started with its sequencer open. A tune played once (loop
            // count 1) may have ended, which leaves the player started with its sequencer closed,
            // or leaves it closed.
            assertTrue("state " + state, state == Player.STARTED && (open || once) || once && state == Player.CLOSED);
            return p.num("VoyageCanvas", "currentMusic");
        });
    }

    /** From the puzzle book's first row to its slots, and the puzzle in the given one. */
    private static void slot(Phone p, int slot) throws Exception {
        // Three presses of one key, then one press of another per slot. Slot 1 gives three and
        // then one.
        for (int i = 0; i < 3 + slot; i++) {
            p.press(i < 3 ? -2 : -4);
        }
        p.press(-5);
        p.awaitPlay();
    }

    @Test
    public void playsMenuGameSolvedAndTimeUpMusicOnlyWithSoundOn() throws Exception {
        Phone p = Phone.start();
        p.toFullMenu(true);
        // Expected music ids: 3 menu, 0 in a game, 1 solved, 2 time up.
        assertEquals("menu", 3, playing(p));
        p.choose(48);
        p.press(-3); // nonograms
        Thread.sleep(1000);
        slot(p, 0);
        assertEquals("in game", 0, playing(p));
        p.solve();
        p.awaitMessage(121);
        assertEquals("solved", 1, playing(p));
        p.toResults();
        p.press(-5);
        p.await(23, 5000);
        assertEquals(3, playing(p));
        slot(p, 1);
        p.set("GameCanvas", "playStartTime", p.started() - 3600000L); // the clock an hour on
        p.awaitMessage(122);
        assertEquals("time up", 2, playing(p));
        p.press(-5);
        p.await(23, 5000);
        p.press(-7);
        p.choose(12);
        p.press(-4); // sound off
        p.press(-7);
        // With sound off no player is held, in the menu or in a game.
        assertEquals(-1, playing(p));
        p.quickPlay(0, 0, 2);
        assertEquals(-1, playing(p));
    }
}
