/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written from the
 * game's own calls (unnamed.GameCanvas draws mirrored sprite frames with
 * drawImage(image, x, y, 20, 8192)); not Nokia's code. Only that call is provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Manipulation value that mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draw an image like Graphics.drawImage, optionally manipulated.
     * Supported manipulations: 0 (none) and FLIP_HORIZONTAL.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
