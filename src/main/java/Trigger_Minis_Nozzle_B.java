/*
 * Drops a blob sprite from above the trigger in a repeating fall that can hit the first player.
 * update counts down a delay, then accelerates the blob down 500 pixels and restarts it with a new
 * frame and a delay set by its variant. saveState and loadState carry the fall as fixed-point
 * values and adopt only a newer stamp.
 */
import java.awt.Rectangle;

class Trigger_Minis_Nozzle_B extends Trigger {
	private Rectangle bounds;
	private static int spriteId = -1;
	private static SpriteBank sprites;
	/**
	 * This is shared by all instances. Each load adds 2 modulo 4, so variants alternate 3, 1, 3,
	 * and so on, giving restart delays of 135 or 45 ticks.
	 */
	private static int variantCycle = 1;
	private int variant = 0;
	double travelY, velocity;
	int delay = 0;
	boolean hidden = true;
	int kind = 0, stamp = 0;

	@Override
	public int[] saveState() {
		int[] states = new int[6];
		states[0] = stamp;
		states[1] = delay;
		// Values are fixed point with 15 fraction bits, so 100.5 is stored as 3293184. Values must
		// stay within about ±65536.
		states[2] = (int) (travelY * 32768);
		states[3] = (int) (velocity * 32768);
		states[4] = hidden ? 1 : 0;
		states[5] = kind;
		return states;
	}

	@Override
	public void draw() {
		if (!hidden)
			sprites.drawOriented(engine.level, 1, spriteId, kind, (int) posX, (int) travelY, 0x7800, 0);
	}

	@Override
	public boolean load() {
		sprites = engine.level.resources.getSprite("sprites/chokoblob.sprite");
		spriteId = sprites.findIndex("chokoblob");
		variantCycle += 2;
		variantCycle %= 4;
		variant = variantCycle;
		travelY = posY - 32;
		bounds = new Rectangle((int) posX, (int) posY, 0, 500);
		bounds.grow(160, 112);
		// align the bounds to a 128-pixel grid
		bounds.x &= ~0x7F;
		bounds.y &= ~0x7F;
		// Sizes round up to a multiple of 128, so 320 becomes 384 and 724 becomes 768.
		bounds.width += 127;
		bounds.height += 127;
		bounds.width &= ~0x7F;
		bounds.height &= ~0x7F;
		return true;
	}

	@Override
	public boolean intersects(Rectangle rect) {
		int cx = rect.x + (rect.width >> 1);
		int cy = rect.y + (rect.height >> 1);
		return bounds.inside(cx, cy);
	}

	@Override
	public boolean update() {
		stamp++;
		if (delay != 0)
			delay--;
		else {
			// A hidden blob is not drawn and does no harm; hidden is cleared on each restart and
			// set again once the blob hits the player.
			if (!hidden) {
				hitPlayer(engine.level.players[0]);
			}

			travelY += velocity;
			velocity += 0.125;
			// Falling 500 pixels from rest at 0.125 per tick squared takes about 90 ticks. Because
			// hidden starts true, the first fall is invisible and harmless.
			if (travelY > posY + 468) {
				delay = variant * 45;
				travelY = posY - 32;
				velocity = 0;
				hidden = false;
				kind = (int) (Math.random() * 5.0);
			}
		}
		return true;
	}

	@Override
	public void loadState(int[] states) {
		if (states[0] > stamp) {
			stamp = states[0];
			delay = states[1];
			travelY = states[2] / 32768.0;
			velocity = states[3] / 32768.0;
			hidden = (states[4] & 1) != 0;
			kind = states[5];
		}
	}

	private void hitPlayer(Player player) {
		// The test box is 12 by 12, centered on the blob.
		if (player.resolveSideHit((int) posX - 6, (int) travelY - 6, 12, 12) != 0) {
			player.dampening = 2.0;
			hidden = true;
		}
	}
}
