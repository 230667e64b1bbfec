/**
 * Keeps the pixels of visible map tiles in a fixed pool of 32x32 slots and reference-counts each
 * tile, so a tile shared by many cells or regions is copied in once. Regions are 11x8 blocks of
 * cells. A load call acquires slots for a block at its next position and records them in
 * slotTiles. The matching release call then frees the block at the old position and promotes next
 * to current. Acquiring before releasing keeps shared tiles resident, so they are not copied
 * again. updateAnimations rewrites animated tiles in their slots, and reset empties everything.
 */
class TileCache
{
    /**
     * Number of 32x32 slots in the pool.
     */
    private int slotCount;
    public int[] pixels;
    private TileMap map;
    /**
     * Slot offset holding each map tile, meaningful only while that tile's count in tileRefs is
     * above zero.
     */
    private int[] tileSlot;
    private int[] tileRefs;
    private int freeCount;
    private int[] freeSlots;
    final int viewWidth = 320;
    final int viewHeight = 224;
    /**
     * Per region, the top-left cell of the block currently held, or -1 when nothing is held;
     * nextX/nextY hold the position from the last load call.
     */
    int[] curX;
    int[] curY;
    int[] nextX;
    int[] nextY;
    /**
     * Per region, the slot offsets from the last load: one per cell from loadRegion, three per
     * cell from loadRegionWithFlags.
     */
    public int[][] slotTiles;
    
    public int getFreeCount() {
        return this.freeCount;
    }
    
    /**
     * Call after loadRegion for the same region; on the first call curX is still -1 from reset, so
     * nothing is released.
     */
    void releaseRegion(final int layer, final int region) {
        if (this.curX[region] != -1) {
            for (int yi = this.curY[region]; yi < this.curY[region] + 8; ++yi) {
                for (int xi = this.curX[region]; xi < this.curX[region] + 11; ++xi) {
                    this.releaseSlot(this.map.getCell(layer, xi, yi).baseTile);
                }
            }
        }
        this.curX[region] = this.nextX[region];
        this.curY[region] = this.nextY[region];
    }
    
    /**
     * Releases exactly what loadRegionWithFlags acquired for each cell, so the two must be paired
     * for a region.
     */
    void releaseRegionWithFlags(final int layer, final int region) {
        if (this.curX[region] != -1) {
            for (int yi = this.curY[region]; yi < this.curY[region] + 8; ++yi) {
                for (int xi = this.curX[region]; xi < this.curX[region] + 11; ++xi) {
                    final TileMap.TileCell cell = this.map.getCell(layer, xi, yi);
                    switch (cell.maskTile) {
                        case 0: {
                            break;
                        }
                        case 1: {
                            this.releaseSlot(cell.baseTile);
                            break;
                        }
                        default: {
                            this.releaseSlot(cell.baseTile);
                            this.releaseSlot(cell.maskTile);
                            if (cell.topTile != 0) {
                                this.releaseSlot(cell.topTile);
                            }
                            break;
                        }
                    }
                }
            }
        }
        this.curX[region] = this.nextX[region];
        this.curY[region] = this.nextY[region];
    }
    
    public TileCache(final TileMap map, final int screenWidth, final int screenHeight) {
        this.curX = new int[16];
        this.curY = new int[16];
        this.nextX = new int[16];
        this.nextY = new int[16];
        this.slotTiles = new int[5][264];
        this.map = map;
        // Example: 320x224 gives 352*256 = 90112 pixels, >>10 = 88 tiles, times 3 = 264 slots.
        this.slotCount = ((screenWidth + 32) * (screenHeight + 32) >> 10) * 3;
        // every slot holds one 32x32 tile
        this.pixels = new int[this.slotCount << 10];
        // Indexed by map tile number, so every tile index passed in must be below map.tileCount.
        this.tileSlot = new int[map.tileCount];
        this.tileRefs = new int[map.tileCount];
        this.freeSlots = new int[this.slotCount];
        this.reset();
    }
    
    /**
     * Only the first reference pops a free slot and copies the tile in. The stack is popped
     * without a check, so the distinct tiles held at once must stay within slotCount.
     */
    public int acquireSlot(final int tileIndex) {
        ++this.tileRefs[tileIndex];
        if (this.tileRefs[tileIndex] == 1) {
            --this.freeCount;
            final int slot = this.freeSlots[this.freeCount];
            this.tileSlot[tileIndex] = slot;
            this.loadTiles(slot, tileIndex);
            return slot;
        }
        return this.tileSlot[tileIndex];
    }
    
    public int acquireSlotByte(final int t) {
        ++this.tileRefs[t];
        if (this.tileRefs[t] == 1) {
            --this.freeCount;
            final int slot = this.freeSlots[this.freeCount];
            this.tileSlot[t] = slot;
            this.loadTilesByte(slot, t);
            return slot;
        }
        return this.tileSlot[t];
    }
    
    /**
     * The last release pushes the slot back; its pixels stay until the slot is reused.
     */
    public void releaseSlot(final int t) {
        --this.tileRefs[t];
        if (this.tileRefs[t] == 0) {
            this.freeSlots[this.freeCount] = this.tileSlot[t];
            ++this.freeCount;
        }
    }
    
