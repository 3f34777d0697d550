/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no public registry serves:
 * a Canvas that takes the whole screen, built on MIDP 2.0's full screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands are still accepted here, unlike Nokia's FullCanvas, whose addCommand throws.
        setFullScreenMode(true);
    }
}
