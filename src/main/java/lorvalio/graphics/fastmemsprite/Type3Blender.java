package lorvalio.graphics.fastmemsprite;

/**
 * Type 3: light weighted by alpha, the source colour times alpha / 255 is added to the
 * destination, each channel capped at 255.
 */
public class Type3Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int a = src >>> 24;
        int out = dst & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= Math.min(255, (dst >> shift & 255) + (src >> shift & 255) * a / 255) << shift;
        }
        return out;
    }
}
