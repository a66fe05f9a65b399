package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
    private Player[] players;
    private Player midiPlayer;
    private boolean musicEnabled;
    SoundResources resources;

    /**
     * Create a new empty <code> SoundManager </code> object.
     */
    public SoundManager() {
        // Only six effect slots exist; a higher index fails alone and is reported as a load
        // failure.
        this.players = new Player[6];
        this.musicEnabled = true;
    }

    /**
     * Set the sound resources.
     */
    public final void setResources(final SoundResources resources) {
        this.resources = resources;
    }

    /**
     * Load and realize all of the sound effects through MMAPI, then stop all of the sounds.
     */
    public final void loadSounds() {
        for (int idx = 0; idx < SoundResources.getSfxCount(); ++idx) {
            try {
                final String resourceId = SoundResources.getSfxPath(idx);
                final InputStream is = this.getClass().getResourceAsStream(resourceId);
                if (resourceId.endsWith(".wav")) {
                    this.players[idx] = Manager.createPlayer(is, "audio/x-wav");
                    this.players[idx].realize();
                } else if (resourceId.endsWith(".amr")) {
                    this.players[idx] = Manager.createPlayer(is, "audio/amr");
                    this.players[idx].realize();
                } else if (resourceId.endsWith(".mid")) {
                    this.players[idx] = Manager.createPlayer(is, "audio/midi");
                    this.players[idx].realize();
                }
                // A path with any other extension leaves the slot null; this call then throws and
                // the failure is printed.
                this.players[idx].realize();
            } catch (Exception ex) {
                System.out.println("Failed to load SFX");
            }
        }
        // Realized players are stopped so no effect plays straight after loading.
        this.stopAll();
    }

    private void stopPlayer(int idx) {
        if (this.players[idx] != null) {
            try {
                this.players[idx].stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stop all of the playable sounds.
     */
    public final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.stopPlayer(i);
        }
        this.stopMusic();
    }

    /**
     * Activate and loop a given music clip.
     * @param midiId The music id to play.
     * @param loopCount  The number of times to loop.
     */
    public final void playMusic(int midiId, int loopCount) {
        if (this.musicEnabled && midiId != -1) {
            this.stopAll();
            this.stopMusic();
            try {
                final String resourceId;
                // The player is created only for a non-empty path; any failure is swallowed and
                // the music stays silent.
                if ((resourceId = SoundResources.getMusicPath(midiId)) != "") {
                    this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resourceId), "audio/midi");
                    this.midiPlayer.realize();
                    this.midiPlayer.setLoopCount(loopCount);
                    this.midiPlayer.start();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Close the MIDI player.
     */
    public final void stopMusic() {
        if (this.midiPlayer != null) {
            try {
                // The player is closed rather than stopped, so each playMusic() builds a new one.
                this.midiPlayer.close();
            } catch (Exception ex) {
            }
            this.midiPlayer = null;
        }
    }

}
