import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The map loader: reads the plain text maps in maps/ (the format is in the
 * README) and holds the current level's layers, 8x8 cell tables, collision tree, animations,
 * trigger entries and the sprite bank made from the named animations. load() parses a map into
 * a cache on the loading thread; loadLevel() installs it into this object, which Player's
 * CollisionMap keeps, so the level being played is not touched until then.
 */
class TileMap {
    static final int LAYERS = 16;
    /** The layer the players move in (GameLevel.playerLayer); what it draws is solid. */
    static final int COLLISION_LAYER = 2;
    static final TileCell EMPTY = new TileCell(0, 0, 0);

    /** Tile t is the 16 cells chunkIndex[t*16..]; cell c is the 64 pixels chunkPixels[c*64..]. */
    int tileCount;
    int[] chunkIndex;
    int[] chunkPixels;
    /** Chunks of 128 px: blockIds[chunk*16 + slot] is a tile id; chunk 0 is empty. */
    int[] blockIds;
    /** The collision layer's mask chunks, chunkCols by chunkRows. */
    int[] chunkIds;
    int chunkCols;
    int chunkRows;
    /** Per layer: size in chunks, cells, and a (base, mask, top) chunk record per chunk. */
    int[] mapWidths;
    int[] mapHeights;
    int[] layerStride;
    int[][] layerData;
    TileCell[][] cells;
    TileAnimation[] animations;
    int animationCount;
    /** (type, x, y) per trigger, in 8 px units. */
    short[] triggerEntries;
    /** Scroll factor per layer; 0 keeps GameLevel's. */
    double[] scaleOverrides;
    SpriteBank spriteBank;
    private Hashtable parsed = new Hashtable();

    /** Parses the map and caches it; the installed level stays as it is. */
    void load(URL url) throws IOException {
        TileMap m = new TileMap();
        m.parse(url);
        parsed.put(url.toString(), m);
    }

    /** Installs the map (parsing it first if load did not) and builds its sprite bank. */
    void loadLevel(URL url) throws IOException {
        TileMap m = (TileMap) parsed.get(url.toString());
        if (m == null) {
            load(url);
            m = (TileMap) parsed.get(url.toString());
        }
        tileCount = m.tileCount;
        chunkIndex = m.chunkIndex;
        chunkPixels = m.chunkPixels;
        blockIds = m.blockIds;
        chunkIds = m.chunkIds;
        chunkCols = m.chunkCols;
        chunkRows = m.chunkRows;
        mapWidths = m.mapWidths;
        mapHeights = m.mapHeights;
        layerStride = m.layerStride;
        layerData = m.layerData;
        cells = m.cells;
        animations = m.animations;
        animationCount = m.animationCount;
        triggerEntries = m.triggerEntries;
        scaleOverrides = m.scaleOverrides;
        for (int i = 0; i < animationCount; ++i) animations[i].currentFrame = -1;
        spriteBank = new SpriteBank(this);
    }

    /** The cell at (x, y) in 32 px units; outside the layer it is empty. */
    TileCell getCell(int layer, int x, int y) {
        int w = mapWidths[layer] << 2;
        if (x < 0 || y < 0 || x >= w || y >= mapHeights[layer] << 2) return EMPTY;
        return cells[layer][y * w + x];
    }

