// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain MIDP
// Canvas that asks for the whole screen, with only what this MIDlet uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
