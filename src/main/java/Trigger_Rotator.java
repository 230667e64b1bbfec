/*
 * Moves a head sprite up and down along a sine wave around its anchor and hurts players it
 * touches. All rotators share one tick and one animation time, which advanceAnimation advances;
 * each instance shifts the wave by its own phase. draw stacks the hole, the head, a light and a
 * boost sprite, and clips each of the last three at posY. update tests both players against a
 * 16x16 box around the head.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;

class Trigger_Rotator extends Trigger {

	/**
	 * Shared by every instance; each load reassigns the bank and the four indices below.
	 */
	private static SpriteBank sprite;
	/**
	 * Each load hands out the next phase, 64 apart, so two rotators run a quarter of the 256-tick
	 * cycle apart.
	 */
	private static int nextPhase = 0;
	int phase;
	private static double animTime = 0;
	private static int tick = 0;
	private static int rotatorIndex = -1;
	private static int holeIndex = -1;
	private static int lightIndex = -1;
	private static int boostIndex = -1;

	static void advanceAnimation() {

		animTime += 0.12;
		tick++;
	}

	/**
	 * One counter for both players: every collidePlayer call that reaches the check decrements it,
	 * so 50 can run out in about 25 updates when both players are eligible.
	 */
	int cooldown = 0;

	public int[] saveState() {
		// Only the shared tick is saved; loadState never moves it backwards.
		return new int[] { tick };
	}

	public void draw() {
		GameLevel level = engine.level;
		// headY swings between posY-64 and posY+64, one full cycle every 256 ticks.
		double headY = posY
				+ Math.sin((-tick + phase) * Math.PI * 2 / 256.0) * 64;

		sprite.drawOriented(level, 1, holeIndex, 0, (int) posX, (int) posY,
				36864, 0);
		sprite.drawOriented(level, 1, holeIndex, 1, (int) posX, (int) posY,
				28672, 0);

		int rx = (int) (posX - level.screenX[level.playerLayer]);
		Point p = sprite.getFrameOffset(rotatorIndex, (int) animTime, 0);
		Sprite s = getClippedSprite(rotatorIndex, (int) animTime,
				(int) (headY + p.y) - 3);
		if (s != null)
			level.spriteRenderer.addSpriteCommand(s, 1, rx + p.x, (int) (headY
					+ p.y - level.screenY[level.playerLayer]),
					29698, 0);

		Point p2 = sprite.getFrameOffset(lightIndex, (int) animTime, 0);
		// The light is drawn only while the head is more than 16 above the anchor.
		if (headY + 16 < posY) {
			Sprite s2 = getClippedSprite(lightIndex, (int) animTime,
					(int) (headY + p2.y) - 2);
			if (s2 != null)
				level.spriteRenderer.addSpriteCommand(s2, 2, rx + p2.x, (int) (
						headY + p2.y - level.screenY[level.playerLayer]),
						29696, 0);
		}
		
		//Draw Boost
		if (posY + Math.sin((-(tick - 16) + phase) * Math.PI * 2 / 256.0) * 64 > headY
				&& headY > posY - 32) {
			// Reached when the head's y 16 ticks earlier was larger, meaning the head is rising,
			// and the head is less than 32 above posY.
			Point p3 = sprite.getFrameOffset(boostIndex, (int) animTime, 0);
			Sprite s3 = getClippedSprite(boostIndex, (int) animTime,
					(int) (headY + p3.y) - 3);
			if (s3 != null)
				level.spriteRenderer.addSpriteCommand(s3, 2, rx + p3.x, (int) (
						headY + p3.y - level.screenY[level.playerLayer]),
						29699, 0);
		}
	}

	public boolean load() {
		phase = nextPhase;
		nextPhase += 64;
		// Location of sprites
		sprite = engine.level.resources.getSprite("sprites/rotator.sprite");
		rotatorIndex =  sprite.findIndex("rotator");
		holeIndex =  sprite.findIndex("rotator_hole");
		lightIndex =  sprite.findIndex("rotator_light");
		boostIndex =  sprite.findIndex("rotator_boost");
		// Shifting by 8 also moves the centre of the sine and the point that intersects tests.
		posY += 8;
		return true;
	}

	public boolean intersects(Rectangle r2) {
		return r2.inside((int) posX, (int) posY);
	}

	public boolean update() {
		double headY = posY
				+ Math.sin((-tick + phase) * Math.PI * 2 / 256.0) * 64;
		// The same formula as draw, so the hit box follows the drawn head.
		Rectangle hitBox = new Rectangle((int) (posX) - 8, (int) (headY) - 8,
				16, 16);
		collidePlayer(engine.level.players[0], hitBox);
		collidePlayer(engine.level.players[1], hitBox);
		return true;
	}

	/**
	 * Keeps the larger tick, so restoring an older state leaves the shared animation where it is.
	 */
	public void loadState(int[] state) {
		if (tick < state[0])
			tick = state[0];
	}

	private void collidePlayer(Player p, Rectangle hitBox) {
		if (p.dead)
			return;
		if (p.sparkleTimer != 0)
			return;
		if (p.blinkTimer != 0)
			return;
		if (cooldown != 0) {
			cooldown--;
			return;
		}
		// Any nonzero result counts as a hit: the player is launched, loses 10 health and the
		// cooldown restarts.
		if (p.resolveSideHit(hitBox.x, hitBox.y, hitBox.width, hitBox.height) != 0) {
			p.showImpact(hitBox.x, p.posY - 24);
			p.launch(true, 2.0, 2.0);
			p.applyHealthDelta(-10.0);
			cooldown = 50;
		}
	}

	// Returns the frame cut off at this trigger's y position, or null if it lies entirely below it
	private Sprite getClippedSprite(int idx, int frame, int top) {
		Sprite s = sprite.getImage(idx, frame);
		if (top >= posY)
			return null;
		// Keeps the frame from reaching below posY. For example, posY 100, top 90 and height 32
		// give h 10.
		int h = top + s.height > posY ? (int) (posY - top) : s.height;
		return new Sprite(s.width, h, s.pixels);
	}

}
