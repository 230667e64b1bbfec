/*
 * Keeps a swarm of up to 64 minis hovering around centerX and centerY. Each live slot has one
 * damped spring per axis whose target jitters around that center, a depth that cycles with the
 * slot's phase, and a sprite frame in slotState. A glowing player can push minis aside or catch
 * them; a catch empties the slot and sets its hit flag, and saveState and loadState exchange those
 * flags as a 64-bit mask. load must run first to create the springs, and draw shows the positions
 * that update stores in lastPos.
 */
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;
import lorvalio.math.DampedSpring;
import lorvalio.math.Projection;

class Trigger_MinisStill extends Trigger {
	SpriteBank sprites;
	int minisSpriteId, shadowSpriteId;

	double lastX, lastY;
	/**
	 * Springs are paired per slot: bodies[2i] drives x and bodies[2i+1] drives y. jitter and
	 * lastPos use the same pairing.
	 */
	DampedSpring[] bodies = new DampedSpring[128];
	double[] jitter = new double[128];
	double[] lastPos = new double[128];
	double[] phase = new double[64];
	double[] depth = new double[64];
	/**
	 * -1 marks an empty or caught slot; 0..5 is the sprite frame of a live mini.
	 */
	byte[] slotState = new byte[64];
	double centerX, centerY;
	/**
	 * focusIndex is the one slot allowed near the front, or -1 when there is none. flashTimer
	 * counts down the 10 ticks after a catch.
	 */
	int focusIndex = -1, flashTimer = 0, jitterIndex = 0;
	boolean[] hitFlags = new boolean[64];

	public boolean hasFreeSlot() {
		int i = 0;
		do {
			if (slotState[i] == -1)
				return true;
		} while (++i < 64);
		return false;
	}

	private void applyBounce(double cx, double cy, double px, double py, double factor, double dist, int target) {
		double weight = 4;
		// dist is at least 10 here, so the divisor is at least 1 and scale is at most 4 * factor.
		// At dist 50 and factor 0.5, scale is 2 / 41, about 0.05.
		double scale = factor * weight / (dist - 9);

		// The push blends from the spring's current velocity toward the offset. The springs are
		// then snapped to center plus push and keep the push as their velocity.
		px = (px - bodies[target].velocity) * scale + bodies[target].velocity;
		py = (py - bodies[target + 1].velocity) * scale + bodies[target + 1].velocity;

		bodies[target].setTarget(cx + px);
		bodies[target].snapToTarget();
		bodies[target].velocity = px;

		bodies[target + 1].setTarget(cy + py);
		bodies[target + 1].snapToTarget();
		bodies[target + 1].velocity = py;

		// target is a spring index, so target >> 1 is the slot. Its depth eases a sixteenth of the
		// way toward 12288.
		depth[target >> 1] += (65536 * 0.1875 - depth[target >> 1]) / 16.0;
	}

