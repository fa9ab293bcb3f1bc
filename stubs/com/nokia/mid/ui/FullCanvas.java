/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * A Canvas that takes the whole screen, soft key rows included, so the soft keys reach
 * keyPressed as key codes (-6 left, -7 right) instead of driving commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
