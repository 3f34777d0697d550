/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no public registry
 * serves: the members the game calls, implemented by DirectUtils on top of MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * The Nokia interface also defines FLIP_VERTICAL (0x4000) and ROTATE_90/180/270; this stub
     * declares only this one.
     */
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws the whole image flipped (0x2000 across, 0x4000 upside down) or turned (90 clockwise, 180). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with an ARGB colour, blending by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
