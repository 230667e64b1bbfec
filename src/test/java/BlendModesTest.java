/*
 * Checks each blend type in DrawCommandQueue.spriteTypes, the Sprite flip flags, stretched blits
 * and AlphaBlender.blendImage on buffers of a few pixels. Most cases go through draw, which fills
 * a one-row buffer with the destination pixels, blits the source row at (0, 0) and returns the
 * buffer's array.
 */
import static org.junit.Assert.*;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;
import org.junit.Test;

public class BlendModesTest {

	/** Blits the pixels as one row with blend type over a 1-row buffer holding dst. */
	static int[] draw(int type, int flip, int[] dst, int... src) {
		PixelBuffer buffer = new PixelBuffer(dst.length, 1);
		System.arraycopy(dst, 0, buffer.pixels, 0, dst.length);
		// flip goes straight in as the blit flags, so 0 draws the row as given.
		new Sprite(src.length, 1, src).blit(buffer, DrawCommandQueue.spriteTypes[type], 0, 0, flip);
		return buffer.pixels;
	}

	@Test
	public void copyReplacesAndFlipReversesTheRow() {
		// Type 0 returns src as is, so even the alpha-0 white pixel replaces the destination.
		assertArrayEquals(new int[] { 1, 2, 0x00ffffff }, draw(0, 0, new int[] { 9, 9, 9 }, 1, 2, 0x00ffffff));
		assertArrayEquals(new int[] { 3, 2, 1 }, draw(0, Sprite.FLIP_X, new int[3], 1, 2, 3));
	}

	@Test
	public void verticalFlipsDrawEveryRow() {
		Sprite sprite = new Sprite(2, 2, new int[] { 1, 2, 3, 4 });
		PixelBuffer buffer = new PixelBuffer(2, 2);
		sprite.blit(buffer, DrawCommandQueue.spriteTypes[0], 0, 0, Sprite.FLIP_Y);
		assertArrayEquals(new int[] { 3, 4, 1, 2 }, buffer.pixels);
		sprite.blit(buffer, DrawCommandQueue.spriteTypes[0], 0, 0, Sprite.FLIP_X | Sprite.FLIP_Y);
		assertArrayEquals(new int[] { 4, 3, 2, 1 }, buffer.pixels);
	}

	@Test
	public void stretchedRowRepeatsAndFlipsTexels() {
		PixelBuffer buffer = new PixelBuffer(4, 1);
		Sprite sprite = new Sprite(2, 1, new int[] { 1, 2 });
		sprite.stretchBlit(buffer, DrawCommandQueue.spriteTypes[0], 0, 0, 4, 1, 0);
		assertArrayEquals(new int[] { 1, 1, 2, 2 }, buffer.pixels);
		sprite.stretchBlit(buffer, DrawCommandQueue.spriteTypes[0], 0, 0, 4, 1, Sprite.FLIP_X);
		assertArrayEquals(new int[] { 2, 2, 1, 1 }, buffer.pixels);
	}

	@Test
	public void sourceOverWeighsByAlpha() {
		int[] out = draw(1, 0, new int[] { 0x0000ff, 0x0000ff, 0x0000ff }, 0x00ff0000, 0xffff0000, 0x80ff0000);
		assertEquals(0x0000ff, out[0] & 0xffffff);
		assertEquals(0xff0000, out[1] & 0xffffff);
		// Alpha 0x80 = 128: red is 0 + 255 * 128 / 255 = 0x80, blue is 255 + (0 - 255) * 128 / 255
		// = 127 = 0x7f.
		assertEquals(0x80007f, out[2] & 0xffffff);
	}

	@Test
	public void lightAddsAndCaps() {
		int[] dst = { 0x405060, 0x405060 };
		// Type 2: red 0x40 + 0xf0 is capped at 0xff, green and blue gain 0x10, and the black pixel
		// adds nothing.
		assertArrayEquals(new int[] { 0xff6070, 0x405060 }, draw(2, 0, dst.clone(), 0x00f01010, 0));
		int[] out = draw(3, 0, dst.clone(), 0xff101010, 0x80ff0000);
		assertEquals(0x506070, out[0] & 0xffffff);
		// At alpha 0x80, type 3 adds 0xff * 128 / 255 = 0x80 to red, giving 0xc0.
		assertEquals(0xc05060, out[1] & 0xffffff);
	}

	@Test
	public void darkeningKeepsDestinationUnderWhiteAndIgnoresAlpha() {
		int[] dst = { 0x8040c0, 0x808080, 0x808080 };
		assertArrayEquals(new int[] { 0x8040c0, 0x404040, 0 }, draw(5, 0, dst.clone(), 0x00ffffff, 0xff808080, 0));
		// Type 5 gives 0x80 * 0x80 / 255 = 64 = 0x40 per channel; type 6 gives 0x80 + 0x80 - 255 =
		// 1.
		assertArrayEquals(new int[] { 0x8040c0, 0x010101, 0 }, draw(6, 0, dst.clone(), 0x00ffffff, 0xff808080, 0));
	}

	@Test
	public void displacedCopyTakesTheSampleAtIndexZero() {
		PixelBuffer sample = new PixelBuffer(2, 1);
		sample.pixels[0] = 0x123456;
		Sprite out = new Sprite(1, 1, new int[1]);
		// offset 0, 0 and factor 255: the sample pixel under the sprite replaces its colour
		AlphaBlender.blendImage(new Sprite(1, 1, new int[] { 0xff }), new Sprite(1, 1, new int[] { 0xff000000 }), out, sample, 0, 0);
		assertEquals(0xff123456, out.pixels[0]);
	}

	@Test
	public void trailFrameDarkensByAlphaOnly() {
		int[] out = draw(8, 0, new int[] { 0xffffff, 0xffffff, 0xffffff }, 0xffffffff, 0x00000000, 0x80ffffff);
		// keep is 0, 255 and 255 - 128 = 127, so 0xff * 127 / 255 = 0x7f; the destination's zero
		// alpha byte is kept, so whole ints compare.
		assertArrayEquals(new int[] { 0, 0xffffff, 0x7f7f7f }, out);
	}
}
