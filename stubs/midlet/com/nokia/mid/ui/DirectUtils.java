/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written from the
 * game's own calls (unnamed.GameCanvas: DirectUtils.getDirectGraphics(g) and
 * .drawImage(image, x, y, 20, 8192)); not Nokia's code. Implemented on MIDP 2.0:
 * the horizontal flip is Graphics.drawRegion with Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private DirectUtils() {
    }

    /** Wrap a Graphics; the wrapper draws through the given Graphics (clip, translation). */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == 0) {
                    g.drawImage(img, x, y, anchor);
                } else if (manipulation == FLIP_HORIZONTAL) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    throw new IllegalArgumentException("manipulation " + manipulation + " not supported");
                }
            }
        };
    }
}
