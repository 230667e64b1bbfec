package lorvalio.graphics.fastmemsprite;

/**
 * Type 0: plain copy, the source replaces the destination.
 */
public class Type0Blender extends PixelBlender {

    public int blend(int dst, int src) {
        return src;
    }
}
