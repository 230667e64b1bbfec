/*
 * Holds an image as width × height ARGB ints in row order and draws it into a PixelBuffer's pixels
 * array, handing each row or texel to a PixelBlender to combine with what is already there. blit,
 * stretchBlit and blendBlit first build a ClipRect and return when nothing is visible. rotateBlit
 * clips only a coarse square and passes four rotated corners to TriangleSpanFiller. blit and
 * stretchBlit draw only for flipMode 0 (none), FLIP_X, FLIP_Y, or 3 for both.
 */
package lorvalio.graphics;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import lorvalio.graphics.fastmemsprite.PixelBlender;

public final class Sprite {
    public static final int FLIP_X = 1;
    public static final int FLIP_Y = 2;
    public int width;
    public int height;
    public int[] pixels;

    /**
     * Draws the sprite unscaled at (x, y) with one blendRow call per visible row; dstIndex steps
     * by target.width per row.
     */
    public final void blit(PixelBuffer target, PixelBlender blender, int x, int y, int flipMode) {
        ClipRect clip = new ClipRect(target, x, y, width, height);
        if (!clip.visible) {
            return;
        } else {
            int dstIndex = clip.y * target.width + clip.x;
            switch (flipMode) {
                case 0:
                    int srcRow = clip.clipOffsetY * width;
                    while (srcRow < (clip.clipOffsetY + clip.clipHeight) * width) {
                        blender.blendRow(pixels, srcRow + clip.clipOffsetX, target.pixels, dstIndex, clip.clipWidth, false);
                        dstIndex += target.width;
                        srcRow += width;
                    }
                    break;
                case 1:
                    // With a horizontal flip the visible columns come from the other end of the
                    // source. A cut on the left keeps the source's first columns, and a cut on the
                    // right keeps its last ones. E.g. width 10 cut by 3 on the left uses source
                    // columns 0..6; cut by 3 on the right, it uses 3..9.
                    if (clip.clipOffsetX != 0) {
                        clip.clipOffsetX = 0;
                    } else if (clip.clipWidth != width) {
                        clip.clipOffsetX = width - clip.clipWidth;
                    }
                    int srcRowFlipX = clip.clipOffsetY * width;
                    while (srcRowFlipX < (clip.clipOffsetY + clip.clipHeight) * width) {
                        blender.blendRow(pixels, srcRowFlipX + clip.clipOffsetX, target.pixels, dstIndex, clip.clipWidth, true);
                        dstIndex += target.width;
                        srcRowFlipX += width;
                    }
                    break;
                case 2:
                    // The same mirroring applies to rows: a cut at the top keeps the source's top
                    // rows, and a cut at the bottom keeps its lower rows.
                    if (clip.clipOffsetY != 0) {
                        clip.clipOffsetY = 0;
                    } else if (clip.clipHeight != height) {
                        clip.clipOffsetY = height - clip.clipHeight;
                    }
                    // pre-decrement walks source rows upward from the bottom of the clipped band
                    // down to row clipOffsetY, as destination rows go down.
                    int srcRowFlipY = (clip.clipOffsetY + clip.clipHeight) * width;
                    while ((srcRowFlipY -= width) >= clip.clipOffsetY * width) {
                        blender.blendRow(pixels, srcRowFlipY + clip.clipOffsetX, target.pixels, dstIndex, clip.clipWidth, false);
                        dstIndex += target.width;
                    }
                    break;
                case 3:
                    if (clip.clipOffsetX != 0) {
                        clip.clipOffsetX = 0;
                    } else if (clip.clipWidth != width) {
                        clip.clipOffsetX = width - clip.clipWidth;
                    }
                    if (clip.clipOffsetY != 0) {
                        clip.clipOffsetY = 0;
                    } else if (clip.clipHeight != height) {
                        clip.clipOffsetY = height - clip.clipHeight;
                    }
                    int srcRowFlipXY = (clip.clipOffsetY + clip.clipHeight) * width;
                    while ((srcRowFlipXY -= width) >= clip.clipOffsetY * width) {
                        blender.blendRow(pixels, srcRowFlipXY + clip.clipOffsetX, target.pixels, dstIndex, clip.clipWidth, true);
                        dstIndex += target.width;
                    }
                    break;
            }
        }
    }

