/*
 * Starts the application: the static SoundManager is linked to its SoundResources when the MIDlet
 * is built, and the first startApp creates the full-screen GameCanvas and records display alpha
 * levels, version and name from the descriptor; pause and destroy do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class sudoku3In1 extends MIDlet {
    public static GameCanvas canvas;
    public static String version;
    public static String appName;
    static SoundManager sound = new SoundManager();
    static SoundResources soundResources = new SoundResources();
    static int alphaLevels = 0;
    static boolean firstStart = true;

    public sudoku3In1() {
        sudoku3In1.sound.setResources(sudoku3In1.soundResources);
    }

    public final void startApp() throws MIDletStateChangeException {
        // startApp runs again after each resume from pause, so the flag limits canvas creation to
        // the first call.
        if (sudoku3In1.firstStart) {
            sudoku3In1.firstStart = false;
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            sudoku3In1.alphaLevels = Display.getDisplay(this).numAlphaLevels();
            sudoku3In1.version = this.getAppProperty("MIDlet-Version");
            sudoku3In1.appName = this.getAppProperty("MIDlet-Name");
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
    }
}
