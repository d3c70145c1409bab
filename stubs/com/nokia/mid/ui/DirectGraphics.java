// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// draws through MIDP's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    // MIDP transform for no flip, then for a horizontal flip, at 0, 90, 180 and 270 degrees counter-clockwise
    private static final int[] TRANSFORMS = {0, 6, 3, 5, 2, 7, 1, 4};
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // manipulation: 8192 flips horizontally, 16384 vertically, plus 0, 90, 180 or 270 degrees of rotation
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & 8192) != 0;
        int degrees = (manipulation & ~(8192 | 16384)) % 360;
        if ((manipulation & 16384) != 0) {
            // a vertical flip is a horizontal one turned half round
            flipH = !flipH;
            degrees = (degrees + 180) % 360;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[(flipH ? 4 : 0) + degrees / 90], x, y, anchor);
    }
}