    public Sprite(Image image, ImageObserver imageobserver) {
        this(image, image.getWidth(imageobserver), image.getHeight(imageobserver), imageobserver);
    }

    public Sprite(Image image, int width, int height, ImageObserver imageobserver) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        // Copies the image's top-left width × height pixels into pixels row by row with scansize
        // width; grabPixels waits until the copy is done.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            // on interrupt the sprite keeps its size, but pixels may be unfilled; the interrupt
            // is set again so the caller still sees it.
            System.err.println("interrupted waiting for pixels!");
            Thread.currentThread().interrupt();
            return;
        }
    }

    /**
     * Keeps the given array itself, so later writes to it change the sprite; it must hold at least
     * width × height entries.
     */
    public Sprite(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Draws the sprite scaled to width × height at (x, y); an unchanged size goes to blit. Source
     * positions are floats with scale = sprite size / drawn size. So a 32-wide sprite drawn 64
     * wide steps 0.5 texel per pixel, and a left cut of 10 drawn pixels starts at source x 5.0.
     */
    public final void stretchBlit(PixelBuffer target, PixelBlender blender, int x, int y, int width, int height, int flipMode) {
        if (width == this.width && height == this.height) {
            blit(target, blender, x, y, flipMode);
            return;
        }
        ClipRect clip = new ClipRect(target, x, y, width, height);
        if (!clip.visible) {
            return;
        } else {
            int dstIndex = clip.y * target.width + clip.x;
            switch (flipMode) {
                case 0: {
                    float scaleX = this.width / (float) width;
                    float scaleY = this.height / (float) height;
                    float srcX = clip.clipOffsetX * scaleX;
                    float srcY = clip.clipOffsetY * scaleY;
                    for (int row = 0; row < clip.clipHeight; row++) {
                        // The row part is cut down to a whole source row before the column offset
                        // is added, while the fraction of srcX is kept for blendRowScaled.
                        float srcRow = srcX + (int) srcY * this.width;
                        blender.blendRowScaled(pixels, srcRow, target.pixels, dstIndex, clip.clipWidth, scaleX, false);
                        dstIndex += target.width;
                        srcY += scaleY;
                    }
                    break;
                }
                case 1: {
                    // The flip mirroring here works in drawn pixels and is scaled to source units
                    // afterwards.
                    if (clip.clipOffsetX != 0) {
                        clip.clipOffsetX = 0;
                    } else if (clip.clipWidth != width) {
                        clip.clipOffsetX = width - clip.clipWidth;
                    }
                    float scaleX = this.width / (float) width;
                    float scaleY = this.height / (float) height;
                    float srcX = clip.clipOffsetX * scaleX;
                    float srcY = clip.clipOffsetY * scaleY;
                    for (int row = 0; row < clip.clipHeight; row++) {
                        float srcRow = srcX + (int) srcY * this.width;
                        blender.blendRowScaled(pixels, srcRow, target.pixels, dstIndex, clip.clipWidth, scaleX, true);
                        dstIndex += target.width;
                        srcY += scaleY;
                    }
                    break;
                }
                case 2: {
                    if (clip.clipOffsetY != 0) {
                        clip.clipOffsetY = 0;
                    } else if (clip.clipHeight != height) {
                        clip.clipOffsetY = height - clip.clipHeight;
                    }
                    float scaleX = this.width / (float) width;
                    float scaleY = this.height / (float) height;
                    float srcX = clip.clipOffsetX * scaleX;
                    // Starts one drawn row past the band and steps back before each use, so the
                    // first row read is at (clipOffsetY + clipHeight - 1) × scaleY.
                    float srcY = (clip.clipOffsetY + clip.clipHeight) * scaleY;
                    for (int row = 0; row < clip.clipHeight; row++) {
                        srcY -= scaleY;
                        float srcRow = srcX + (int) srcY * this.width;
                        blender.blendRowScaled(pixels, srcRow, target.pixels, dstIndex, clip.clipWidth, scaleX, false);
                        dstIndex += target.width;
                    }
                    break;
                }
                case 3: {
                    if (clip.clipOffsetX != 0) {
                        clip.clipOffsetX = 0;
                    } else if (clip.clipWidth != width) {
                        clip.clipOffsetX = width - clip.clipWidth;
                    }
                    if (clip.clipOffsetY != 0) {
                        clip.clipOffsetY = 0;
                    } else if (clip.clipHeight != height) {
                        clip.clipOffsetY = height - clip.clipHeight;
                    }
                    float scaleX = this.width / (float) width;
                    float scaleY = this.height / (float) height;
                    float srcX = clip.clipOffsetX * scaleX;
                    float srcY = (clip.clipOffsetY + clip.clipHeight) * scaleY;
                    for (int row = 0; row < clip.clipHeight; row++) {
                        srcY -= scaleY;
                        float srcRow = srcX + (int) srcY * this.width;
                        blender.blendRowScaled(pixels, srcRow, target.pixels, dstIndex, clip.clipWidth, scaleX, true);
                        dstIndex += target.width;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the sprite rotated by angle (radians, as Math.sin takes) about (x, y), stretched onto
     * the quadrilateral that a boxWidth × boxHeight box makes at that angle.
     */
    public final void rotateBlit(PixelBuffer target, PixelBlender blender, int x, int y, int boxWidth, int boxHeight, double angle) {
        // visibility is checked with a square around the centre (x, y) that holds the rotated box
        // at any angle.
        int reach = (boxWidth + boxHeight) / 2 + 4;
        ClipRect clip = new ClipRect(target, x - reach, y - reach, 2 * reach, 2 * reach);
        if (!clip.visible) {
            return;
        }
        double sinTheta = Math.sin(angle);
        double cosTheta = Math.cos(angle);
        // Each half size is padded by 1.5 pixels.
        double halfWidth = (boxWidth + 3) / 2.0D;
        double halfHeight = (boxHeight + 3) / 2.0D;

        // corners of the rotated rectangle
        Point[] points = new Point[4];
        // corners around (x, y) in cyclic order, which TriangleSpanFiller needs to find neighbours
        // with +1 and +3. At angle 0 they are (x+hH, y+hW), (x-hH, y+hW), (x-hH, y-hW), (x+hH,
        // y-hW).
        points[0] = new Point((int) (x + (sinTheta * halfWidth + cosTheta * halfHeight)), (int) (y + (cosTheta * halfWidth - sinTheta * halfHeight)));
        points[1] = new Point((int) (x - (-sinTheta * halfWidth + cosTheta * halfHeight)), (int) (y + (cosTheta * halfWidth + sinTheta * halfHeight)));
        points[2] = new Point((int) (x + (-sinTheta * halfWidth + -cosTheta * halfHeight)), (int) (y + (-cosTheta * halfWidth + sinTheta * halfHeight)));
        points[3] = new Point((int) (x - (sinTheta * halfWidth + -cosTheta * halfHeight)), (int) (y + (-cosTheta * halfWidth - sinTheta * halfHeight)));

        // When the edge from corner 0 to corner 1 is vertical or horizontal, only a side label is
        // printed and nothing is drawn; the span filler runs for every other case.
        if(points[0].x == points[1].x) {
            if(points[0].x < points[2].x) {
                System.out.println("0 is left");
            } else {
                System.out.println("0 is right");
            }
        } else if(points[0].y == points[1].y) {
            if(points[0].y < points[2].y) {
                System.out.println("0 is top");
            } else {
                System.out.println("0 is bottom");
            }
        } else {
            new TriangleSpanFiller(this, target, blender, points).draw();
        }
    }

    /**
     * Draws the sprite at a fractional position. Each texel is spread over the pixel it lands on
     * and its right, lower and lower-right neighbours, and the sum is blended.
     */
    public final void blendBlit(PixelBuffer target, PixelBlender blender, float offsetX, float offsetY, int flipMode) {
        ClipRect clip = new ClipRect(target, (int) offsetX, (int) offsetY, width, height);
        if (!clip.visible) {
            return;
        }

        int dstIndex = clip.y * target.width + clip.x;
        // The inner loop advances dstIndex clipWidth - 1 times, so adding target.width - clipWidth
        // + 1 lands on the same column one row down.
        int rowSkip = target.width - clip.clipWidth + 1;
        // 16.16 fixed-point weights of the sub-pixel position
        int weightX = 65535 - (int) ((offsetX - (int) offsetX) * 65536.0F);
        int weightY = 65535 - (int) ((offsetY - (int) offsetY) * 65536.0F);
        // When clipping moved the start, the weight is 0 and each pixel takes only what carries in
        // from the left or from above.
        if ((int) offsetX != clip.x) {
            weightX = 0;
        }

        if ((int) offsetY != clip.y) {
            weightY = 0;
        }

        // per column, the share of the previous row that spills into the current one
        int[] rowCarry = new int[clip.clipWidth];

        // Visits clipHeight - 1 source rows and, in the inner loop, clipWidth - 1 columns of each
        // row.
        for (int srcRow = clip.clipOffsetY * width; srcRow < (clip.clipOffsetY + (clip.clipHeight - 1)) * width; srcRow += width) {
            int carryBlue = 0;
            int carryGreen = 0;
            int carryRed = 0;
            int carryAlpha = 0;
            int column = 0;

            for (int srcIndex = srcRow + clip.clipOffsetX; srcIndex < srcRow + clip.clipOffsetX + (clip.clipWidth - 1); srcIndex++) {
                int pixel = pixels[srcIndex];
                // A zero texel with no alpha carried in from the left or from above leaves the
                // destination as it is and clears that column's carry.
                if (pixel == 0 && carryAlpha == 0 && (rowCarry[column] & ~0xffffff) == 0) {
                    rowCarry[column++] = 0;
                    dstIndex++;
                } else {
                    // For each channel, part stays in this column, sum adds the carry from the
                    // left, and the rest of the channel goes right. E.g. red 200 with weightX
                    // 49151 gives part 149 and carry 51.
                    int alpha = pixel >> 24 & 0xff;
                    int alphaPart = alpha * weightX >> 16;
                    int alphaSum = alphaPart + carryAlpha;
                    // Of each sum, the weightY share stays in this row and the rest goes to the
                    // next row through rowCarry. E.g. redSum 149 with weightY 32767 keeps 74 here
                    // and passes 75 down. Each product is masked into its own channel bits, which
                    // is why alpha's share is shifted up 8.
                    int alphaThisRow = (alphaSum * weightY & 0xff0000) << 8;
                    carryAlpha = alpha - alphaPart;
                    int alphaFull = alphaSum << 24;

                    int red = pixel >> 16 & 0xff;
                    int redPart = red * weightX >> 16;
                    int redSum = redPart + carryRed;
                    int redThisRow = redSum * weightY & 0xff0000;
                    carryRed = red - redPart;
                    int redFull = redSum << 16;

                    int green = pixel >> 8 & 0xff;
                    int greenPart = green * weightX >> 16;
                    int greenSum = greenPart + carryGreen;
                    int greenThisRow = greenSum * weightY >> 8 & 0xff00;
                    carryGreen = green - greenPart;
                    int greenFull = greenSum << 8;

                    int blue = pixel & 0xff;
                    int bluePart = blue * weightX >> 16;
                    int blueSum = bluePart + carryBlue;
                    int blueThisRow = blueSum * weightY >> 16 & 0xff;
                    carryBlue = blue - bluePart;

                    // nextRow packs each channel's downward remainder. The value blended now is
                    // this row's shares plus the remainder the row above stored for this column.
                    int nextRow = alphaFull - alphaThisRow | redFull - redThisRow | greenFull - greenThisRow | blueSum - blueThisRow;
                    target.pixels[dstIndex] = blender.blend(target.pixels[dstIndex], alphaThisRow + redThisRow + greenThisRow + blueThisRow + rowCarry[column]);
                    rowCarry[column++] = nextRow;
                    dstIndex++;
                }
            }

            dstIndex += rowSkip;
        }
    }
}
