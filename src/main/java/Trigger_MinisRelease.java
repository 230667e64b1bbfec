/*
 * Plays a one-shot fountain of minis once the matching trigger tile fires. onTrigger arms it.
 * update then shakes the screen for 200 ticks, spawns a particle every sixth tick for 1000 ticks
 * while fading the noise in and out, and flies each particle up and back down toward spawnX until
 * it drops away. draw projects the live particles into depth, and intersects decides whether they
 * are shown and stops the sound while inactive.
 */
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;
import lorvalio.math.Projection;
import lorvalio.sound.streams.GainNoiseStream;

class Trigger_MinisRelease extends Trigger implements LevelConstants {
	SpriteBank sprites;
	int minisSpriteId, shadowSpriteId;
	boolean active = false;
	int triggerId;
	boolean inRange = false;
	double spawnX = 0;
	Projection projection;
	boolean soundStarted = false;
	GainNoiseStream sound = SoundManager.newBuffer();

	final int capacity = 64;

	/**
	 * These are parallel slot arrays. kinds holds the sprite frame, or -1 for a free slot.
	 * particles holds four values per slot (x, y, x speed, y speed), and angles holds two (wobble
	 * phase, phase rate).
	 */
	int[] kinds = new int[capacity];
	int[] phases = new int[capacity];
	double[] particles = new double[capacity * 4];
	double[] angles = new double[capacity * 2];
	int tick = 0;
	/**
	 * Ticks of screen shake that are counted down after activation before any particle appears.
	 */
	int cooldown = 200;
	int age = 0;

	int liveCount = 0;

	@Override
	public void draw() {
		if (!active) {
			return;
		}

		if (!inRange) {
			return;
		}

		GameLevel level = engine.level;

		level.mapLoader.spriteBank.drawOriented(engine.level, 1, shadowSpriteId, 0, (int) posX + 8, (int) posY - 16, 39320, 0);

		if (cooldown == 0) {
			for (int i = 0; i < capacity; i++) {
				if (kinds[i] == -1)
					continue;
				// Depth comes from the wobble phase. z in 0..1 maps to 0..20480 for slots whose
				// index has bit 3 set (8 to 15, 24 to 31 and so on), and to 8192..20480 for the
				// rest.
				double z = (Math.sin(angles[i << 1]) + 1) / 2;
				double zfar;
				if ((i & 8) == 8)
					zfar = z * 20480.0;
				else
					zfar = z * 12288.0 + 8192.0;
				double x, y;
				z = zfar;

				x = particles[(i << 2) + 0] + Math.sin((angles[i << 1] + 0) / 16) * 3;
				y = particles[(i << 2) + 1];

				Sprite image = sprites.getImage(minisSpriteId, kinds[i]);
				double width = image.width / 1.5;
				double height = image.height / 1.5;

				// Positions are made relative to the camera center, 160 by 112 from its corner.
				// They are then projected, shifted back and centered on the scaled sprite size.
				x -= level.screenX[level.playerLayer] + 160;
				y -= level.screenY[level.playerLayer] + 112;

				x = projection.projectCoordinate(x, z) + 160;
				y = projection.projectCoordinate(y, z) + 112;

				double newWidth = projection.projectCoordinate(width, z * 8);
				double newHeight = projection.projectCoordinate(height, z * 8);
				x -= newWidth / 2.0;
				y -= newHeight / 2.0;

				double dist = zfar;
				// A falling particle more than 50 below the trigger gets depth 131072, so its sort
				// key becomes 32768 instead of at most 18944.
				if (phases[i] == 1 && particles[(i << 2) + 1] > posY + 50)
					dist = 65536 * 2;

				level.spriteRenderer.addRectCommand(image, 1, (int) x, (int) y, (int) (65536 / 4.0 + dist / 8.0), (int) newWidth, (int) newHeight, 0);
			}
		}
	}

	@Override
	public boolean load() {
		// spawnX is the x of the nearest tile of type 51, and falling particles drift toward it.
		// triggerId is the tile type 8 pixels left of the trigger, which onTrigger compares
		// against.
		spawnX = engine.findNearestTo(51, posX, posY, TriggerManager.SEARCH_DIAGONAL, 1000)[0];
		triggerId = engine.getTileType(posX - 8, posY);
		sprites = engine.level.resources.getSprite("sprites/minis.sprite");
		minisSpriteId = sprites.findIndex("minis");
		shadowSpriteId = engine.level.mapLoader.spriteBank.findIndex("Vandlås_grøn");
		return true;
	}

