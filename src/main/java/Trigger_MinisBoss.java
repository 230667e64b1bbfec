/*
 * Runs a boss made of 576 small sprites ("minis") that swarm into the outline of boss animation
 * frames and hop, slam and scatter inside a rectangular arena. load measures the arena from marker
 * tiles, finds each link's respawn point and lock spot, and builds ten target shapes. update is
 * the per-tick state machine that moves the boss and its particles between IDLE, HOP, SLAM,
 * SCATTER and RECOVER. draw renders live minis relative to bossX/bossY and sets a sound level that
 * depends on distance. saveState and loadState exchange lock flags or fixed-point boss state with
 * a networked peer, and reset clears the one-shot flags they report.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Random;

import lorvalio.graphics.Sprite;
import lorvalio.sound.streams.GainNoiseStream;

class Trigger_MinisBoss extends Trigger
{
	SpriteBank minisSprite;
	SpriteBank bossSprite;
	int minisSpriteIndex;

	static final int MAX_LINKS = 3;
	/**
	 * Each link array has MAX_LINKS + 1 = 4 slots, one per link tile that load reads at posX + 8,
	 * +16, +24 and +32.
	 */
	int[] linkTiles = new int[Trigger_MinisBoss.MAX_LINKS + 1];
	Point[] respawnPoints = new Point[Trigger_MinisBoss.MAX_LINKS + 1];
	Point[] lockSpots = new Point[Trigger_MinisBoss.MAX_LINKS + 1];
	/**
	 * Lock triggers are found at lockSpots on the first update or the first lock message; locks[0]
	 * being null marks them as not yet found.
	 */
	Trigger_WaterLock[] locks = new Trigger_WaterLock[Trigger_MinisBoss.MAX_LINKS + 1];
	Rectangle arenaRect;
	/**
	 * draw clamps the boss into arenaRect; arenaBounds is the same rectangle grown by 320 px on
	 * each side horizontally and 224 px vertically, and intersects uses it to decide whether a
	 * player is in the fight.
	 */
	Rectangle arenaBounds;

	/**
	 * ignoreRemote is set when this side has spent longer in the arena than the peer, so incoming
	 * boss state is dropped; arenaTime counts draw calls while inArena.
	 */
	boolean ignoreRemote = false;
	boolean inArena = false;
	int arenaTime = 0;

	static final int PARTICLE_COUNT = 576;
	// Per particle: x, y, vx, vy (positions relative to the boss)
	double[] particleState = new double[Trigger_MinisBoss.PARTICLE_COUNT * 4];
	/**
	 * Sprite frame of each mini, 0..5 while alive; -1 marks a dead mini that is skipped when
	 * drawing and moving and can respawn in RECOVER.
	 */
	short[] particleType = new short[Trigger_MinisBoss.PARTICLE_COUNT];
	/**
	 * Ticks left in a straight-line flight set by RECOVER or a respawn; while this is nonzero,
	 * updateParticles leaves the mini to handleRestore.
	 */
	short[] particleTimer = new short[Trigger_MinisBoss.PARTICLE_COUNT];
	/**
	 * The mini whose close neighbours get re-randomised this call; it cycles through all 576
	 * indices, one per call.
	 */
	int seedIndex = 0;
	Sprite[] sprites = new Sprite[10];
	/**
	 * Target x,y of every mini for each of the ten shapes, relative to the boss; slots 0..2 come
	 * from the boss frames and 3..9 from the hammer frames.
	 */
	double[][] patternPos = new double[10][Trigger_MinisBoss.PARTICLE_COUNT * 2];
	Point[] patternOrigin = new Point[10];
	/**
	 * patternIndex is the shape the swarm currently holds; pendingPattern and patternStep track a
	 * morph still in progress in movePattern.
	 */
	int patternIndex = 0;
	int pendingPattern = -1;
	int patternStep = 0;

	double bossX, bossY;
	/**
	 * velY is set to -8 by a hop and raised by gravity in stepFall; velX is the ±1.25 hop
	 * direction chosen in setAction.
	 */
	double velY = 0;
	double velX;
	boolean unusedFlag = false;
	int unusedCounter;
	int attackCursor = 0;
	/**
	 * Score each caught mini gives through trackDistance; it drops by a quarter when RECOVER finds
	 * dead minis.
	 */
	double pointsPerMini = 1.0;
	boolean penaltyPending = true;
	/**
	 * Progress through HOP and SLAM; its integer part selects both the stage and the shape.
	 */
	double phase = 0;
	/**
	 * A finished slam repeats when Math.random() > aggression, so higher values make repeats
	 * rarer.
	 */
	double aggression = 1.0;

	static final int ACTION_IDLE = 0;
	static final int ACTION_HOP = 1;
	static final int ACTION_SLAM = 2;
	static final int ACTION_SCATTER = 3;
	static final int ACTION_RECOVER = 4;
	int currentAction = Trigger_MinisBoss.ACTION_IDLE;
	static final int FLAG_NONE = 0;

	static final int MODE_NONE = 0;

	/**
	 * attackTimer counts SLAM chase ticks, cooldown blocks SLAM for 500 ticks, actionTimer drives
	 * IDLE, idleTimer drives SCATTER and recoverCooldown blocks SCATTER for 500 ticks after it
	 * hands over to RECOVER.
	 */
	int attackTimer = 0;
	int cooldown = 0;
	int actionTimer = 0;
	int idleTimer = 0;
	int recoverCooldown = 0;

	GainNoiseStream shieldEffect = null;
	int effectTimer = 0;
	int openLockCount = 0;
	/**
	 * Set to 10 when a mini is caught; update plays the catch sound on the tick it reads 10 and
	 * then counts down, so the sound plays at most once per 10 ticks.
	 */
	int hurtFlash = 0;

	/**
	 * Seeds random at every update so that chooseAction and pickTarget draw the same numbers on
	 * peers whose seedCounter has been synced.
	 */
	int seedCounter = 0;
	Random random = new Random();
	boolean finishPending = false;
	/**
	 * locksReady is true from lock setup until the next reset and makes saveState send the lock
	 * bitmask; applyingRemote marks loadState so that setAction and pickTarget raise no change
	 * flags.
	 */
	boolean locksReady = false;
	boolean applyingRemote = false;
	int targetIndex;
	/**
	 * Per-tick flags that make saveState send targetIndex and currentAction; reset clears them.
	 */
	boolean stateChanged = false;
	boolean actionChanged = false;
	/**
	 * Last surface found by findSurfaceY, used when neither probe hits; Integer.MAX_VALUE means
	 * none found yet.
	 */
	int floorY = Integer.MAX_VALUE;

	/**
	 * Probes for a surface 48 px left and right of the boss from referenceY and returns 16 px
	 * above the higher hit (the smaller y). A probe that gives -1 or throws nudges the boss 8 px
	 * toward the other side and counts as no hit. With no hits it falls back to floorY, then to
	 * the arena bottom. Example: left 300 and right 280 store floorY 280 and return 264.
	 */
	private int findSurfaceY(double referenceY)
	{
		int leftCeiling = -1;
		int rightCeiling = -1;
		try
		{
			leftCeiling = engine.level.players[0].findCeilingY((int)(bossX - 48), (int)referenceY, 128);
		}
		catch (Exception e)
		{
		}
		try
		{
			rightCeiling = engine.level.players[0].findCeilingY((int)(bossX + 48), (int)referenceY, 128);
		}
		catch (Exception e)
		{
		}
		if (leftCeiling == -1)
		{
			bossX += 8;
			leftCeiling = Integer.MAX_VALUE;
		}
		if (rightCeiling == -1)
		{
			bossX -= 8;
			rightCeiling = Integer.MAX_VALUE;
		}
		int best = leftCeiling < rightCeiling ? leftCeiling : rightCeiling;
		if (best == Integer.MAX_VALUE)
		{
			best = floorY;
		}
		if (best == Integer.MAX_VALUE)
		{
			best = arenaRect.y + arenaRect.height;
		}
		floorY = best;
		return best - 16;
	}

	private int surfaceBelowBoss()
	{
		return findSurfaceY(bossY - 16);
	}

	/**
	 * Blends the mini's velocity toward (targetX, targetY) by speed*2/(distance-9), then places it
	 * at the absolute origin plus the new velocity, converted back to boss-relative. Callers clamp
	 * distance to at least 10, so the divisor is at least 1. Example: speed 0.5 at distance 19
	 * gives a factor of 0.1, a 10% step.
	 */
	private void pushParticle(double originX, double originY, double targetX, double targetY, double speed, double distance, int ref)
	{
		double factor = speed * 2 / (distance - 9);
		double oldVelY = particleState[ref * 4 + 3];
		double oldVelX = particleState[ref * 4 + 2];
		double newVelX = oldVelX + (targetX - oldVelX) * factor;
		double newVelY = oldVelY + (targetY - oldVelY) * factor;
		particleState[ref * 4] = originX + newVelX - bossX;
		particleState[ref * 4 + 2] = newVelX;
		particleState[ref * 4 + 1] = originY + newVelY - bossY;
		particleState[ref * 4 + 3] = newVelY;
	}

	/**
	 * Only a glowing player affects minis. The reference point is 16 px ahead of the player in the
	 * facing direction and 16 px up, compared against a spot 32 px above the mini. Within 10 px
	 * the mini dies and scores pointsPerMini. Within 150 px (22500 = 150²) and inside a 90° cone
	 * on the facing side it is pulled, and the method returns true.
	 */
	private boolean collideParticle(Player player, double originX, double originY, int ref)
	{
		boolean hit = false;
		if (player.glowing)
		{
			double dx = player.posX - originX;
			double dy = player.posY - 16 - (originY - 32);
			if (player.flipped)
				dx -= 16;
			else
				dx += 16;

			if (dx * dx + dy * dy < 100)
			{
				particleType[ref] = -1;
				player.trackDistance(pointsPerMini, originX, originY);
				if (hurtFlash == 0)
					hurtFlash = 10;
				hit = false;
			}
			else if (dx * dx + dy * dy < 22500)
			{
				// Angle of the offset in degrees, shifted into 0..360; the unflipped cone is
				// 45..135 around 90 and the flipped cone is 225..315 around 270.
				double ang = Math.atan2(dx, -dy) * 180 / Math.PI + 180;
				if (player.flipped)
				{
					if (ang > 180 + 45 && ang < 360 - 45)
					{
						double dist = Math.sqrt(dx * dx + dy * dy);
						// Strength is 0 at the cone centre and rises to glowIntensity at its
						// edges.
						double intensity = Math.abs(ang - 270) / 45 * player.glowIntensity;
						if (dist < 10)
							dist = 10;
						pushParticle(originX, originY, dx, dy, intensity, dist, ref);
						hit = true;
					}
				}
				else
				{
					if (ang > 45 && ang < 180 - 45)
					{
						double dist = Math.sqrt(dx * dx + dy * dy);
						// Example: ang 100 gives |100 - 90| / 45 ≈ 0.22 of glowIntensity.
						double intensity = Math.abs(ang - 90) / 45 * player.glowIntensity;
						if (dist < 10)
							dist = 10;
						pushParticle(originX, originY, dx, dy, intensity, dist, ref);
						hit = true;
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Picks the player the next HOP or SLAM aims at: when networked, nextDouble()*1.99 truncates
	 * to 0 or 1 from the tick-seeded random; otherwise it is 0. While remote state is being
	 * applied it does nothing, which keeps the received targetIndex.
	 */
	private void pickTarget()
	{
		if (applyingRemote)
			return;
		if (engine.level.networkActive)
			targetIndex = (int)(random.nextDouble() * 1.99);
		else
			targetIndex = 0;
		stateChanged = true;
	}

	/**
	 * While locksReady, returns one int whose bit i is locks[i].open. Otherwise returns 15 ints:
	 * flags (bit 0 ignoreRemote, bit 1 inArena), arenaTime, seedCounter, target, action, five
	 * timers and five doubles in 1/32768 fixed point. Target and action are -1 unless they changed
	 * this tick, and the target is sent with its low bit flipped (0↔1). Example: bossX 100.5
	 * becomes 3293184.
	 */
	public int[] saveState()
	{
		if (locksReady)
			return new int[]{(locks[0].open ? 1 : 0) | (locks[1].open ? 2 : 0) | (locks[2].open ? 4 : 0) | (locks[3].open ? 8 : 0)};
		return new int[]{(ignoreRemote ? 1 : 0) | (inArena ? 2 : 0), arenaTime, seedCounter, stateChanged ? targetIndex ^ 1 : -1, actionChanged ? currentAction : -1, attackTimer, cooldown, actionTimer, idleTimer, recoverCooldown, (int)(phase * 32768), (int)(bossX * 32768), (int)(bossY * 32768), (int)(velX * 32768), (int)(aggression * 32768)};
	}

	/**
	 * Counts draw calls while in the arena, clamps the boss into arenaRect, draws each live mini
	 * with its own frame 48 px above its position, and sets the sound level from the share of live
	 * minis and the distance from their centroid to players[0].
	 */
	public void draw()
	{
		int i;
		double centerX = 0, centerY = 0;

		if (inArena)
			arenaTime++;
		if (bossX < arenaRect.x)
			bossX = arenaRect.x;
		if (bossX > arenaRect.x + arenaRect.width)
			bossX = arenaRect.x + arenaRect.width;
		if (bossY < arenaRect.y)
			bossY = arenaRect.y;
		if (bossY > arenaRect.y + arenaRect.height)
			bossY = arenaRect.y + arenaRect.height;

		int aliveCount = 0;
		i = 0;

		do
		{
			if (particleType[i] >= 0)
			{
				aliveCount++;
				int x = (int)(particleState[i * 4] + bossX);
				int y = (int)(particleState[i * 4 + 1] + bossY);
				centerX += x;
				centerY += y;
				minisSprite.drawScaled(engine.level, 1, minisSpriteIndex, particleType[i], x, y - 48, 0, 9, 6, 0);
			}
			i++;
		}
		while (i < Trigger_MinisBoss.PARTICLE_COUNT);

		// Maps the live share onto 0..65535, so 288 of 576 alive gives 32767; the level then falls
		// linearly to 0 at 400 px, so at 100 px it is scaled by 0.75.
		int level = aliveCount * 65535 / Trigger_MinisBoss.PARTICLE_COUNT;
		centerX /= aliveCount;
		centerY /= aliveCount;
		double dx = centerX - engine.level.players[0].posX;
		double dy = centerY - engine.level.players[0].posY;
		double distance = Math.sqrt(dx * dx + dy * dy);

		if (distance > 400)
			distance = 400;
		engine.level.engine.soundManager.setLevel(this, (int)(level * (400 - distance) / 400));
	}

	/**
	 * Builds the ten shapes, measures the arena from marker tiles and finds each link's respawn
	 * point and lock spot; it logs and returns false when a marker search finds nothing.
	 */
	public boolean load()
	{
		bossSprite = engine.level.resources.getSprite("sprites/boss.sprite");
		minisSprite = engine.level.resources.getSprite("sprites/minis.sprite");
		minisSpriteIndex = minisSprite.findIndex("minis");
		int i = 0;
		do
		{
			// Random frame 0..5 for each mini; 5.9999 keeps the product below 6.
			particleType[i] = (short)(Math.random() * 5.9999);
		}
		while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
		// Slots 0..2 take the three boss frames and slots 3..9 the seven hammer frames; SLAM plays
		// slots 3..9 in order.
		int slot = 0;
		int spriteIndex;
		int frame;
		spriteIndex = bossSprite.findIndex("boss");
		frame = 0;
		do
		{
			Point offset = bossSprite.getFrameOffset(spriteIndex, frame, 0);
			initPattern(slot++, bossSprite.getImage(spriteIndex, frame), offset);
		}
		while (++frame < 3);
		spriteIndex = bossSprite.findIndex("boss_hammer");
		frame = 0;
		do
		{
			Point offset = bossSprite.getFrameOffset(spriteIndex, frame, 0);
			initPattern(slot++, bossSprite.getImage(spriteIndex, frame), offset);
		}
		while (++frame < 7);
		// A Rectangle built from a Point has zero size, and each union stretches it over a marker.
		// The right stop (tile 89) sets the width and the down stop (tile 90) the height, ending 8
		// px above that tile. findNearestTo results are read as flat x,y pairs.
		arenaRect = new Rectangle(new Point((int)posX, (int)posY));
		int[] stops = engine.findNearestTo(89, posX, posY, TriggerManager.SEARCH_RIGHT, 2000);
		if (stops.length == 0)
		{
			System.out.println("** Missing minis boss right stop at " + posX + "," + posY);
			return false;
		}
		arenaRect = arenaRect.union(new Rectangle(new Point(stops[0], (int)posY)));
		stops = engine.findNearestTo(90, posX, posY, TriggerManager.SEARCH_DOWN, 2000);
		if (stops.length == 0)
		{
			System.out.println("** Missing minis boss down stop at " + posX + "," + posY);
			return false;
		}
		arenaRect = arenaRect.union(new Rectangle(new Point((int)posX, stops[1] - 8)));
		arenaBounds = new Rectangle(arenaRect);
		arenaBounds.grow(320, 224);
		int linkIndex = 0;
		// Link i is the tile at posX + 8 + 8*i. Every tile of that type within reach is checked:
		// where the tile 8 px to its right is 86, it gives the respawn point 48 px below; where it
		// is 87, it gives the lock spot.
		do
		{
			int linkX = (int)posX + 8 + (linkIndex << 3);
			linkTiles[linkIndex] = engine.getTileType(linkX, posY);
			int[] linkTileList = engine.findNearestTo(linkTiles[linkIndex], linkX, posY, TriggerManager.SEARCH_DIAGONAL, 2000);
			if (linkTileList.length == 0)
			{
				System.out.println("** Missing links at " + linkX + "," + posY);
				return false;
			}
			int j = 0;
			do
			{
				int tile = engine.getTileType(linkTileList[j] + 8, linkTileList[j + 1]);
				switch (tile)
				{
					case 86:
						respawnPoints[linkIndex] = new Point(linkTileList[j] + 8, linkTileList[j + 1] + 48);
						break;
					case 87:
						lockSpots[linkIndex] = new Point(linkTileList[j] + 8, linkTileList[j + 1]);
						break;
				}
			}
			while ((j += 2) < linkTileList.length);
		}
		while (++linkIndex < Trigger_MinisBoss.MAX_LINKS + 1);
		// The boss starts centred in the arena, 32 px above its bottom edge.
		bossX = arenaRect.x + arenaRect.width / 2;
		bossY = arenaRect.y + arenaRect.height - 32;
		return true;
	}

	/**
	 * Reports whether the centre of r lies in arenaBounds and records the result for draw's
	 * arenaTime count. Leaving resets arenaTime and ignoreRemote, so on the next entry the peer's
	 * state is accepted again.
	 */
	public boolean intersects(Rectangle r)
	{
		int px = r.x + (r.width >> 1);
		int py = r.y + (r.height >> 1);
		inArena = arenaBounds.inside(px, py);
		if (inArena == false)
		{
			arenaTime = 0;
			ignoreRemote = false;
		}
		return inArena;
	}

	/**
	 * One tick. The random is reseeded from seedCounter first, so every seeded draw this tick
	 * matches on peers with the same counter. Then sounds and cooldowns tick, the locks are set up
	 * once, and the current action advances.
	 */
	public boolean update()
	{
		random.setSeed(seedCounter);
		seedCounter++;
		if (hurtFlash == 10)
		{
			engine.level.engine.soundManager.playRaw(SoundManager.catchSound);
		}
		if (hurtFlash != 0)
			hurtFlash--;
		if (effectTimer != 0)
		{
			effectTimer--;
			if (shieldEffect == null)
			{
				shieldEffect = SoundManager.newBuffer();
				shieldEffect.period = 256;
				engine.level.engine.soundManager.play(shieldEffect);
			}
			// Gain fades with effectTimer; for example, two open locks at effectTimer 100 give
			// 4096*2*100/400 = 2048.
			shieldEffect.gain = (4096 * openLockCount * effectTimer) / 400;
		}
		else
		{
			if (shieldEffect != null)
			{
				engine.level.engine.soundManager.stop(shieldEffect);
				shieldEffect = null;
			}
		}
		if (cooldown != 0)
			cooldown--;
		if (recoverCooldown != 0)
			recoverCooldown--;
		if (locks[0] == null)
		{
			// Open two different locks at random
			boolean[] openFlags = new boolean[Trigger_MinisBoss.MAX_LINKS + 1];
			// Exactly two distinct locks open: the first index is 0..3 and the second is 0..2,
			// bumped by one when it equals the first, so 2 and 2 become 2 and 3.
			openFlags[(int)(Math.random() * 3.9)] = true;
			int secondIndex = (int)(Math.random() * 2.9);
			if (openFlags[secondIndex])
				secondIndex++;
			openFlags[secondIndex] = true;
			int i = 0;
			do
			{
				if (lockSpots[i] != null)
				{
					locks[i] = (Trigger_WaterLock) engine.findTriggerAt(lockSpots[i].x, lockSpots[i].y);
					locks[i].open = openFlags[i];
				}
			}
			while (++i < Trigger_MinisBoss.MAX_LINKS + 1);
			locksReady = true;
		}
		switch (currentAction)
		{
			case Trigger_MinisBoss.ACTION_IDLE:
			{
				// IDLE: for 50 ticks the swarm wanders in its current shape, then it morphs to
				// shape 0 over 50 ticks, and then a new action is chosen. Throughout, bossY eases
				// 1/32 of the way to the surface each tick.
				if (actionTimer < 50)
				{
					movePattern(patternIndex, 1);
					bossY += (findSurfaceY(bossY - 64) - bossY) / 32;
				}
				else if (actionTimer < 100)
				{
					movePattern(0, 50);
					bossY += (findSurfaceY(bossY - 64) - bossY) / 32;
				}
				else
				{
					chooseAction();
				}
				actionTimer++;
			}
			break;
			case Trigger_MinisBoss.ACTION_HOP:
			{
				// Shape for each hop stage: 0, 1, 2 while crouching and 2, 1 after landing; stages
				// 3, 4, 5 and 8 use shape 0.
				int[] pattern = new int[9];
				pattern[1] = 1;
				pattern[2] = 2;
				pattern[6] = 2;
				pattern[7] = 1;
				movePattern(pattern[(int)phase], 1);
				// Stages 0..2 and 6..7 last about 1/0.12 ≈ 8 ticks each. Stage 3 jumps with velY
				// -8, stage 4 rises until velY is no longer negative (64 ticks at 0.125 gravity),
				// stage 5 falls until landing, and stage 8 returns to IDLE.
				switch ((int)phase)
				{
					case 3:
					{
						velY = -8;
						phase++;
						return true;
					}
					case 4:
					{
						if (velY >= 0)
						{
							phase++;
							double choiceCount = 1.0;
							// At the top of the jump, when cooldown is 0, there is a 1 in 2 chance
							// to switch to SLAM; otherwise the hop continues.
							if (cooldown == 0)
								choiceCount++;
							switch ((int)(Math.random() * (choiceCount - 0.0001)))
							{
								case 1:
								{
									setAction(Trigger_MinisBoss.ACTION_SLAM);
									break;
								}
							}
						}
						break;
					}
					case 5:
					{
						break;
					}
					case 8:
					{
						setAction(Trigger_MinisBoss.ACTION_IDLE);
						return true;
					}
					default:
					{
						phase += 0.12;
						return true;
					}
				}
				if (stepFall())
				{
					engine.level.engine.soundManager.playAt(SoundManager.stompSound, bossX, bossY);
					phase++;
					knockBack(engine.level.players[0], bossX - 48, bossY - 32, 96, 32, -20);
					knockBack(engine.level.players[1], bossX - 48, bossY - 32, 96, 32, -20);
					engine.level.shakeX = 8;
					engine.level.shakeDecay = 0.025;
				}
			}
			break;
			case Trigger_MinisBoss.ACTION_SLAM:
			{
				// SLAM: 100 ticks of chasing in shape 3, then hammer shapes 3..9 play at 0.12 per
				// tick. From stage 6 the hammer box is checked against both players every tick for
				// 30 damage, and at stage 7 the slam ends.
				if (attackTimer < 100)
				{
					movePattern(3, 50);
					// Chases the target for 100 ticks, leading by its velocity times 4, before
					// swinging.
					bossX += ((engine.level.players[targetIndex].posX + engine.level.players[targetIndex].velX * 4 + 64 - bossX) / 32);
					bossY += ((engine.level.players[targetIndex].posY - bossY) / 32);
				}
				else
				{
					movePattern((int)(phase + 3), 1);
					phase += 0.12;
					if (phase >= 6)
					{
						knockBack(engine.level.players[0], bossX - 64, bossY - 32, 80, 48, -30);
						knockBack(engine.level.players[1], bossX - 64, bossY - 32, 80, 48, -30);
					}
					if (phase >= 7)
					{
						movePattern(3, 1);
						// Sound and shake play only when bossY is less than 8 px below the surface
						// height found for it.
						if (surfaceBelowBoss() - (int) bossY > -8)
						{
							engine.level.engine.soundManager.playAt(SoundManager.stompSound, bossX, bossY);
							engine.level.shakeX = 8;
							engine.level.shakeDecay = 0.025;
						}
						// At aggression 1 a slam never repeats; lowered to 0.75 by RECOVER
						// penalties, it gives a 25% repeat chance. Each finished slam raises it by
						// 0.1, capped at 1.
						if (Math.random() > aggression)
						{
							setAction(Trigger_MinisBoss.ACTION_SLAM);
						}
						else
						{
							cooldown = 500;
							setAction(Trigger_MinisBoss.ACTION_IDLE);
						}
						aggression += 0.1;
						if (aggression > 1.0)
							aggression = 1;
					}
				}
				attackTimer++;
			}
			break;
			case Trigger_MinisBoss.ACTION_SCATTER:
			{
				// SCATTER: minis spring toward points 200 px left or right of the boss, and
				// glowing players can pull or catch them. After 500 ticks it goes to RECOVER if a
				// lock is open or more than half the minis live. Otherwise idleTimer drops back to
				// 100, so about 400 ticks later the level advance is requested.
				settleParticles();
				if (idleTimer > 500)
				{
					if (finishPending)
					{
						engine.level.levelAdvancePending = true;
					}
					int status = recoveryStatus();
					if (status != 0 && status != 3)
					{
						recoverCooldown = 500;
						setAction(Trigger_MinisBoss.ACTION_RECOVER);
					}
					else
					{
						idleTimer = 100;
						finishPending = true;
					}
				}
				idleTimer++;
			}
			break;
			case Trigger_MinisBoss.ACTION_RECOVER:
			{
				// RECOVER: handleRestore moves or respawns minis until it reports nothing left to
				// do, then a new action is chosen.
				if (handleRestore() == false)
				{
					chooseAction();
				}
			}
		}
		return true;
	}

	/**
	 * Switches action and sets up its state. Local switches set actionChanged so saveState sends
	 * them; switches made inside loadState do not. HOP and SLAM pick a target, HOP faces it with
	 * velX ±1.25, and RECOVER starts every live mini on a 100-tick straight flight to its spot in
	 * the current shape.
	 */
	private void setAction(int action)
	{
		if (applyingRemote == false)
			actionChanged = true;
		currentAction = action;
		switch (action)
		{
			case Trigger_MinisBoss.ACTION_IDLE:
			{
				actionTimer = 0;
				break;
			}
			case Trigger_MinisBoss.ACTION_HOP:
			{
				phase = 0;
				pickTarget();
				if (engine.level.players[targetIndex].posX < bossX)
					velX = -1.25;
				else
					velX = 1.25;
				break;
			}
			case Trigger_MinisBoss.ACTION_SLAM:
			{
				attackTimer = 0;
				phase = 0;
				pickTarget();
				break;
			}
			case Trigger_MinisBoss.ACTION_SCATTER:
			{
				idleTimer = 0;
				break;
			}
			case Trigger_MinisBoss.ACTION_RECOVER:
			{
				penaltyPending = true;
				double[] target = patternPos[patternIndex];
				int i = 0;
				do
				{
					if (particleType[i] >= 0)
					{
						// The velocity covers the gap to the target plus up to 1 px of jitter in
						// 100 ticks, so a mini 50 px away moves about 0.5 px per tick.
						particleState[i * 4 + 2] = (target[i * 2] + Math.random() - particleState[i * 4]) / 100;
						particleState[i * 4 + 3] = (target[i * 2 + 1] + Math.random() - particleState[i * 4 + 1]) / 100;
						particleTimer[i] = 100;
					}
				}
				while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
			}
			break;
		}
	}

	/**
	 * Applies an array from a peer's saveState. A one-int array sets the four lock flags, finding
	 * the lock triggers first if needed. A full array is dropped when this side's arenaTime
	 * exceeds the peer's; otherwise arenaTime restarts at 0 and the fields are copied, leaving
	 * state[0] unread.
	 */
	public void loadState(int[] state)
	{
		applyingRemote = true;
		switch (state.length)
		{
			case 1:
			{
				if (locks[0] == null)
				{
					int i = 0;
					do
					{
						if (lockSpots[i] != null)
							locks[i] = (Trigger_WaterLock) engine.findTriggerAt(lockSpots[i].x, lockSpots[i].y);
					}
					while (++i < Trigger_MinisBoss.MAX_LINKS + 1);
				}
				locks[0].open = (state[0] & 1) != 0;
				locks[1].open = (state[0] & 2) != 0;
				locks[2].open = (state[0] & 4) != 0;
				locks[3].open = (state[0] & 8) != 0;
				break;
			}
			default:
			{
				if (arenaTime > state[1])
				{
					ignoreRemote = true;
				}
				else
				{
					ignoreRemote = false;
					arenaTime = 0;
				}
				if (!ignoreRemote)
				{
					seedCounter = state[2];
					// targetIndex is set before setAction so that HOP's direction uses it; the
					// timers, phase and velX that setAction resets are then overwritten by the
					// received values.
					if (state[3] != -1)
						this.targetIndex = state[3];
					if (state[4] != -1)
						setAction(state[4]);
					attackTimer = state[5];
					cooldown = state[6];
					actionTimer = state[7];
					idleTimer = state[8];
					recoverCooldown = state[9];
					// Decodes 1/32768 fixed point, so 40960 becomes 1.25.
					phase = state[10] / 32768.0;
					bossX = state[11] / 32768.0;
					bossY = state[12] / 32768.0;
					velX = state[13] / 32768.0;
					aggression = state[14] / 32768.0;
					break;
				}
			}
		}
		applyingRemote = false;
	}

	// 2: a lock is open, 1: more than half the minis alive, 3: none alive, 0: otherwise
	public int recoveryStatus()
	{
		int i = 0;
		do
		{
			if (locks[i].open)
				return 2;
		}
		while (++i < Trigger_MinisBoss.MAX_LINKS + 1);
		int aliveCount = 0;
		int j = 0;
		do
		{
			if (particleType[j] >= 0)
				aliveCount++;
		}
		while (++j < Trigger_MinisBoss.PARTICLE_COUNT);
		if (aliveCount > Trigger_MinisBoss.PARTICLE_COUNT / 2)
			return 1;
		if (aliveCount == 0)
			return 3;
		return 0;
	}

	/**
	 * When pattern differs from patternIndex, morphs toward it. On the first step each live mini
	 * gets a velocity that reaches its target plus up to 1 px of jitter in steps calls; after
	 * steps calls patternIndex switches and velocities become random in -0.5..0.5. Asking for
	 * another pattern mid-morph restarts the count. Example: steps 50 from x 10 to 60 moves about
	 * 1 px per call. Otherwise the swarm wanders inside the current shape.
	 */
	public void movePattern(int pattern, int steps)
	{
		double originX, originY;
		Sprite sprite;
		int i;
		if (pattern != patternIndex)
		{
			if (pendingPattern != pattern)
			{
				pendingPattern = pattern;
				patternStep = 0;
			}
			if (patternStep == 0)
			{
				double[] target = patternPos[pattern];
				i = 0;
				do
				{
					if (particleType[i] >= 0)
					{
						particleState[i * 4 + 2] = (target[i * 2] + Math.random() - particleState[i * 4]) / steps;
						particleState[i * 4 + 3] = (target[i * 2 + 1] + Math.random() - particleState[i * 4 + 1]) / steps;
					}
				}
				while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
			}
			i = 0;
			do
			{
				if (particleType[i] >= 0)
				{
					particleState[i * 4] += particleState[i * 4 + 2];
					particleState[i * 4 + 1] += particleState[i * 4 + 3];
				}
			}
			while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
			patternStep++;
			// With steps 1 the morph completes within the same call.
			if (patternStep == steps)
			{
				patternIndex = pattern;
				i = 0;
				do
				{
					particleState[i * 4 + 2] = Math.random() - 0.5;
					particleState[i * 4 + 3] = Math.random() - 0.5;
				}
				while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
			}
			return;
		}
		originX = patternOrigin[patternIndex].x;
		originY = patternOrigin[patternIndex].y;
		sprite = sprites[patternIndex];
		i = 0;
		do
		{
			if (particleType[i] >= 0)
			{
				particleState[i * 4] += particleState[i * 4 + 2];
				particleState[i * 4 + 1] += particleState[i * 4 + 3];
				int px = (int)(particleState[i * 4] - originX);
				int py = (int)(particleState[i * 4 + 1] - originY);
				boolean collide = false;
				// A move that stays on an opaque pixel slows by 10%, and the mini is re-randomised
				// once both velocity components drop below 0.25. A move onto a transparent pixel
				// or outside the sprite is reversed, which puts the mini back where it was.
				if (px >= 0 && py >= 0 && px < sprite.width && py < sprite.height && (sprite.pixels[px + py * sprite.width] & 0xFF) != 0)
				{
					collide = true;
					particleState[i * 4 + 2] *= 0.9;
					particleState[i * 4 + 3] *= 0.9;
					if (Math.abs(particleState[i * 4 + 2]) < 0.25 && Math.abs(particleState[i * 4 + 3]) < 0.25)
					{
						particleState[i * 4 + 2] = Math.random() - 0.5;
						particleState[i * 4 + 3] = Math.random() - 0.5;
					}
				}
				if (collide)
				{
				}
				else
				{
					particleState[i * 4 + 2] = -particleState[i * 4 + 2];
					particleState[i * 4 + 3] = -particleState[i * 4 + 3];
					particleState[i * 4] += particleState[i * 4 + 2];
					particleState[i * 4 + 1] += particleState[i * 4 + 3];
				}
			}
		}
		while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
		// Declumping: every other mini within 5 px of the seed mini gets a fresh random velocity,
		// and the seed moves on by one each call.
		double seedX = particleState[seedIndex * 4];
		double seedY = particleState[seedIndex * 4 + 1];
		int j = 0;
		do
		{
			if (seedIndex != j)
			{
				double ox = seedX - particleState[j * 4];
				double oy = seedY - particleState[j * 4 + 1];
				if (ox * ox + oy * oy < 5 * 5)
				{
					particleState[j * 4 + 2] = Math.random() - 0.5;
					particleState[j * 4 + 3] = Math.random() - 0.5;
				}
			}
		}
		while (++j < Trigger_MinisBoss.PARTICLE_COUNT);
		seedIndex++;
		seedIndex %= Trigger_MinisBoss.PARTICLE_COUNT;
	}

	/**
	 * Affects a player whose box, 32 px wide and extending spriteHeight up from posY, overlaps the
	 * given area. Players in AirState are skipped. Others get a random sideways value of -1.5..1.5
	 * passed to launch, and damage added to their health, so a negative value hurts.
	 */
	private void knockBack(Player player, double x, double y, double w, double h, double damage)
	{
		Rectangle r = new Rectangle((int)x, (int)y, (int)w, (int)h);
		Rectangle pr = new Rectangle((int)player.posX - 16, (int)player.posY - player.spriteHeight, 32, player.spriteHeight);
		if (pr.intersects(r))
		{
			if (player.state instanceof Player.AirState)
			{
			}
			else
			{
				player.launch(true, (Math.random() - 0.5) * 3, 6);

				player.showImpact(player.posX, player.posY);

				player.applyHealthDelta(damage);
			}
		}
	}

	/**
	 * Moves the boss by its velocity, then adds 0.125 gravity. Only while velY is not negative is
	 * it checked against the surface; once it has sunk past that, it is snapped there, velY is
	 * zeroed and true is returned.
	 */
	private boolean stepFall()
	{
		boolean atFloor = false;
		bossX += velX;
		bossY += velY;
		velY += 0.125;
		if (velY >= 0)
		{
			int floor = surfaceBelowBoss();
			if (bossY > floor)
			{
				bossY = floor;
				velY = 0;
				atFloor = true;
			}
		}
		return atFloor;
	}

	/**
	 * The first reset after lock setup only clears locksReady, after which saveState returns full
	 * state; other calls clear the per-tick change flags.
	 */
	public void reset()
	{
		if (locksReady)
		{
			locksReady = false;
			return;
		}
		stateChanged = false;
		actionChanged = false;
	}

	/**
	 * With both cooldowns at 0 the list is HOP, SCATTER, SLAM and nextDouble()*2.9999 picks index
	 * 0..2; with both nonzero only HOP remains.
	 */
	private void chooseAction()
	{
		double choiceCount = 1.0;
		if (recoverCooldown == 0)
			choiceCount++;
		if (cooldown == 0)
			choiceCount++;
		// HOP is always available. SCATTER needs recoverCooldown at 0 and SLAM needs cooldown at
		// 0. Subtracting 0.0001 keeps the index below the array length.
		int[] actions = new int[(int)choiceCount];
		int index = 0;
		actions[index++] = Trigger_MinisBoss.ACTION_HOP;
		if (recoverCooldown == 0)
			actions[index++] = Trigger_MinisBoss.ACTION_SCATTER;
		if (cooldown == 0)
			actions[index++] = Trigger_MinisBoss.ACTION_SLAM;
		setAction(actions[(int)(random.nextDouble() * (choiceCount - 0.0001))]);
	}

	/**
	 * Same wander step as in movePattern, but only for live minis whose flight timer has run out,
	 * so minis still flying in are left to handleRestore; the declumping step skips the same
	 * minis.
	 */
	public void updateParticles()
	{
		double originX, originY;
		Sprite sprite;
		int i;
		originX = patternOrigin[patternIndex].x;
		originY = patternOrigin[patternIndex].y;
		sprite = sprites[patternIndex];
		i = 0;
		do
		{
			if (particleType[i] >= 0)
			{
				if (particleTimer[i] == 0)
				{
					particleState[i * 4] += particleState[i * 4 + 2];
					particleState[i * 4 + 1] += particleState[i * 4 + 3];
					int px = (int)(particleState[i * 4] - originX);
					int py = (int)(particleState[i * 4 + 1] - originY);
					boolean collide = false;
					if (px >= 0 && py >= 0 && px < sprite.width && py < sprite.height && (sprite.pixels[px + py * sprite.width] & 0xFF) != 0)
					{
						collide = true;
						particleState[i * 4 + 2] *= 0.9;
						particleState[i * 4 + 3] *= 0.9;
						if (Math.abs(particleState[i * 4 + 2]) < 0.25 && Math.abs(particleState[i * 4 + 3]) < 0.25)
						{
							particleState[i * 4 + 2] = Math.random() - 0.5;
							particleState[i * 4 + 3] = Math.random() - 0.5;
						}
					}
					if (collide)
					{
					}
					else
					{
						particleState[i * 4 + 2] = -particleState[i * 4 + 2];
						particleState[i * 4 + 3] = -particleState[i * 4 + 3];
						particleState[i * 4] += particleState[i * 4 + 2];
						particleState[i * 4 + 1] += particleState[i * 4 + 3];
					}
				}
			}
		}
		while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
		double seedX = particleState[seedIndex * 4];
		double seedY = particleState[seedIndex * 4 + 1];
		int j = 0;
		do
		{
			if (particleType[j] >= 0 && particleTimer[j] == 0 && seedIndex != j)
			{
				double ox = seedX - particleState[j * 4];
				double oy = seedY - particleState[j * 4 + 1];
				if (ox * ox + oy * oy < 5 * 5)
				{
					particleState[j * 4 + 2] = Math.random() - 0.5;
					particleState[j * 4 + 3] = Math.random() - 0.5;
				}
			}
		}
		while (++j < Trigger_MinisBoss.PARTICLE_COUNT);
		seedIndex++;
		seedIndex %= Trigger_MinisBoss.PARTICLE_COUNT;
	}

	/**
	 * Each live mini is first offered to both players, with & rather than && so both are always
	 * checked. If neither pulls it, a damped spring (1/128 of the gap, then ×0.8) draws it toward
	 * (targetX, 0) relative to the boss. targetX is -200 and switches to +200 while idleTimer %
	 * 200 exceeds 100.
	 */
	void settleParticles()
	{
		int targetX = -200;
		if (idleTimer % 200 > 100)
			targetX += 400;
		double springRate = 1.0 / 128;
		double damping = 0.8;
		int attackBudget = 8;
		for (int i = 0; i < Trigger_MinisBoss.PARTICLE_COUNT; i++)
		{
			if (particleType[i] < 0)
			{
				if (attackCursor == i)
				{
					attackCursor++;
					attackCursor %= Trigger_MinisBoss.PARTICLE_COUNT;
				}
			}
			else
			{
				double px = particleState[i * 4] + bossX;
				double py = particleState[i * 4 + 1] + bossY;
				if (!collideParticle(engine.level.players[0], px, py, i) & !collideParticle(engine.level.players[1], px, py, i))
				{
					particleState[i * 4 + 2] = (particleState[i * 4 + 2] + (targetX - particleState[i * 4]) * springRate) * damping;
					particleState[i * 4 + 3] = (particleState[i * 4 + 3] + (0 - particleState[i * 4 + 1]) * springRate) * damping;
					particleState[i * 4] += particleState[i * 4 + 2];
					particleState[i * 4 + 1] += particleState[i * 4 + 3];
					// Up to 8 minis per call at attackCursor fling every mini within 5 px away
					// from them at speed 2.5 (dx*5/2/dist). The cursor then moves on, so it can
					// run through 8 consecutive live minis in one call.
					if (attackCursor == i && attackBudget != 0)
					{
						attackBudget--;
						double cx = particleState[i * 4];
						double cy = particleState[i * 4 + 1];
						for (int j = 0; j < Trigger_MinisBoss.PARTICLE_COUNT; j++)
						{
							if (i != j)
							{
								double dx = particleState[j * 4] - cx;
								double dy = particleState[j * 4 + 1] - cy;
								double distSq = dx * dx + dy * dy;
								if (distSq < 5 * 5)
								{
									double dist = Math.sqrt(distSq);
									particleState[j * 4 + 2] = dx * 5 / 2 / dist;
									particleState[j * 4 + 3] = dy * 5 / 2 / dist;
								}
							}
						}
						attackCursor++;
						attackCursor %= Trigger_MinisBoss.PARTICLE_COUNT;
					}
				}
			}
		}
	}

	/**
	 * Finds resting spots for all 576 minis inside one sprite frame. Minis start on a 24×24 grid
	 * over the frame, with rows reaching 32 px below it. Then, one mini at a time, a mini not on
	 * an opaque pixel moves 1/25 of the remaining way to the frame centre each step: 50 px away it
	 * moves 2 px, then 1.92 px. When the last one lands, positions are copied into patternPos; the
	 * parameter hides the field of the same name.
	 */
	public void initPattern(int patternIndex, Sprite sprite, Point origin)
	{
		double originX, originY;
		sprites[patternIndex] = sprite;
		patternOrigin[patternIndex] = origin;
		originX = origin.x;
		originY = origin.y;
		int i = 0;
		do
		{
			particleState[i * 4] = originX + (i % 24) * sprite.width / 24;
			particleState[i * 4 + 1] = originY + (i / 24) * (sprite.height + 32) / 24;
			particleState[i * 4 + 2] = 0;
			particleState[i * 4 + 3] = 0;
		}
		while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
		// Pull each particle towards the sprite centre until it lands on an opaque pixel
		i = 0;
		do
		{
			particleState[i * 4] += particleState[i * 4 + 2];
			particleState[i * 4 + 1] += particleState[i * 4 + 3];
			int px = (int)(particleState[i * 4] - originX);
			int py = (int)(particleState[i * 4 + 1] - originY);
			if (px >= 0 && py >= 0 && px < sprite.width && py < sprite.height && (sprite.pixels[px + py * sprite.width] & 0xFF) != 0)
			{
				i++;
				if (i >= Trigger_MinisBoss.PARTICLE_COUNT)
				{
					double[] target = patternPos[patternIndex];
					i = 0;
					do
					{
						target[i * 2] = particleState[i * 4];
						target[i * 2 + 1] = particleState[i * 4 + 1];
					}
					while (++i < Trigger_MinisBoss.PARTICLE_COUNT);
					return;
				}
			}
			else
			{
				double centerX = sprite.width / 2;
				double centerY = sprite.height / 2;
				particleState[i * 4 + 2] = (originX + centerX - particleState[i * 4]) / 25;
				particleState[i * 4 + 3] = (originY + centerY - particleState[i * 4 + 1]) / 25;
			}
		}
		while (true);
	}

	/**
	 * One RECOVER tick driven by recoveryStatus. With no lock open and at most half the minis
	 * alive, it goes to SCATTER. With more than half alive, it goes to IDLE with patternIndex -1
	 * and actionTimer 50, so IDLE at once morphs the swarm into shape 0 over 50 ticks. With a lock
	 * open it respawns dead minis and flies them home, returning false only when none is dead and
	 * no flight is running.
	 */
	public boolean handleRestore()
	{
		int status = recoveryStatus();
		switch (status)
		{
			case 0:
			case 3:
			{
				setAction(Trigger_MinisBoss.ACTION_SCATTER);
				return true;
			}
			case 1:
			{
				setAction(Trigger_MinisBoss.ACTION_IDLE);
				patternIndex = -1;
				pendingPattern = -1;
				actionTimer = 50;
				return true;
			}
			default:
			{
				int[] openLinks = new int[Trigger_MinisBoss.MAX_LINKS + 1];
				int openCount = 0;
				int i = 0;
				do
				{
					if (locks[i].open)
					{
						openLinks[openCount] = i;
						openCount++;
					}
				}
				while (++i < Trigger_MinisBoss.MAX_LINKS + 1);
				// openLockCount scales the shield noise gain in update.
				openLockCount = openCount;
				boolean anyDead = false;
				boolean updated = false;
				for (i = 0; i < Trigger_MinisBoss.PARTICLE_COUNT; i++)
				{
					if (particleType[i] < 0)
					{
						anyDead = true;
						if (openCount != 0)
						{
							double[] target = patternPos[patternIndex];
							// Each call respawns at most one dead mini per open lock, at that
							// link's respawn point, with a new random frame and a 100-tick flight
							// to its spot.
							int linkIndex = openLinks[--openCount];
							particleState[i * 4] = respawnPoints[linkIndex].x - bossX;
							particleState[i * 4 + 1] = respawnPoints[linkIndex].y - bossY;
							particleState[i * 4 + 2] = (target[i * 2] + Math.random() - particleState[i * 4]) / 100;
							particleState[i * 4 + 3] = (target[i * 2 + 1] + Math.random() - particleState[i * 4 + 1]) / 100;
							particleType[i] = (short)(Math.random() * 5.9999);
							particleTimer[i] = 100;
						}
					}
					// Flying minis move in a straight line until their timer runs out;
					// updateParticles then moves the rest.
					if (particleTimer[i] != 0)
					{
						updated = true;
						particleTimer[i]--;
						particleState[i * 4] += particleState[i * 4 + 2];
						particleState[i * 4 + 1] += particleState[i * 4 + 3];
					}
				}
				updateParticles();
				// This runs only on the first call after entering RECOVER. If anything was dead,
				// pointsPerMini drops by a quarter and aggression by 0.25, not going below 0.
				if (penaltyPending)
				{
					penaltyPending = false;
					if (anyDead)
					{
						pointsPerMini *= 0.75;
						aggression -= 0.25;
						if (aggression < 0)
							aggression = 0;
					}
				}
				if (anyDead)
				{
					// Keeps the shield noise playing while minis are dead; update fades it out
					// over the 100 ticks after dead minis were last seen.
					effectTimer = 100;
				}
				return anyDead | updated;
			}
		}
	}

}
