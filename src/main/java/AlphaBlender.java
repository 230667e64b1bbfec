import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

/**
 * Composites fg over a displaced sample of screen and writes the result into im.
 */
class AlphaBlender {
    /**
     * bg, fg and im share one index over fg.width*fg.height pixels, so bg and im need at least
     * that many pixels in the same layout. xpos and ypos place fg within screen.
     */
    static void blendImage(
        Sprite bg,
        Sprite fg,
        Sprite im,
        PixelBuffer screen,
        int xpos,
        int ypos
    ) {
        byte offsetY;
        byte offsetX;
        final int byteMask = 0xFF;
        final int rgbMask = 0x00FFFFFF;
        final int red = 0xFF0000;
        final int grn = 0xFF00;
        final int blu = 0xFF;
        int i = 0;
        int wh = screen.width * screen.height;
        int pos;
        int y = ypos;
        while (y < ypos + fg.height) {
            int x = xpos;
            while (x < xpos + fg.width) {
                int pixelBG = bg.pixels[i];
                int pixelFG = fg.pixels[i];
                int alpha = (pixelFG >> 24) & byteMask;
                if (alpha != 0) {
                    // the background pixel holds an x offset, a y offset and a blend factor
                    offsetX = (byte) ((pixelBG >> 16) & byteMask);
                    offsetY = (byte) ((pixelBG >> 8) & byteMask);
                    int factor = pixelBG & blu;
                    pos = x + offsetX + (y + offsetY) * screen.width;
                    int pixelOut;
                    // Samples outside screen fall back to the foreground colour.
                    if ((pos >= 0) && (pos < wh)) {
                        // Factor 0 keeps the foreground and 255 takes the sample. Values between
                        // add the sample, scaled by factor/256, to the foreground.
                        switch (factor) {
                            case 0:
                                pixelOut = pixelFG;
                            break;
                            case 255:
                                pixelOut = screen.pixels[pos];
                            break;
                            default:
                                int r0 = pixelFG & red;
                                int g0 = pixelFG & grn;
                                int b0 = pixelFG & blu;
                                int r1 = screen.pixels[pos] & red;
                                int g1 = screen.pixels[pos] & grn;
                                int b1 = screen.pixels[pos] & blu;
                                // Example: factor 128 and sample red 0xC8 give 0x64 before the
                                // foreground red is added.
                                r1 = (factor * r1 >> 8) & red;
                                g1 = (factor * g1 >> 8) & grn;
                                b1 = (factor * b1 >> 8) & blu;
                                r1 += r0;
                                g1 += g0;
                                b1 += b0;
                                if (r1 < 0) r1 = 0;
                                if (g1 < 0) g1 = 0;
                                if (b1 < 0) b1 = 0;
                                // A sum can carry past its channel mask, as 0xFF0000 + 0xFF0000 =
                                // 0x1FE0000, so each channel is clamped to its mask.
                                if (r1 > red) r1 = red;
                                if (g1 > grn) g1 = grn;
                                if (b1 > blu) b1 = blu;
                                pixelOut = (r1 | g1 | b1);
                        }
                    } else {
                        pixelOut = pixelFG;
                    }
                    // Output alpha is always the foreground alpha, and fully transparent
                    // foreground pixels write 0.
                    pixelOut &= rgbMask;
                    pixelOut |= alpha << 24;
                    im.pixels[i++] = pixelOut;
                } else {
                    im.pixels[i++] = 0;
                }
                x++;
            }
            y++;
        }
    }
}
