/*
 * Runs a pushable box in the level. Each update it falls under gravity, lands or bounces, is
 * shifted 4 pixels when a player runs into its side, and plays a fading slide sound while moving
 * on the ground. All boxes share static lists of boxes and door stops; load clears these lists and
 * resolveCollisions refills them lazily, using them to keep boxes from overlapping each other or
 * passing a door stop. Pushing a box also pushes boxes stacked on it. saveState and loadState
 * exchange position and speed with a sync tick, so only newer state replaces the local one.
 */
import java.awt.Rectangle;

import lorvalio.sound.streams.VolumeInterpolatingStream;

class Trigger_BoxA extends Trigger
{
	final int BOX_WIDTH = 64;
	final int BOX_HEIGHT = 32;
	/**
	 * Shared by every box; load nulls both lists so the next resolveCollisions rebuilds them from
	 * the current level.
	 */
	static int boxSpriteId = -1;
	static Trigger[] boxes;
	static Trigger[] doorStops;
	/**
	 * Counts updates; loadState accepts a state only if its tick is greater than this.
	 */
	int syncTick;
	double verticalSpeed;
	double horizontalSpeed;
	int effectTimer;
	VolumeInterpolatingStream boxEffect;
	int lastX;

	// Position and speeds are stored as fixed point with 15 fraction bits
	public int[] saveState()
	{
		// Example: posX 100.5 is stored as 3293184; values must stay below 65536 in magnitude to
		// fit an int.
		int[] ret = new int[5];
		ret[0] = syncTick;
		ret[1] = (int) (posX * 32768.0);
		ret[2] = (int) (posY * 32768.0);
		ret[3] = (int) (verticalSpeed * 32768.0);
		ret[4] = (int) (horizontalSpeed * 32768.0);
		return ret;
	}

	public void draw()
	{
		Player player = engine.level.players[0];
		
		// The second layer uses a different light value when the three tiles at x-24 and heights
		// y-64, y-32 and y are all empty; the first layer always uses 34406.
		int light = 34406;
		if(player.tileAt((int) posX-32 + 8, (int) posY-64) == 0 && 
		   player.tileAt((int) posX-32 + 8, (int) posY-32) == 0 &&
		   player.tileAt((int) posX-32 + 8, (int) posY-0) == 0)
		   light = 26198;
		
		GameLevel level = engine.level;
		SpriteBank sprites = level.mapLoader.spriteBank;
		sprites.drawOriented(level, 1, boxSpriteId, 0, (int) posX + 32, (int) posY - (32), 34406, 0);
		sprites.drawOriented(level, 1, boxSpriteId, 1, (int) posX + 32, (int) posY - (32), light, 0);
	}

	public Trigger_BoxA()
	{
		syncTick = 0;
		verticalSpeed = 0;
		horizontalSpeed = 0;
		effectTimer = 0;
		boxEffect = SoundManager.newWaveStream(SoundManager.slideSound);
	}

	public boolean intersects(Rectangle r)
	{
		Rectangle grown = new Rectangle(r);
		grown.grow(64, 64);
		// A resting box intersects when its position lies in r grown by 64 on every side; a box
		// with vertical speed always reports an intersection.
		if (verticalSpeed == 0)
			return grown.inside((int) posX, (int) posY);
		return true;
	}

	public boolean load()
	{
		boxes = null;
		doorStops = null;
		lastX = (int) posX;
		boxSpriteId = engine.level.mapLoader.spriteBank.findIndex("Box_A");
		return true;
	}

