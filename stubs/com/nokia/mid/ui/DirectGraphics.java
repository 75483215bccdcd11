package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API, which no registry serves: draws on the wrapped Graphics. The game
 * only draws plainly, with manipulation 0; the flips and turns are not made here.
 */
public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Nokia's API flips and rotates; this throws.
        if (manipulation != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation + " is not supported");
        }
        this.graphics.drawImage(image, x, y, anchor);
    }
}
