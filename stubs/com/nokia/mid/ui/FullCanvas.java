/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any registry.
 * On MIDP 2.0 a plain Canvas already offers all that the game uses (setFullScreenMode,
 * getGameAction, show and hide notifications), so this adds nothing to it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas is always full screen; this plain Canvas is not.
 */
public abstract class FullCanvas extends Canvas {
}
