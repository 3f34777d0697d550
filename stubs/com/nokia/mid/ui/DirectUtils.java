/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no public registry serves:
 * wraps a MIDP 2.0 Graphics as a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 0x4000:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 90:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    // Any other value, such as 270 or a flip combined with a rotation, draws the
                    // image unchanged in this stub, unlike the Nokia API, which applies each flip
                    // and rotation it is given.
                    default:
                        transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int w = maxX - minX, h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                // Even-odd rule at each pixel centre, then the pixels are drawn as one translucent image.
                int[] argb = new int[w * h];
                for (int py = 0; py < h; py++) {
                    double cy = minY + py + 0.5;
                    for (int px = 0; px < w; px++) {
                        double cx = minX + px + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < (double) (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            argb[py * w + px] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(argb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
