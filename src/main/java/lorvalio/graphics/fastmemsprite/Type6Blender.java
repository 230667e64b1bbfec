package lorvalio.graphics.fastmemsprite;

/**
 * Type 6: subtractive darkening, each channel loses 255 - src (floored at 0), so white leaves the
 * destination as it is; alpha is ignored.
 */
public class Type6Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int out = dst & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= Math.max(0, (dst >> shift & 255) + (src >> shift & 255) - 255) << shift;
        }
        return out;
    }
}
