package lorvalio.graphics.fastmemsprite;

/**
 * Type 1: source over destination by the source alpha; alpha 0 leaves the destination and 255
 * copies the source.
 */
public class Type1Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int a = src >>> 24;
        if (a == 0) {
            return dst;
        }
        if (a == 255) {
            return src;
        }
        int out = a + (dst >>> 24) * (255 - a) / 255 << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int d = dst >> shift & 255;
            out |= d + ((src >> shift & 255) - d) * a / 255 << shift;
        }
        return out;
    }
}
