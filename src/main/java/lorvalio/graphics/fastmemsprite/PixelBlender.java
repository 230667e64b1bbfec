package lorvalio.graphics.fastmemsprite;

/**
 * The blend modes: each type gives one blend(dst, src) rule, and the row
 * methods apply it along a row. DrawCommandQueue.spriteTypes holds types 0 to 8.
 */
public abstract class PixelBlender {

    /**
     * returns dst with the src pixel combined into it; both are ARGB.
     */
    public abstract int blend(int dst, int src);

    /**
     * blends count source pixels into dst; flipX takes them from the right end back.
     */
    public void blendRow(int[] src, int srcIndex, int[] dst, int dstIndex, int count, boolean flipX) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = blend(dst[dstIndex + i], src[flipX ? srcIndex + count - 1 - i : srcIndex + i]);
        }
    }

    /**
     * destination pixel i takes source pixel (int) (srcIndex + i * step), or the same from the
     * right end back when flipX is set.
     */
    public void blendRowScaled(int[] src, float srcIndex, int[] dst, int dstIndex, int count, float step, boolean flipX) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = blend(dst[dstIndex + i], src[(int) (srcIndex + (flipX ? count - 1 - i : i) * step)]);
        }
    }
}
