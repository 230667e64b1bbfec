package lorvalio.graphics.fastmemsprite;

/**
 * Type 2: light, the source colour is added to the destination, each channel capped at 255; alpha
 * is ignored and black adds nothing.
 */
public class Type2Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int out = dst & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= Math.min(255, (dst >> shift & 255) + (src >> shift & 255)) << shift;
        }
        return out;
    }
}
