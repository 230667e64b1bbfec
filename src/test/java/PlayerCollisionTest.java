/*
 * Builds a two-chunk map by hand on a prepared engine and checks how Player reads collision values
 * from it, when leaving the map kills, what the collision probe sees in the second chunk, and that
 * a fast landing on an object takes health once.
 */
import static org.junit.Assert.*;

import lorvalio.math.DampedSpring;
import org.junit.Before;
import org.junit.Test;

public class PlayerCollisionTest {
	GameLevel game;
	Player player;

	/** A 256 x 128 map: chunk 1 holds block 1 at slot 6, whose cell slot 4 is cell 1. */
	@Before
	public void setUp() throws Exception {
		GameEngine engine = (GameEngine) new AppletHost("codebase").applet;
		engine.prepare();
		engine.energy = new DampedSpring();
		game = engine.game;
		TileMap map = game.mapLoader;
		map.chunkCols = 2;
		map.chunkRows = 1;
		map.chunkIds = new int[] { 0, 1 };
		map.blockIds = new int[32];
		map.blockIds[16 + 6] = 1;
		map.chunkIndex = new int[32];
		map.chunkIndex[16 + 4] = 1;
		map.chunkPixels = new int[128];
		// The first test expects 255 from the -1 pixel and 128 from the 0x80808080 pixel next to
		// it.
		map.chunkPixels[64] = -1;
		map.chunkPixels[65] = 0x80808080;
		player = game.players[0] = new Player(game);
		game.players[1] = new Player(game);
		player.color = 1;
		player.refreshSprite();
	}

	@Test
	public void tileAtReadsTheMapTreeAndOutsideIsSolid() {
		// tileAt reads 8 px left of the x it is given
		assertEquals(255, player.tileAt(192 + 8, 40));
		assertEquals(128, player.tileAt(193 + 8, 40));
		assertEquals(0, player.tileAt(194 + 8, 40));
		assertEquals(0, player.tileAt(8, 40));
		// x = 7 lands left of the map and, like x past the 256 px width or y at the 128 px height,
		// reads 1.
		assertEquals(1, player.tileAt(7, 40));
		assertEquals(1, player.tileAt(256 + 8, 40));
		assertEquals(1, player.tileAt(8, 128));
	}

	@Test
	public void onlyLeavingTheMapAtTheBottomKills() {
		player.prevX = player.posX = 220.0;
		player.prevY = 60.0;
		player.posY = 100.0;
		player.update();
		assertFalse(player.dead);
		// Falling from 120 to 140 crosses the 128 px bottom, so this update kills and leaves lives
		// at 2.
		player.prevY = 120.0;
		player.posY = 140.0;
		player.update();
		assertTrue(player.dead);
		assertEquals(2, player.lives);
	}

	@Test
	public void segmentProbeReadsTheRowsOfAChunkRightOfTheFirst() {
		// The probe box's corner at (192, 0), 32 wide and probeHeight tall, covers the cell at (192, 40).
		assertTrue(player.collisionMap.probeAt(192 + 16, player.collisionMap.probeOffsetY));
	}

	@Test
	public void landingFastOnAnObjectCostsEnergyOnce() {
		player.prevX = player.posX = 60.0;
		player.prevY = player.posY = 60.0;
		player.velY = 11.0;
		// At velY 11 the hit is expected to return 2 and cut health to 80; the following update
		// must not cut it again.
		assertEquals(2, player.resolveSideHit(28, 60, 64, 32));
		assertEquals(80.0, player.health, 0.0);
		player.update();
		assertEquals(80.0, player.health, 0.0);
	}
}