	public boolean update()
	{
		boolean sound;
		// True when the box moved sideways this update while not moving vertically.
		sound = ((int) posX != lastX) && (verticalSpeed == 0);
		lastX = (int) posX;
		syncTick++;
		int frames = 64;
		GameLevel level = engine.level;
		Player player = level.players[0];
		// When resolveCollisions has settled another box on top of this one, this box's own fall
		// step is skipped for this update.
		if (!resolveCollisions())
		{
			if (player.tileAt((int) posX + 8, (int) posY + 1) == 0 && player.tileAt((int) posX + 64 + 8, (int) posY + 1) == 0)
			{
				// Both bottom corners are over empty tiles, so the box falls: speed grows by 0.125
				// per update and the box moves by both speeds.
				verticalSpeed += 0.125;
				posY += verticalSpeed;
				posX += horizontalSpeed;
			}
			else if (verticalSpeed < 0.5)
			{
				// Slow landing: the box is raised one pixel at a time, at most 64, until both
				// tiles below are empty, then moved back down one pixel so it rests on the
				// surface. If all 64 steps are used, update returns false.
				for (; frames != 0
						&& (player.tileAt((int) posX + 8, (int) posY + 1) != 0 || player.tileAt((int) posX + 64 + 8, (int) posY + 1) != 0); frames--)
					posY -= 1.0;
				posY += 1.0;
				verticalSpeed = 0.0;
			}
			else
			{
				// Fast landing bounces with half the vertical speed reversed and halves the
				// horizontal speed; for example, 2.0 becomes -1.0.
				verticalSpeed = -(verticalSpeed * 0.5);
				posY += verticalSpeed;
				horizontalSpeed *= 0.5;
			}
		}
		// players[0] hitting side 1 pushes right and side 3 pushes left, unless players[1]'s
		// platform sweep of the box shifted 4 pixels that way returns the opposite side. Only when
		// players[0] hit neither side is players[1]'s own hit checked, against players[0] in the
		// same way.
		int side = player.resolveSideHit((int) posX - (16), (int) posY - (63), 64, 64);

		if (side == 1 || side == 3)
		{
			if (side == 1)
			{
				if (engine.level.players[1].sweepPlatforms((int) posX - (16) + 4, (int) posY - (64), 64, 64) != 3)
					pushRight();
			}
			else
			{
				if (engine.level.players[1].sweepPlatforms((int) posX - (16) - 4, (int) posY - (64), 64, 64) != 1)
					pushLeft();
			}
		}
		else
		{
			side = engine.level.players[1].resolveSideHit((int) posX - (16), (int) posY - (64), 64, 64);
			
			if (side == 1 && player.sweepPlatforms((int) posX - (16) + 4, (int) posY - (64), 64, 64) != 3)
			{
				pushRight();
			}
			if (side == 3 && player.sweepPlatforms((int) posX - (16) - 4, (int) posY - (64), 64, 64) != 1)
			{
				pushLeft();
			}
		}
		
		if (sound)
		{
			// The sound is started only when the timer is idle and stays at full volume while the
			// box moves. After that it fades over 10 updates (volume 32767 at timer 5) and is
			// stopped at 0.
			if (effectTimer == 0)
			{
				engine.level.engine.soundManager.play(boxEffect);
			}
			effectTimer = 10;
			boxEffect.volume = 65535;
		}
		else if (effectTimer != 0)
		{
			effectTimer--;
			boxEffect.volume = 65535 * effectTimer / 10;
			if (effectTimer == 0)
			{
				engine.level.engine.soundManager.stop(boxEffect);
			}
		}
		
		if(frames == 0)
		{			
			return false;
		}
		
		return true;
	}

	public void loadState(int[] state)
	{
		// Equal or older ticks are ignored, so repeated or late states do not move the box back.
		if (syncTick < state[0])
		{
			syncTick = state[0];
			posX = state[1] / 32768.0;
			posY = state[2] / 32768.0;
			verticalSpeed = state[3] / 32768.0;
			horizontalSpeed = state[4] / 32768.0;
		}
	}

	public void release()
	{
		// A nonzero timer means the slide sound is still playing.
		if (effectTimer != 0)
			engine.level.engine.soundManager.stop(boxEffect);
	}

	/**
	 * Moves 4 pixels left only if the column just left of the box is empty at three heights;
	 * horizontalSpeed -1 only matters if the box then falls. Another box is stacked on this one
	 * when its centre is above it, within 65 pixels, and offset more vertically than horizontally;
	 * that box is pushed the same way recursively, and each box within 128 pixels resolves its
	 * overlaps.
	 */
	private void pushLeft()
	{
		GameLevel level = engine.level;
		Player player = level.players[0];
		if (player.tileAt((int) posX - 4 + 8, (int) posY - 1) == 0 && player.tileAt((int) posX - 4 + 8, (int) posY - 32) == 0
				&& player.tileAt((int) posX - 4 + 8, (int) posY - 63) == 0)
		{
			posX -= 4.0;
			horizontalSpeed = -1.0;
		}
		int myX = (int) posX + 32;
		int myY = (int) posY - 32;
		for (int i = 0; i < boxes.length; i++)
		{
			Trigger_BoxA b = (Trigger_BoxA) boxes[i];
			if (b != this)
			{
				int bx = (int) b.posX + 32;
				int by = (int) b.posY - 32;
				int xdiff = Math.abs(myX - bx);
				int ydiff = Math.abs(myY - by);
				if (xdiff < 65 && ydiff < 65 && ydiff > xdiff && by < myY)
					b.pushLeft();
				if (xdiff < 128 && ydiff < 128)
					b.resolveCollisions();
			}
		}
	}

