/*
 * Renders a rising smoke plume into a shared 64x64 pixel buffer. update queues the plume sprite
 * and counts dirtyFrames. renderSmoke does work only when that count is nonzero: it scrolls the
 * buffer's rows down and brightens them, then draws 16 particles into the target it is given.
 */
import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

class Trigger_Smoke extends Trigger {

	public Trigger_Smoke() {
	}

	public boolean update() {
		engine.level.spriteRenderer.addSpriteCommand(smokeSprite, 6,
				(int) (posX - engine.level.screenX[engine.level.playerLayer]),
				(int) (posY - engine.level.screenY[engine.level.playerLayer])
						- 52, 40960, 0);
		dirtyFrames++;
		return true;
	}

	final static PixelBuffer buffer = new PixelBuffer(64, 64);
	final static Sprite smokeSprite = new Sprite(64, 64, buffer.pixels);

	static int dirtyFrames = 0;

	final static int size = 64;

	/**
	 * Four values per particle: x, y, x speed, y speed.
	 */
	static double[] particles;

	static {
		for (int i = 0; i < 64 * 64; i++)
			buffer.pixels[i] = 0xFFFFFF;
		particles = new double[4 * size];
	}

	public static void renderSmoke(Sprite target) {
		if (dirtyFrames == 0)
			return;
		dirtyFrames = 0;
		// Runs from row 62 up to 0 and copies each row one lower, so no row is overwritten before
		// it is read. Rows 57 to 62 brighten by (y-56)*8, e.g. row 60 by 32; the others brighten
		// by 1, and each channel clamps at 255.
		for (int y = 63; y-- > 0;) {
			int brighten = 1;
			if (y > 64 - 8)
				brighten = (y - 64 + 8) * 8;
			for (int x = 0; x < 64; x++) {
				int r = (buffer.pixels[(y << 6) + x] >> 16) & 0xFF;
				int g = (buffer.pixels[(y << 6) + x] >> 8) & 0xFF;
				int b = (buffer.pixels[(y << 6) + x]) & 0xFF;
				r += brighten;
				g += brighten;
				b += brighten;
				if (r > 255)
					r = 255;
				if (g > 255)
					g = 255;
				if (b > 255)
					b = 255;
				buffer.pixels[(y + 1 << 6) + x] = (r << 16) | (g << 8) | b;
			}
		}
		for (int x = 0; x < 64; x++)
			buffer.pixels[x] = 0xFFFFFF;
		// Only the first 64 values (16 particles of 4 values each) are simulated
		for (int i = 0; i * 4 < size; i++) {
			// Adds 0.325 to the y speed and then damps it by 0.875; the x speed is damped by 0.95.
			particles[i * 4 + 3] += 0.325;
			particles[i * 4 + 3] *= 0.875;
			particles[i * 4 + 2] *= 0.95;
			particles[i * 4] += particles[i * 4 + 2];
			particles[i * 4 + 1] += particles[i * 4 + 3];
			int offsetX = (int) (particles[i * 4] - 32);
			int offsetY = (int) (particles[i * 4 + 1] - 64);
			int dist = (int) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
			// From the all-zero start, the first step puts a particle at (0, 0.28), 70 away from
			// (32, 64), so it respawns.
			if (dist < 64 && particles[i * 4 + 1] <= 64) {
				// Size grows with distance from (32, 64), e.g. dist 40 gives 9.
				int particleSize = (dist >> 3) + 4;
				int x = (int) particles[i * 4] - (particleSize >> 1);
				int y = (int) particles[i * 4 + 1] - particleSize;
				target.stretchBlit(buffer, DrawCommandQueue.spriteTypes[5], x, y, particleSize,
						particleSize, 0);
			} else {
				particles[i * 4] = 32;
				particles[i * 4 + 1] = 48;
				// The x speed falls in [-1.5, 1.5) and the y speed in (-10, -5].
				particles[i * 4 + 2] = (Math.random() * 4.0 - 2.0)
						* 0.75;
				particles[i * 4 + 3] = -(Math.random() * 2.0 + 2.0)
						* 2.5;
			}
		}
	}
}