	private boolean tryBounce(Player player, double cx, double cy, int target) {
		if (player.glowing) {
			// The reference point is 16 above the player and 16 to the side the player faces.
			double px = player.posX - cx;
			double py = player.posY - 16 - cy;
			if (player.flipped)
				px -= 16;
			else
				px += 16;
			double distSq = px * px + py * py;
			// Within 10 pixels the mini is caught. The flash, and with it the catch sound, starts
			// only if no flash is running.
			if (distSq < 10 * 10) {
				slotState[target] = -1;
				hitFlags[target] = true;
				player.trackDistance(4, cx, cy);
				if (flashTimer == 0) {
					flashTimer = 10;
				}
			} else if (distSq < 150 * 150) {
				// angle runs 0..360. An offset of (-50, 0) gives atan2(-50, 0) = -90 degrees, so
				// angle 90.
				double angle = 180 + Math.atan2(px, -py) * 180 / Math.PI;
				if (player.flipped) {
					// When flipped, only angles strictly between 225 and 315 push. factor is 0 at
					// 270 and nears glowIntensity at either limit. The other facing does the same
					// between 45 and 135 around 90.
					if (angle > 180 + 45 && angle < 360 - 45) {
						double divFactor = 45;
						double dist = Math.sqrt(distSq);
						double factor = Math.abs(angle - 270) / divFactor * player.glowIntensity;
						if (dist < 10)
							dist = 10;
						applyBounce(cx, cy, px, py, factor, dist, target << 1);
						return true;
					}
				} else if (angle > 90 - 45 && angle < 90 + 45) {
					double divFactor = 45;
					double dist = Math.sqrt(distSq);
					double factor = Math.abs(angle - 90) / divFactor * player.glowIntensity;
					if (dist < 10)
						dist = 10;
					applyBounce(cx, cy, px, py, factor, dist, target << 1);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int[] saveState() {
		// Two words hold one bit per slot; for example, slot 37 goes to word 1, bit 5.
		int[] states = new int[2];
		int i = 0;
		do {
			if (hitFlags[i])
				states[i >> 5] |= 1 << (i & 31);
		} while (++i < 64);
		return states;
	}

	@Override
	public void draw() {
		Projection projection = new Projection(65536 * 2.0, 65536 * 1.75);

		GameLevel level = engine.level;
		int count = 0;
		int i = 0;
		do {
			if (slotState[i] < 0)
				continue;
			count++;

			double cx = lastPos[i << 1];
			double cy = lastPos[(i << 1) + 1];

			Sprite image = sprites.getImage(minisSpriteId, slotState[i]);
			double width = image.width / 1.5;
			double height = image.height / 1.5;

			cx -= level.screenX[level.playerLayer] + 160;
			cy -= level.screenY[level.playerLayer] + 112;

			// Depth sets both the projected position and the projected size. The sort key is 16384
			// plus depth / 8.
			cx = projection.projectCoordinate(cx, depth[i]) + 160;
			cy = projection.projectCoordinate(cy, depth[i]) + 112;

			double newWidth = projection.projectCoordinate(width, depth[i] * 8);
			double newHeight = projection.projectCoordinate(height, depth[i] * 8);
			cx -= newWidth / 2.0;
			cy -= newHeight / 2.0;

			level.spriteRenderer.addRectCommand(image, 1, (int) cx, (int) cy, (int) (65536 / 4.0 + depth[i] / 8.0), (int) newWidth, (int) newHeight, 0);
		} while (++i < 64);

		double px = centerX - engine.level.players[0].posX;
		double py = centerY - engine.level.players[0].posY;
		double dist = Math.sqrt(px * px + py * py);
		if (dist > 400)
			dist = 400;

		// Integer division gives 32767 for 32 live minis, and at distance 100 the level is three
		// quarters of that.
		double gain = 65535 * count / 64;

		// volume falls off linearly with the first player's distance
		engine.level.engine.soundManager.setLevel(this, (int) ((0 - gain) * dist / 400 + gain));
	}

	public Trigger_MinisStill() {
	}

	@Override
	public boolean load() {
		sprites = engine.level.resources.getSprite("sprites/minis.sprite");
		minisSpriteId = sprites.findIndex("minis");
		shadowSpriteId = sprites.findIndex("minis_shadow");

		int i = 0;
		do {
			// Springs start up to 32 pixels right of and below the trigger. Stiffness rises by 1.5
			// per slot, from 96 to 190.5, so slots respond at different rates.
			bodies[i << 1] = new DampedSpring(posX + Math.random() * 32);
			bodies[i << 1].setStiffness(96 + i * 1.5);
			bodies[i << 1].setDamping(5);
			bodies[(i << 1) + 1] = new DampedSpring(posY + Math.random() * 32);
			bodies[(i << 1) + 1].setStiffness(96 + i * 1.5);
			bodies[(i << 1) + 1].setDamping(5);

			// Every slot starts live with a frame in 0..5.
			slotState[i] = (byte) (Math.random() * 5.9);
			phase[i] = Math.random() * Math.PI * 2;
		} while (++i < 64);

		return true;
	}

	@Override
	public boolean update() {
		int i = 0;
		do {
			// Eight fresh offsets in -48..48 are written per tick, so all 128 are renewed every 16
			// ticks, and the index lands back on exactly 0.
			jitter[jitterIndex++] = (Math.random() - 0.5) * 96;
		} while (++i < 8);
		jitterIndex %= 128;

		Player[] players = engine.level.players;

		int target = 0;
		do {
			if (slotState[target] < 0)
				continue;
			// Positions are read before the springs step, so lastPos and the bounce tests use the
			// previous tick's position.
			double cx = bodies[(target << 1) + 0].getPosition();
			double cy = bodies[(target << 1) + 1].getPosition();

			// A player within radius 4 is nudged by a sixteenth of the mini's x velocity.
			if (players[0].isWithinRadius(cx, cy, 4)) {
				players[0].velX += bodies[target << 1].velocity / 16;
			}

			if (players[1].isWithinRadius(cx, cy, 4)) {
				players[1].velX += bodies[target << 1].velocity / 16;
			}

			bodies[(target << 1) + 0].setTarget(centerX + jitter[(target << 1) + 0]);
			bodies[(target << 1) + 1].setTarget(centerY + jitter[(target << 1) + 1]);
			bodies[(target << 1) + 0].step();
			bodies[(target << 1) + 1].step();

			phase[target] += Math.abs(bodies[target << 1].velocity + bodies[(target << 1) + 1].velocity) / 100.0;
			// The non-short-circuit | tests both players. A mini pushed by either player keeps the
			// depth that applyBounce gave it this tick.
			if (!(tryBounce(engine.level.players[0], cx, cy, target) | tryBounce(engine.level.players[1], cx, cy, target))) {
				double wave = (Math.sin(phase[target]) + 1);
				// depth ranges 0..20480.
				depth[target] = 65536 * 0.3125 / 2 * wave;

				// Only one mini may sit in front (depth below 8192) at a time. Another that gets
				// there while the focus is live has its phase moved by pi, which turns depth d
				// into 20480 - d. The focus is released once its depth passes 8192 again.
				if (focusIndex != target) {
					if (depth[target] < 65536 / 8) {
						if (focusIndex == -1 || slotState[focusIndex] < 0)
							focusIndex = target;
						else
							phase[target] += Math.PI;
					}
				} else {
					if (depth[target] > 65536 / 8) {
						focusIndex = -1;
					}
				}
			}

			lastPos[(target << 1) + 0] = cx;
			lastPos[(target << 1) + 1] = cy;
		} while (++target < 64);

		// flashTimer is 10 only on the update right after a catch started it.
		if (flashTimer == 10) {
			engine.level.engine.soundManager.playRaw(SoundManager.catchSound);
		}
		if (flashTimer != 0)
			flashTimer--;

		return true;
	}

	@Override
	public boolean intersects(Rectangle rect) {
		Rectangle bounds = new Rectangle(rect);
		bounds.grow(150, 150);
		// The sound is silenced once the trigger lies more than 150 pixels beyond the box.
		boolean collided = bounds.inside((int) posX, (int) posY);
		if (!collided)
			engine.level.engine.soundManager.setLevel(this, 0);
		return collided;
	}

	@Override
	public void loadState(int[] states) {
		int i = 0;
		do {
			boolean wasHit = (states[i >> 5] & (1 << (i & 31))) != 0;
			// Restoring only removes minis; it never brings back a slot. A removal is flagged as a
			// local hit is, so the next saveState still reports it.
			if (wasHit && slotState[i] != -1) {
				slotState[i] = -1;
				hitFlags[i] = true;
			}
		} while (++i < 64);
	}

	@Override
	public void release() {
		engine.level.engine.soundManager.setLevel(this, 0);
	}

	/**
	 * Snapping both springs and lastPos places the mini at once, with no travel. It also gets a
	 * new frame in 0..5.
	 */
	private void spawnAt(int slot, double x, double y) {
		bodies[slot * 2].setTarget(x);
		bodies[slot * 2].snapToTarget();
		bodies[slot * 2 + 1].setTarget(y);
		bodies[slot * 2 + 1].snapToTarget();
		lastPos[slot * 2] = bodies[slot * 2].getPosition();
		lastPos[slot * 2 + 1] = bodies[slot * 2 + 1].getPosition();
		slotState[slot] = (byte) (Math.random() * 5.9);
	}

	/**
	 * Only the hit flags are cleared; emptied slots stay empty.
	 */
	public void reset() {
		int i = 0;
		do {
			hitFlags[i] = false;
		} while (++i < 64);
	}

	/**
	 * Free slots are filled in index order, each within 5 pixels right of and below the point. A
	 * count of 0 or less never matches, so every free slot is filled.
	 */
	public void spawnMinisCount(double cx, double cy, int count) {
		int spawned = 0;
		int slot = 0;
		do {
			if (slotState[slot] == -1) {
				spawnAt(slot, cx + Math.random() * 5.0, cy + Math.random() * 5.0);
				if (++spawned == count)
					return;
			}
		} while (++slot < 64);
	}

	public void spawnMinis(double cx, double cy) {
		spawnMinisCount(cx, cy, 64);
	}
}