	@Override
	public boolean intersects(Rectangle collBox) {
		Rectangle bounds = new Rectangle(collBox);
		bounds.grow(320, 224);
		// inRange is refreshed on every call, and while inactive the sound is stopped each time.
		inRange = bounds.inside((int) posX, (int) posY);
		if (active) {
			return true;
		}
		release();
		return inRange;
	}

	Trigger_MinisRelease() {
		projection = new Projection(65536 * 2.0, 65536 * 1.75);
		int i = 0;
		// Every slot starts free.
		do {
			kinds[i] = -1;
		} while (++i < capacity);
	}

	@Override
	public boolean update() {
		if (!active) {
			return true;
		}

		if (!soundStarted) {
			engine.level.engine.soundManager.play(sound);
			soundStarted = true;
		}

		double px = engine.level.players[0].posX - posX;
		double py = engine.level.players[0].posY - posY;
		double dist = Math.sqrt(px * px + py * py);
		if (dist > 400) {
			dist = 400;
		}
		// Volume drops linearly to zero at 400 pixels; at distance 100 it is 2048 * 300 / 400 =
		// 1536.
		double volume = 65536 / 32 * (400 - dist) / 400;

		if (cooldown != 0) {
			cooldown--;
			// Because this is integer arithmetic, the shake stays 0 until 25 ticks have passed and
			// reaches 8 when cooldown hits 0.
			engine.level.shakeX = 8 * (200 - cooldown) / 200;
		} else {
			if (age < 1000) {
				// fade in over the first and out over the last 100 ticks
				if (age < 100) {
					sound.gain = (int) (volume * age / 100.0);
				}
				// Between ages 100 and 900 the gain is not touched, so it keeps the value it was
				// given at age 99.
				if (age > 900) {
					sound.gain = (int) (volume * (1000 - age) / 100.0);
				}
				age++;
				// tick runs 0..5, so one particle is spawned every sixth tick into the lowest free
				// slot. When all 64 slots are taken, that spawn is skipped.
				tick %= 6;
				if (tick == 0) {
					int i = 0;
					do {
						if (kinds[i] == -1) {
							liveCount++;
							particles[(i << 2) + 0] = posX;
							particles[(i << 2) + 1] = posY;
							particles[(i << 2) + 2] = Math.random() - 0.5;
							particles[(i << 2) + 3] = Math.random();
							kinds[i] = (int) (Math.random() * 5.99);
							phases[i] = 0;
							angles[i << 1] = Math.random() * Math.PI * 2;
							angles[(i << 1) + 1] = Math.random() / 8;
							break;
						}
					} while (++i < capacity);
				}
			} else {
				// After 1000 ticks spawning stops and the shake may decay, but live particles keep
				// flying.
				engine.level.shakeDecay = 0.0075;
				sound.gain = 0;
			}

			tick++;

			int i = 0;
			do {
				if (kinds[i] == -1) {
					continue;
				}

				angles[i << 1] += angles[(i << 1) + 1];

				switch (phases[i]) {
				case 0:
					// y first grows with the positive start speed, then turns as the speed loses
					// 0.015 per tick. Once y is 100 under posY, the particle enters phase 1.
					particles[(i << 2) + 0] += particles[(i << 2) + 2];
					particles[(i << 2) + 1] += particles[(i << 2) + 3];
					particles[(i << 2) + 3] -= 0.015;
					if (particles[(i << 2) + 1] < posY - 100) {
						phases[i] = 1;
					}
					break;
				case 1:
					// Each tick closes 1/130 of the x gap to spawnX and speeds y up again. Past
					// posY + 96 the slot is freed.
					particles[(i << 2) + 0] += (spawnX - particles[(i << 2) + 0]) / 130;
					particles[(i << 2) + 1] += particles[(i << 2) + 3];
					particles[(i << 2) + 3] += 0.015;
					if (particles[(i << 2) + 1] > posY + 96) {
						kinds[i] = -1;
						liveCount--;
					}
					break;
				}
			} while (++i < capacity);

			// The level follows the share of live slots; 32 of 64 gives 32767.
			engine.level.engine.soundManager.setLevel(this, 65535 * liveCount / capacity);
		}

		return true;
	}

	@Override
	public void onTrigger(int tile, boolean remote) {
		// Only the tile type read in load arms this trigger. A local trigger also records distance
		// on the first player.
		if (tile != triggerId) {
			return;
		}

		if (!remote)
			engine.level.players[0].trackDistance(13 * 12.5, 0, 0);
		active = true;
		engine.level.shakeDecay = 0;
	}

	@Override
	public void release() {
		// The guard ensures stop is sent only once per started sound.
		if (soundStarted) {
			soundStarted = false;
			engine.level.engine.soundManager.stop(sound);
		}
		engine.level.engine.soundManager.setLevel(this, 0);
	}
}