    void updateAnimations() {
        final long time = System.currentTimeMillis();
        for (int animIndex = 0; animIndex < this.map.animationCount; ++animIndex) {
            final TileMap.TileAnimation anim = this.map.animations[animIndex];
            // At 12345 ms with fps 10 and 4 frames, 123.45 mod 4 = 3.45, giving frame 3.
            final int frame = (int)(time * anim.fps / 1000.0 % anim.frameCount);
            if (anim.currentFrame != frame) {
                anim.currentFrame = (short)frame;
                for (int column = 0; column < anim.tilesPerFrame; ++column) {
                    // high 16 bits hold the mask tile, low 16 bits the base tile
                    final int indexes = anim.frames[column];
                    final int maskTile = indexes >> 16 & 0xFFFF;
                    final int baseTile = indexes & 0xFFFF;
                    // Values 0 and 1 are the markers used by loadRegionWithFlags, so only larger
                    // values name a mask tile.
                    if (maskTile > 1) {
                        if (this.tileRefs[maskTile] != 0) {
                            // Frame 0 names the tiles the map uses; the current frame's pixels go
                            // into those tiles' slots, changing every cell that uses them.
                            int tile = anim.frames[frame * anim.tilesPerFrame + column];
                            tile = ((tile >> 16 & 0xFFFF));
                            this.loadTilesByte(this.tileSlot[maskTile], tile);
                        }
                        else {
                            // Tile not resident; -1 never equals a frame number, so the next call
                            // retries.
                            anim.currentFrame = -1;
                        }
                    }
                    if (this.tileRefs[baseTile] != 0) {
                        int tile = anim.frames[frame * anim.tilesPerFrame + column];
                        tile = (tile & 0xFFFF);
                        this.loadTiles(this.tileSlot[baseTile], tile);
                    }
                    else {
                        anim.currentFrame = -1;
                    }
                }
            }
        }
    }
    
    void loadRegion(final int layer, final int region, final int x, final int y) {
        this.nextX[region] = x;
        this.nextY[region] = y;
        int tr = 0;
        final int[] tiles = this.slotTiles[region];
        for (int yi = y; yi < y + 8; ++yi) {
            for (int xi = x; xi < x + 11; ++xi) {
                final TileMap.TileCell cell = this.map.getCell(layer, xi, yi);
                tiles[tr++] = this.acquireSlot(cell.baseTile);
            }
        }
    }
    
    /**
     * A tile is a 4x4 grid of 8x8 chunks taken from chunkIndex entries 16t..16t+15 in row-major
     * order, each chunk being 64 consecutive chunkPixels values; chunk 5 lands at slot + 256 + 8.
     */
    void loadTiles(final int slotId, final int tileId) {
        int gid = tileId << 4;
        for (int sy = slotId; sy < slotId + 1024; sy += 256) {
            for (int y = sy; y < sy + 32; y += 8) {
                int ch = this.map.chunkIndex[gid++] << 6;
                for (int x = y; x < y + 256; x += 32) {
                    for (int xx = x; xx < x + 8; ++xx) {
                        this.pixels[xx] = this.map.chunkPixels[ch++];
                    }
                }
            }
        }
    }
    
    public void reset() {
        for (int i = 0; i < this.map.tileCount; ++i) {
            this.tileRefs[i] = 0;
            this.tileSlot[i] = 0;
        }
        this.freeCount = this.slotCount;
        for (int i = 0; i < this.freeCount; ++i) {
            this.freeSlots[i] = i << 10;
        }
        int layers = 0;
        do {
            this.curX[layers] = -1;
            this.curY[layers] = -1;
            this.nextX[layers] = -1;
            this.nextY[layers] = -1;
        } while (++layers < 16);
    }
    
    void loadTilesByte(final int slotId, final int tileId) {
        int gid = tileId << 4;
        for (int sy = slotId; sy < slotId + 1024; sy += 256) {
            for (int y = sy; y < sy + 32; y += 8) {
                int ch = this.map.chunkIndex[gid++] << 6;
                for (int x = y; x < y + 256; x += 32) {
                    for (int xx = x; xx < x + 8; ++xx) {
                        this.pixels[xx] = (this.map.chunkPixels[ch++] & 0xFF);
                    }
                }
            }
        }
    }
    
    /**
     * Writes base slot, mask slot or marker, then top slot or 0 for each cell: 88 cells * 3 = 264
     * entries.
     */
    void loadRegionWithFlags(final int layer, final int region, final int x, final int y) {
        this.nextX[region] = x;
        this.nextY[region] = y;
        int tr = 0;
        final int[] tiles = this.slotTiles[region];
        for (int yi = y; yi < y + 8; ++yi) {
            for (int xi = x; xi < x + 11; ++xi) {
                final TileMap.TileCell cell = this.map.getCell(layer, xi, yi);
                switch (cell.maskTile) {
                    case 0: {
                        tiles[tr++] = 0;
                        tiles[tr++] = 0;
                        tiles[tr++] = 0;
                        break;
                    }
                    case 1: {
                        tiles[tr++] = this.acquireSlot(cell.baseTile);
                        tiles[tr++] = 1;
                        tiles[tr++] = 0;
                        break;
                    }
                    default: {
                        tiles[tr++] = this.acquireSlot(cell.baseTile);
                        tiles[tr++] = this.acquireSlotByte(cell.maskTile);
                        if (cell.topTile == 0) {
                            tiles[tr++] = 0;
                            break;
                        }
                        tiles[tr++] = this.acquireSlot(cell.topTile);
                        break;
                    }
                }
            }
        }
    }
}
