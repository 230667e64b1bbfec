/*
 * Runs a floor button whose links come from neighbouring tiles. The tile to the left names
 * triggers it counts down before unlocking, the one to the right names what it fires, and the one
 * above lets another trigger press it. While locked the button animates. Once unlocked, players[0]
 * hitting side 1 presses it once, fires the right-hand triggers and queues a state event, which
 * loadState replays as a remote press.
 */
import java.awt.Rectangle;

class Trigger_ButtonA extends Trigger
{
	int[] spriteIds;
	int rightTriggerId;
	int leftTriggerId;
	int leftTriggerCount;
	int topTriggerId;
	double animTimer;
	/**
	 * Set by a local press and cleared by saveState, which returns an empty array once per press
	 * and null otherwise.
	 */
	boolean pressEventPending;

	public Trigger_ButtonA()
	{
		spriteIds = new int[2];
		pressEventPending = false;
	}

	public int[] saveState()
	{
		if (pressEventPending)
		{
			pressEventPending = false;
			return new int[0];
		}
		return null;
	}

	public void draw()
	{
		GameLevel level = engine.level;
		SpriteBank sprites = level.mapLoader.spriteBank;
		sprites.drawOriented(level, 1, spriteIds[0], (int) animTimer, (int) posX, (int) posY, 34815, 0);
		sprites.drawOriented(level, 1, spriteIds[1], (int) animTimer, (int) posX, (int) posY, 26213, 0);
	}

	public boolean load()
	{
		leftTriggerId = engine.getTileType(posX - 8.0, posY);
		if (leftTriggerId != -1)
			leftTriggerCount = engine.countTriggersOfType(leftTriggerId) - 1;
		else
			leftTriggerCount = 0;
		rightTriggerId = engine.getTileType(posX + 8.0, posY);
		topTriggerId = engine.getTileType(posX, posY - 8.0);
		spriteIds[0] = engine.level.mapLoader.spriteBank.findIndex("Button_A0");
		spriteIds[1] = engine.level.mapLoader.spriteBank.findIndex("Button_A1");
		// Shifted up 16 only after the neighbouring tiles were read from the unshifted position.
		posY -= 16.0;
		animTimer = 0.0;
		return true;
	}

	public boolean update()
	{
		Rectangle playerCollision = new Rectangle((int) posX, (int) posY, 0,  0);
		playerCollision.x += 4;
		playerCollision.y -= 8;
		playerCollision.grow(16, 8);
		int side = engine.level.players[0].resolveSideHit(playerCollision.x, playerCollision.y, playerCollision.width, playerCollision.height);
		if (leftTriggerCount == 0)
		{
			if (animTimer != 2.0)
				animTimer = 0.0;
			// Side 2 makes players[0] carried by the button and any other side releases it;
			// players[1] is snapped onto the top if carried, otherwise pushed out.
			switch (side)
			{
			case 1:
				if (animTimer != 2.0)
				{
					animTimer = 2.0;
					engine.level.engine.soundManager.playAt(SoundManager.switchSound, posX, posY);
					engine.applyToAll(rightTriggerId, false);
					pressEventPending = true;
					engine.level.players[0].trackDistance(25.0, posX, posY);
				}
				// falls through
			default:
				engine.level.players[0].releaseCarry(listIndex);
				break;

			case 2:
				engine.level.players[0].setCarryState(listIndex);
				break;
			}	
			if (engine.level.players[1].carryState == listIndex)
				engine.level.players[1].setPosY(playerCollision.y);
			else
				engine.level.players[1].resolveSideHit(playerCollision.x, playerCollision.y, playerCollision.width, playerCollision.height);		
		}
		else
		{
			// Locked: the frame cycles from 0 to 2 in steps of 0.05, so a loop takes 40 updates.
			animTimer += 0.05;
			animTimer %= 2.0;
		}
		return true;
	}

	public void onTrigger(int id, boolean fromRemote)
	{
		if (id == leftTriggerId)
		{
			leftTriggerCount--;
			if (leftTriggerCount == 0)
				engine.level.engine.soundManager.playRaw(SoundManager.unlockSound);
		}
		if (id == topTriggerId)
		{
			animTimer = 2.0;
			// Only a local press adds to the distance, so a remote press is not counted twice.
			if (!fromRemote)
				engine.level.players[0].distance += 25.0;
			engine.applyToAll(rightTriggerId, fromRemote);
		}
	}

	/**
	 * A saved press is replayed by showing the button pressed and firing the right trigger
	 * as a remote press.
	 */
	public void loadState(int[] state)
	{
		animTimer = 2.0;
		engine.applyToAll(rightTriggerId, true);
	}
}