    private void parse(URL url) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
        Hashtable palette = new Hashtable();
        // one pixel value per tile: tile 0 is empty, tile 1 the opaque mask
        Vector pixels = new Vector();
        pixels.addElement(new Integer(0));
        pixels.addElement(new Integer(-1));
        Vector anims = new Vector();
        Vector triggers = new Vector();
        Vector[] rows = new Vector[LAYERS];
        scaleOverrides = new double[LAYERS];
        int layer = -1;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#")) continue;
            if (layer >= 0 && line.length() > 0 && line.indexOf(' ') < 0) {
                rows[layer].addElement(line);
                continue;
            }
            layer = -1;
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens()) continue;
            String key = st.nextToken();
            if (key.equals("tile")) {
                char c = st.nextToken().charAt(0);
                String hex = st.nextToken();
                int argb = (int) Long.parseLong(hex, 16);
                int alpha = hex.length() > 6 ? argb >>> 24 : 255;
                int mask = alpha == 255 ? 1 : 0;
                if (alpha > 0 && alpha < 255) {
                    mask = pixels.size();
                    pixels.addElement(new Integer(alpha * 0x01010101));
                }
                palette.put(new Character(c), new TileCell(pixels.size(), mask, 0));
                pixels.addElement(new Integer(argb | 0xFF000000));
            } else if (key.equals("layer")) {
                layer = Integer.parseInt(st.nextToken());
                rows[layer] = new Vector();
            } else if (key.equals("anim")) {
                TileAnimation a = new TileAnimation();
                String name = st.nextToken();
                a.nameChars = name.equals("-") ? new char[0] : name.toCharArray();
                a.widthTiles = Integer.parseInt(st.nextToken());
                a.heightTiles = Integer.parseInt(st.nextToken());
                a.fps = Double.valueOf(st.nextToken()).doubleValue();
                a.tilesPerFrame = a.widthTiles * a.heightTiles;
                a.frameCount = st.countTokens();
                a.frames = new int[a.frameCount * a.tilesPerFrame];
                String frame = null;
                for (int i = 0; i < a.frames.length; ++i) {
                    if (i % a.tilesPerFrame == 0) frame = st.nextToken();
                    TileCell t = cell(palette, frame.charAt(i % a.tilesPerFrame));
                    a.frames[i] = t.maskTile << 16 | t.baseTile;
                }
                anims.addElement(a);
            } else if (key.equals("trigger")) {
                for (int i = 0; i < 3; ++i) triggers.addElement(Short.valueOf(st.nextToken()));
            } else if (key.equals("scale")) {
                int l = Integer.parseInt(st.nextToken());
                scaleOverrides[l] = Double.valueOf(st.nextToken()).doubleValue();
            } else {
                throw new IOException(url + ": bad line: " + line);
            }
        }
        in.close();

        tileCount = pixels.size();
        chunkIndex = new int[tileCount << 4];
        chunkPixels = new int[tileCount << 6];
        for (int t = 0; t < tileCount; ++t) {
            // a flat tile: all 16 cells are cell t, whose 64 pixels hold the tile's value
            for (int i = 0; i < 16; ++i) chunkIndex[(t << 4) + i] = t;
            int v = ((Integer) pixels.elementAt(t)).intValue();
            for (int i = 0; i < 64; ++i) chunkPixels[(t << 6) + i] = v;
        }
        animationCount = anims.size();
        animations = new TileAnimation[animationCount];
        anims.copyInto(animations);
        triggerEntries = new short[triggers.size()];
        for (int i = 0; i < triggerEntries.length; ++i) {
            triggerEntries[i] = ((Short) triggers.elementAt(i)).shortValue();
        }

        mapWidths = new int[LAYERS];
        mapHeights = new int[LAYERS];
        layerStride = new int[LAYERS];
        layerData = new int[LAYERS][];
        cells = new TileCell[LAYERS][];
        Vector chunks = new Vector();
        chunks.addElement(new int[16]);
        for (int l = 0; l < LAYERS; ++l) {
            Vector r = rows[l] == null ? new Vector() : rows[l];
            int w = 0;
            for (int y = 0; y < r.size(); ++y) w = Math.max(w, ((String) r.elementAt(y)).length());
            w = w + 3 >> 2;
            int h = r.size() + 3 >> 2;
            mapWidths[l] = w;
            mapHeights[l] = h;
            layerStride[l] = 3;
            TileCell[] c = cells[l] = new TileCell[w * h << 4];
            for (int i = 0; i < c.length; ++i) {
                int x = i % (w << 2);
                String row = i / (w << 2) < r.size() ? (String) r.elementAt(i / (w << 2)) : "";
                c[i] = x < row.length() ? cell(palette, row.charAt(x)) : EMPTY;
            }
            int[] data = layerData[l] = new int[w * h * 3];
            for (int i = 0; i < data.length; ++i) {
                int cx = i / 3 % w;
                int cy = i / 3 / w;
                int[] ids = new int[16];
                boolean used = false;
                for (int s = 0; s < 16; ++s) {
                    TileCell t = c[((cy << 2) + (s >> 2)) * (w << 2) + (cx << 2) + (s & 3)];
                    ids[s] = i % 3 == 0 ? t.baseTile : i % 3 == 1 ? t.maskTile : t.topTile;
                    used |= ids[s] != 0;
                }
                if (used) {
                    data[i] = chunks.size();
                    chunks.addElement(ids);
                }
            }
        }
        blockIds = new int[chunks.size() << 4];
        for (int i = 0; i < chunks.size(); ++i) {
            System.arraycopy((int[]) chunks.elementAt(i), 0, blockIds, i << 4, 16);
        }
        chunkCols = mapWidths[COLLISION_LAYER];
        chunkRows = mapHeights[COLLISION_LAYER];
        chunkIds = new int[chunkCols * chunkRows];
        for (int i = 0; i < chunkIds.length; ++i) chunkIds[i] = layerData[COLLISION_LAYER][i * 3 + 1];
    }

    /** '.' and characters without a tile line are empty. */
    private static TileCell cell(Hashtable palette, char c) {
        TileCell t = (TileCell) palette.get(new Character(c));
        return t == null ? EMPTY : t;
    }

    /** A 32 px cell: mask 0 is empty, 1 opaque, else the tile holding the alpha; top 0 is none. */
    static class TileCell {
        int baseTile;
        int maskTile;
        int topTile;

        TileCell(int baseTile, int maskTile, int topTile) {
            this.baseTile = baseTile;
            this.maskTile = maskTile;
            this.topTile = topTile;
        }
    }

    /**
     * frames holds frameCount runs of tilesPerFrame ids, row-major and widthTiles wide, each
     * (mask tile << 16 | base tile). Named ones become sprites in spriteBank.
     */
    static class TileAnimation {
        char[] nameChars;
        int widthTiles;
        int heightTiles;
        int tilesPerFrame;
        int frameCount;
        int[] frames;
        double fps;
        short currentFrame = -1;
    }
}
