import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lorvalio.graphics.texttyper.BitmapFont;
import lorvalio.graphics.textwriter.AntialiasedFont;
import org.junit.Test;

public class TextFontsTest {
	final Canvas canvas = new Canvas();

	/** A one-row glyph strip: each value is one column's grey level, 0 being the gap color. */
	static BufferedImage strip(int... grey) {
		BufferedImage image = new BufferedImage(grey.length, 1, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < grey.length; x++) {
			image.setRGB(x, 0, grey[x] * 0x010101);
		}
		return image;
	}

	@Test
	public void lastGlyphIsFoundAtTheRightEdge() {
		// "A" is 3 columns wide and "B" 2, each advancing one more; "B" ends one or no gap column
		// before the strip's edge.
		assertEquals(7, new BitmapFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9, 0)).getTextWidth("AB"));
		assertEquals(7, new BitmapFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9)).getTextWidth("AB"));
		assertEquals(7, new AntialiasedFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9, 0)).getTextWidth("AB"));
		assertEquals(7, new AntialiasedFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9)).getTextWidth("AB"));
	}

	@Test
	public void wrapKeepsEveryCharacterThatFits() {
		BitmapFont font = new BitmapFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9, 0, 0));
		assertEquals(1, font.findWordWrapIndex("AB", 6));
		assertEquals(1, font.findCharIndex("AB", 6));
		AntialiasedFont tinted = new AntialiasedFont(canvas, strip(0, 0, 9, 9, 9, 0, 0, 9, 9, 0, 0));
		assertEquals(1, tinted.findWordWrapIndex("AB", 6));
		assertEquals(1, tinted.findCharIndex("AB", 6));
	}

	@Test
	public void antialiasedEdgesBlendByTheirAlpha() {
		BufferedImage target = new BufferedImage(8, 1, BufferedImage.TYPE_INT_RGB);
		new AntialiasedFont(canvas, strip(0, 0, 255, 128, 0, 0)).drawText(target, 0, 0, "A", canvas);
		// text color 0x404040 over black: full ink 63, half ink 32, the gap column stays black
		assertEquals(0x3f3f3f, target.getRGB(0, 0) & 0xffffff);
		assertEquals(0x202020, target.getRGB(1, 0) & 0xffffff);
		assertEquals(0, target.getRGB(2, 0) & 0xffffff);
	}

	@Test
	public void interruptedLoadKeepsTheInterruptWithoutAWindow() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip(0, 0, 9, 0, 0), "png", png);
		Image image = Toolkit.getDefaultToolkit().createImage(png.toByteArray());
		Thread.currentThread().interrupt();
		new BitmapFont(canvas, image);
		assertTrue(Thread.interrupted());
		Thread.currentThread().interrupt();
		new AntialiasedFont(canvas, image);
		assertTrue(Thread.interrupted());
	}
}
