/*
 * Loads small text level maps and checks what TileMap builds from them: layer sizes in chunks,
 * scale overrides, trigger entries, collision values read back through Player.tileAt, empty cells
 * where a TileCache region overhangs the map, and sprites made from named animations. It also
 * checks that load leaves the played map untouched until loadLevel replaces it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileMapTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Layer 2 is a 5 x 4 wall box; each tile line gives a colour, and g carries an alpha byte of
     * 80.
     */
    static final String LEVEL = "# test\n"
        + "tile W 404040\n"
        + "tile g 80ff0000\n"
        + "layer 0\n"
        + "WW\n"
        + "layer 2\n"
        + "WWWWW\n"
        + "W...W\n"
        + "W...W\n"
        + "WWWWW\n"
        + "\n"
        + "anim S\u00f8jle_A 2 1 5 Wg gW\n"
        + "anim - 1 1 2 W\n"
        + "trigger 12 3 4\n"
        + "scale 1 0.5\n";

    URL write(String name, String text) throws Exception {
        File f = dir.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f.toURI().toURL();
    }

    /** The collision value Player.tileAt reads at map pixel (x, y) of the game's own map. */
    int alphaAt(int x, int y) {
        // tileAt reads 8 px left of the x it gets, so 8 is added back.
        return player.tileAt(x + 8, y);
    }

    GameLevel game;
    Player player;

    @Before
    public void setUp() throws Exception {
        GameEngine engine = (GameEngine) new AppletHost("codebase").applet;
        engine.prepare();
        game = engine.game;
        player = new Player(game);
    }

    @Test
    public void loadsLayersCollisionTriggersAndSprites() throws Exception {
        TileMap map = game.mapLoader;
        URL url = write("level1.map", LEVEL);
        map.load(url);
        map.loadLevel(url);

        // Five 32 px columns need two 128 px chunks across and four rows fit in one down; layer
        // 0's two columns fit in one.
        assertEquals(2, map.mapWidths[2]);
        assertEquals(1, map.mapHeights[2]);
        assertEquals(1, map.mapWidths[0]);
        assertEquals(0.5, map.scaleOverrides[1], 0.0);
        assertArrayEquals(new short[] { 12, 3, 4 }, map.triggerEntries);

        // the walls of layer 2 are solid, its '.' and the padding past the rows are not
        assertEquals(255, alphaAt(0, 0));
        // (133, 127) is in column 4, row 3, the box's bottom-right wall.
        assertEquals(255, alphaAt(4 * 32 + 5, 3 * 32 + 31));
        assertEquals(0, alphaAt(40, 40));
        // x 161 is column 5, past the five tiles of each row.
        assertEquals(0, alphaAt(5 * 32 + 1, 10));
        // Player.getTileData reads the same mask chunks through layerData
        assertEquals(map.chunkIds[1], map.layerData[2][1 * map.layerStride[2] + 1]);

        // a region hanging over the map's edge loads empty cells there
        TileCache cache = new TileCache(map, 320, 224);
        cache.loadRegionWithFlags(2, 1, 0, 0);
        assertEquals(1, cache.slotTiles[1][1]);
        assertEquals(0, cache.slotTiles[1][3 * 5 + 1]);
        // (7 * 11 + 10) * 3 + 1 picks the last of 11 x 8 cells, three entries each, far past the
        // map.
        assertEquals(0, cache.slotTiles[1][(7 * 11 + 10) * 3 + 1]);

        // named animations become sprites; the mask tile gives the alpha
        SpriteBank bank = map.spriteBank;
        assertEquals(1, bank.spriteCount);
        int i = bank.findIndex("S\u00f8jle_A");
        assertEquals(0, i);
        lorvalio.graphics.Sprite frame = bank.getImage(i, 0);
        // Søjle_A is 2 x 1 tiles, so its frames are 64 px wide; the unnamed anim becomes no
        // sprite.
        assertEquals(64, frame.width);
        assertEquals(0xFF404040, frame.pixels[0]);
        // g keeps its 0x80 alpha while W is opaque.
        assertEquals(0x80FF0000, frame.pixels[32]);
        assertEquals(0x80FF0000, bank.getImage(i, 1).pixels[0]);
    }

    @Test
    public void aBlankAnimationFrameKeepsEverySprite() throws Exception {
        TileMap map = game.mapLoader;
        map.loadLevel(write("level1.map", "tile W 404040\nlayer 2\nW\n\n"
            + "anim Blank 1 1 1 .\nanim Box_A 1 1 1 W\n"));
        SpriteBank bank = map.spriteBank;
        assertEquals(0, bank.findIndex("Blank"));
        // A frame of only '.' still gives a 32 px sprite and keeps Box_A at index 1.
        assertEquals(32, bank.getImage(0, 0).width);
        assertEquals(1, bank.findIndex("Box_A"));
        assertEquals(-1, bank.findIndex("Lift_A"));
    }

    @Test
    public void loadLeavesThePlayedLevelUntilLoadLevel() throws Exception {
        TileMap map = game.mapLoader;
        URL one = write("level1.map", LEVEL);
        URL two = write("level2.map", "tile F 00ff00\nlayer 2\nFFFFFFFFFFFF\n");
        map.loadLevel(one);
        int[] chunks = map.chunkIds;
        map.load(two);
        // load must not replace the chunks or widths of the level in play.
        assertSame(chunks, map.chunkIds);
        assertEquals(2, map.mapWidths[2]);
        map.loadLevel(two);
        assertEquals(3, map.mapWidths[2]);
        assertEquals(0, map.spriteBank.spriteCount);
        assertEquals(255, alphaAt(300, 20));
        // Level two has one row of 12 tiles, three chunks wide: (300, 20) is wall, while y 40
        // falls below that row and reads 0.
        assertEquals(0, alphaAt(300, 40));
    }
}
