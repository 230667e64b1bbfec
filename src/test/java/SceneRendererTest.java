/*
 * Checks SceneRenderer's two tile layers on a 320 x 224 buffer: the back layer copying 32 x 32
 * slots at a scroll offset, and the masked layer blending base and top slots, drawn directly or
 * through beginMask and endMask.
 */
import static org.junit.Assert.*;

import lorvalio.graphics.PixelBuffer;
import org.junit.Test;

public class SceneRendererTest {
	PixelBuffer screen = new PixelBuffer(320, 224);
	SceneRenderer renderer = new SceneRenderer(screen);

	int at(int x, int y) {
		return screen.pixels[y * 320 + x] & 0xffffff;
	}

	@Test
	public void backLayerDrawsEachCellsSlotAtTheScrollOffset() {
		// two slots whose pixels count 1.. from the top left, the second offset by 5000
		renderer.tileSet = new int[2048];
		for (int p = 0; p < 1024; p++) {
			renderer.tileSet[p] = p + 1;
			renderer.tileSet[1024 + p] = p + 5001;
		}
		renderer.cellSlots = new int[88];
		for (int cell = 0; cell < 88; cell++) {
			// Even cells point at slot 0 and odd cells at slot 1024.
			renderer.cellSlots[cell] = (cell & 1) << 10;
		}
		renderer.scrollX = 5;
		renderer.scrollY = 3;
		renderer.drawTile();
		assertEquals((3 << 5 | 5) + 1, at(0, 0));
		// x 27 plus scroll 5 reaches 32, the first column of cell 1, so row 3 of odd slot 1024
		// shows.
		assertEquals((3 << 5) + 5001, at(27, 0));
		// column 10, row 7 is cell 87: slot 1024, pixel (4, 2)
		assertEquals((2 << 5 | 4) + 5001, at(319, 223));
	}

	@Test
	public void maskedLayerHonoursMaskAndTopInOneOrTwoPasses() {
		// slot 1024 red base, 2048 mask of 128, 3072 top with only its first pixel green
		renderer.tileSet = new int[4096];
		for (int p = 0; p < 1024; p++) {
			renderer.tileSet[1024 + p] = 0xff0000;
			renderer.tileSet[2048 + p] = 128;
		}
		renderer.tileSet[3072] = 0x00ff00;
		renderer.cellSlots = new int[264];
		int[] cells = { 1024, 0, 0, 1024, 1, 0, 1024, 2048, 3072 };
		System.arraycopy(cells, 0, renderer.cellSlots, 0, cells.length);
		screen.fill(0x0000ff);
		renderer.drawTileDirect();
		assertEquals(0x0000ff, at(5, 5));
		assertEquals(0xff0000, at(37, 5));
		// Mask 128 mixes 128 parts red with 127 parts blue: 0xff * 128 / 255 = 0x80 and 0xff * 127
		// / 255 = 0x7f.
		assertEquals(0x80007f, at(69, 5));
		assertEquals(0x00ff00, at(64, 0));
		assertEquals(0x0000ff, at(100, 5));
		int[] direct = screen.pixels.clone();
		screen.fill(0x0000ff);
		renderer.beginMask();
		renderer.endMask();
		// The two-pass route must leave the same pixels as the direct one.
		assertArrayEquals(direct, screen.pixels);
	}
}