	/**
	 * Mirror of pushLeft, checking the column at x+76.
	 */
	private void pushRight()
	{
		GameLevel level = engine.level;
		Player player = level.players[0];
		if (player.tileAt((int) posX + 64 + 4 + 8, (int) posY - 1) == 0 && player.tileAt((int) posX + 64 + 4 + 8, (int) posY - 32) == 0
				&& player.tileAt((int) posX + 64 + 4 + 8, (int) posY - 63) == 0)
		{
			posX += 4.0;
			horizontalSpeed = 1.0;
		}
		int myX = (int) posX + 32;
		int myY = (int) posY - 32;
		for (int i = 0; i < boxes.length; i++)
		{
			Trigger_BoxA b = (Trigger_BoxA) boxes[i];
			if (b != this)
			{
				int bx = (int) b.posX + 32;
				int by = (int) b.posY - 32;
				int xdiff = Math.abs(myX - bx);
				int ydiff = Math.abs(myY - by);
				if (xdiff < 65 && ydiff < 65 && ydiff > xdiff && by < myY)
					b.pushRight();
				if (xdiff < 128 && ydiff < 128)
					b.resolveCollisions();
			}
		}
	}

	/**
	 * Two boxes overlap when their centres (offset 2 here) are under 69 pixels apart horizontally
	 * and 65 vertically. A mostly horizontal overlap puts this box 68 pixels left or right of the
	 * other, since bx-102 is b.posX-68 and bx+34 is b.posX+68. A box above the other is set 64
	 * pixels higher and stops or bounces. A box below, with solid tile 65 pixels under the other's
	 * position, puts the other on top instead and returns true.
	 */
	private boolean resolveCollisions()
	{
		boolean grounded = false;
		if (boxes == null)
			boxes = engine.findTriggersOfSameType(this);
		if (doorStops == null)
			doorStops = engine.findTriggersOfSameType(new Trigger_DoorStop());
		int myX = (int) posX + 32 + 2;
		int myY = (int) posY - 32;
		for (int i = 0; i < boxes.length; i++)
		{
			Trigger_BoxA b = (Trigger_BoxA) boxes[i];
			if (b != this)
			{
				int bx = (int) b.posX + 32 + 2;
				int by = (int) b.posY - 32;
				int xdiff = Math.abs(myX - bx);
				int ydiff = Math.abs(myY - by);
				if (xdiff < (32 + 32 + 5) && ydiff < (32 + 32 + 1))
					if (xdiff > ydiff)
					{
						if (myX < bx)
							posX = bx - 102;
						else
							posX = bx + 32 + 2;
					}
					else if (myY < by)
					{
						posY = by - 32;
						if (verticalSpeed < 0.5)
						{
							verticalSpeed = 0.0;
							horizontalSpeed = 0.0;
						}
						else
						{
							verticalSpeed = -(verticalSpeed * 0.5);
							posY += verticalSpeed;
							horizontalSpeed *= 0.5;
						}
					}
					else
					{
						GameLevel level = engine.level;
						Player player = level.players[0];
						if (player.tileAt((int) posX + 8, by + 64 + 33) != 0 || player.tileAt((int) posX + 64 + 8, by + 64 + 33) != 0)
						{
							grounded = true;
							b.posY = myY - 32;
							if (b.verticalSpeed < 0.5)
							{
								b.verticalSpeed = 0.0;
								b.horizontalSpeed = 0.0;
							}
							else
							{
								b.verticalSpeed = -(b.verticalSpeed * 0.5);
								b.posY += b.verticalSpeed;
								b.horizontalSpeed *= 0.5;
							}
						}
					}
			}
		}
		// Door stops use the centre without the 2-pixel offset; a box within 37 pixels
		// horizontally and 40 vertically of a stop's centre is moved to the stop's far side,
		// either 5 pixels right of it or 69 pixels left.
		myX = (int) posX + 32;
		for (int i = 0; i < doorStops.length; i++)
		{
			Trigger_DoorStop ds = (Trigger_DoorStop) doorStops[i];
			int sx = (int) ds.posX + 4;
			int sy = (int) ds.posY - 4;
			int xdiff = Math.abs(myX - sx);
			int ydiff = Math.abs(myY - sy);
			if (xdiff < (32 + 5) && ydiff < (32 + 8))
				if (sx < myX)
					posX = sx + 5;
				else
					posX = sx - 32 - 32 - 5;
		}
		return grounded;
	}
}
