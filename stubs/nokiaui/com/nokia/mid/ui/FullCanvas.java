/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. Written from this game's
 * callers only: a Canvas that puts itself in full-screen mode, so getWidth() and getHeight() give
 * the whole screen of the host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
