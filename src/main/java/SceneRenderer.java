import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;
import lorvalio.graphics.fastmemsprite.Type1Blender;

/**
 * The tile renderer. Draws the 11x8 region of 32x32 tiles that
 * TileCache.slotTiles holds into the buffer, moved up and left by (scrollX, scrollY) and clipped
 * to it. A slot id is the offset of the tile's pixels in tileSet. A masked layer has three entries
 * per cell: base slot; mask 0 (empty cell), 1 (opaque base) or a slot of 0..255 alpha values for
 * the base; top slot (0 for none), drawn over where its colour is not black.
 */
class SceneRenderer {
    int[] cellSlots;
    int scrollX;
    int scrollY;
    int[] tileSet;
    private final PixelBuffer buffer;
    private final PixelBlender over = new Type1Blender();

    SceneRenderer(PixelBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * the back layer: one slot per cell, drawn opaque.
     */
    void drawTile() {
        drawCells(1, true, false);
    }

    /**
     * a masked layer in one pass.
     */
    void drawTileDirect() {
        drawCells(3, true, true);
    }

    /**
     * first pass of a masked layer: the bases through their masks.
     */
    void beginMask() {
        drawCells(3, true, false);
    }

    /**
     * second pass of a masked layer: the top tiles.
     */
    void endMask() {
        drawCells(3, false, true);
    }

    private void drawCells(int entries, boolean drawBase, boolean drawTop) {
        int width = buffer.width;
        for (int cell = 0; cell < 88; cell++) {
            int k = cell * entries;
            int mask = entries == 1 ? 1 : cellSlots[k + 1];
            int top = entries == 1 ? 0 : cellSlots[k + 2];
            if (mask == 0 || (!drawBase && top == 0)) {
                continue;
            }
            int x0 = cell % 11 * 32 - scrollX;
            int y0 = cell / 11 * 32 - scrollY;
            for (int y = Math.max(0, -y0); y < 32 && y0 + y < buffer.height; y++) {
                for (int x = Math.max(0, -x0); x < 32 && x0 + x < width; x++) {
                    int d = (y0 + y) * width + x0 + x;
                    int p = y << 5 | x;
                    if (drawBase) {
                        int base = tileSet[cellSlots[k] + p];
                        buffer.pixels[d] = mask == 1 ? base : over.blend(buffer.pixels[d], base & 0xffffff | tileSet[mask + p] << 24);
                    }
                    if (drawTop && top != 0 && (tileSet[top + p] & 0xffffff) != 0) {
                        buffer.pixels[d] = tileSet[top + p];
                    }
                }
            }
        }
    }
}
