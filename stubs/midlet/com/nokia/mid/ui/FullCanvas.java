/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written from the
 * game's own use of it (unnamed.GameCanvas extends it); not Nokia's code.
 * The game only needs a Canvas that covers the whole screen from construction on, so
 * that getWidth()/getHeight() in its constructor already give the full-screen size.
 * No key constants are declared: the game compares raw key codes (see unnamed.KeyCodes).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
