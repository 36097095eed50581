/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the two calls this
 * game makes; DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** manipulation 8192 draws the image mirrored left to right, 0 draws it as it is. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** format 4444: each short is ARGB with 4 bits a channel. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
