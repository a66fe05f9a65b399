/*
 * Holds fixed classpath paths of MIDI music and sound-effect files, set once in the static
 * initializer and read by index through the static getters.
 */
package unnamed;

final class SoundResources {
    public static final String[] musicPaths;
    public static final String[] sfxPaths;

    public SoundResources() {
    }

    /**
     * An index outside 0 to getSfxCount() minus one throws ArrayIndexOutOfBoundsException;
     * getMusicPath likewise accepts only 0 to 3.
     */
    public static String getSfxPath(int idx) {
        return SoundResources.sfxPaths[idx];
    }

    public static int getSfxCount() {
        return SoundResources.sfxPaths.length;
    }

    public static String getMusicPath(int idx) {
        return SoundResources.musicPaths[idx];
    }

    static {
        musicPaths = new String[] { "/ingame_major_loopable.mid", "/succeed.mid", "/fail.mid", "/title_fade.mid" };
        sfxPaths = new String[] { "/wrong.mid", "/right.mid" };
    }
}
