package lorvalio.graphics.fastmemsprite;

/**
 * Type 5: multiply, each channel becomes dst * src / 255, so white leaves the destination as it
 * is and black makes it black; alpha is ignored.
 */
public class Type5Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int out = dst & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= (dst >> shift & 255) * (src >> shift & 255) / 255 << shift;
        }
        return out;
    }
}
