/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * on the host's Graphics: mirrored images through drawRegion, and ARGB4444 pixels as a translucent
 * image, so that they blend and stay inside the current clip and the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int j = 0; j < height; j++) {
					for (int i = 0; i < width; i++) {
						int p = pixels[offset + j * scanlength + i];
						int a = transparency ? (p >> 12) & 0xF : 0xF;
						argb[j * width + i] = (a * 17 << 24) | ((p >> 8) & 0xF) * 17 << 16
								| ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
					}
				}
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
