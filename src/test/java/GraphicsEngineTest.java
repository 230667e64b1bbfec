import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.util.Arrays;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;
import org.junit.Test;

public class GraphicsEngineTest {

	/** A 30x24 buffer with an opaque 10x10 square rotated by degrees around (x, y). */
	static PixelBuffer rotated(int x, int y, double degrees) {
		int[] pixels = new int[100];
		Arrays.fill(pixels, 0xff00ff00);
		PixelBuffer buffer = new PixelBuffer(30, 24);
		new Sprite(10, 10, pixels).rotateBlit(buffer, DrawCommandQueue.spriteTypes[0], x, y, 10, 10, Math.toRadians(degrees));
		return buffer;
	}

	@Test
	public void rotatedSpriteFillsToItsBottomCornerAndIsCutAtTheEdges() {
		// at 45 degrees the side corners share a row; the half below them is drawn too
		assertNotEquals(0, rotated(15, 12, 45).pixels[17 * 30 + 15]);
		// centred two columns past the right edge, its left part is on screen
		assertNotEquals(0, rotated(32, 12, 30).pixels[12 * 30 + 28]);
		// a part past the right edge is dropped, not wrapped onto the next row
		assertEquals(0, rotated(27, 12, 30).pixels[12 * 30]);
		// near the top left corner the part outside is dropped without an exception
		assertNotEquals(0, rotated(3, 3, 30).pixels[3 * 30 + 3]);
	}

	@Test
	public void insetBufferSendsItsBoundsFromTheOffset() throws InterruptedException {
		// offset 12 is column 2 of row 1, so the image is the 8x7 part below and right of it
		PixelBuffer buffer = new PixelBuffer(10, 8, 2, 1, 12);
		buffer.pixels[12] = 0x123456;
		PixelGrabber grabber = new PixelGrabber(buffer.getImage(), 0, 0, -1, -1, true);
		assertTrue(grabber.grabPixels());
		assertEquals(8, grabber.getWidth());
		assertEquals(7, grabber.getHeight());
		assertEquals(0xff123456, ((int[]) grabber.getPixels())[0]);
	}

	@Test
	public void interruptedGrabLeavesTheThreadInterrupted() {
		Thread.currentThread().interrupt();
		new Sprite(Toolkit.getDefaultToolkit().createImage("codebase/gfx/smokeparticle.gif"), 32, 32, null);
		assertTrue(Thread.interrupted());
	}
}
