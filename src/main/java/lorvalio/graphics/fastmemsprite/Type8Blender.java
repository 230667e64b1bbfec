package lorvalio.graphics.fastmemsprite;

/**
 * Type 8: silhouette, each destination channel is scaled by (255 - source alpha) / 255, so an
 * opaque source pixel leaves black and the source colour is ignored. Used for the frame drawn
 * into the player's trail buffer.
 */
public class Type8Blender extends PixelBlender {

    public int blend(int dst, int src) {
        int keep = 255 - (src >>> 24);
        int out = dst & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= (dst >> shift & 255) * keep / 255 << shift;
        }
        return out;
    }
}
