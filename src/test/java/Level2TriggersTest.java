/*
 * Plays level 2 through GameLevel.paint on an off-screen 540x276 image, so each frame runs the
 * real tick, input and drawing path. Assets load once in loadGame, and startLevel2 reloads the map
 * before each test. Tests find triggers by a point with at, place the player with
 * setPlayerPosition, and drive keys either through keyDown and keyUp events (walk) or by setting
 * game.inputMask directly. Some tests call a trigger's update, saveState or helper methods
 * directly to check one rule on its own.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The triggers of the shipped maps/level2.map, met by the player in GameLevel's own frames. */
public class Level2TriggersTest {
	static GameLevel game;
	static Graphics g;
	Player player;

	@BeforeClass
	public static void loadGame() throws Exception {
		GameEngine engine = (GameEngine) new AppletHost("codebase").applet;
		engine.prepare();
		game = engine.game;
		game.loadAssets();
		// paint draws every frame into this image, which has the applet's size.
		g = new BufferedImage(540, 276, BufferedImage.TYPE_INT_RGB).getGraphics();
	}

	/** Level 2 as the hand-off screen starts it; Slowmo makes each frame one tick. */
	@Before
	public void startLevel2() {
		game.resetLevel();
		game.level = 2;
		game.loadLevelMap();
		game.fastForward = true;
		player = game.players[0];
	}

	Trigger at(int x, int y) {
		return game.triggerManager.findTriggerAt(x, y);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.paint(g);
		}
	}

	void key(boolean down, int k) {
		Event e = new Event(null, down ? Event.KEY_PRESS : Event.KEY_RELEASE, null);
		if (down) {
			game.keyDown(e, k);
		} else {
			game.keyUp(e, k);
		}
	}

	void walk(int k, int n) {
		key(true, k);
		frames(n);
		key(false, k);
	}

	/**
	 * Counts live minis as particleType entries that are not negative; the tests clear a slot with
	 * -1.
	 */
	static int liveMinis(Trigger_MinisBoss boss) {
		int n = 0;
		for (int i = 0; i < boss.particleType.length; i++) {
			if (boss.particleType[i] >= 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void vacuumIsTakenAndDroppedWhereThePlayerFaints() {
		// Walking right for 60 frames from 140 picks up the vacuum.
		game.setPlayerPosition(140, 447);
		walk(Event.RIGHT, 60);
		assertTrue(player.vacuum);
		// Health below zero makes the player faint and drop the vacuum. Walking right again picks
		// it up where it fell.
		player.applyHealthDelta(-101.0);
		frames(300);
		assertFalse(player.vacuum);
		walk(Event.RIGHT, 100);
		assertTrue(player.vacuum);
	}

	@Test
	public void floatFormsCarryTheirRider() {
		Trigger form = at(320, 428);
		Trigger lift = at(640, 348);
		game.setPlayerPosition(300, 447);
		frames(10);
		game.setPlayerPosition((int) form.posX, 400);
		frames(40);
		// Once settled on the form, the player's offset from it must stay within 2 px over 100
		// more frames, and carryState must name the form by its listIndex.
		double dx = player.posX - form.posX;
		frames(100);
		assertEquals(form.listIndex, player.carryState);
		assertEquals(dx, player.posX - form.posX, 2.0);
		game.setPlayerPosition((int) lift.posX, 300);
		frames(60);
		double dy = player.posY - lift.posY;
		frames(100);
		assertEquals(lift.listIndex, player.carryState);
		assertEquals(dy, player.posY - lift.posY, 2.0);
	}

	@Test
	public void lavaAndRotatorHurt() {
		game.setPlayerPosition(1970, 447);
		walk(Event.RIGHT, 100);
		assertTrue(player.health < 85.0);
		player.health = 100.0;
		// Standing near the rotator at 832 must cost at least 10 health over 256 frames.
		game.setPlayerPosition(832, 447);
		frames(256);
		assertTrue(player.health <= 90.0);
	}

	@Test
	public void truckAndThrowerHurtAndAreKnockedOutFromAbove() {
		Trigger_Truck truck = (Trigger_Truck) at(1328, 428);
		Trigger_Thrower thrower = (Trigger_Thrower) at(1472, 288);
		game.setPlayerPosition(1000, 447);
		// Walking from 1000 past the truck and thrower must leave health at exactly 80.
		walk(Event.RIGHT, 200);
		assertEquals(80.0, player.health, 0.0);
		// A long pause keeps the truck in place while the player drops on it from y 360. Knocking
		// it out sets active and brings distance to 300.
		truck.pauseTicks = 1000;
		game.setPlayerPosition((int) truck.posX, 360);
		frames(60);
		assertTrue(truck.active);
		assertEquals(300.0, player.distance, 0.0);

		game.setPlayerPosition(1420, 447);
		player.health = 100.0;
		for (int i = 0; i < 1000 && player.health == 100.0; i++) {
			frames(1);
		}
		assertTrue(player.health < 100.0);
		// Steers toward the thrower's centre (posX + 16) with masks 8 (right) and 4 (left),
		// standing still within 4 px, until it is triggered.
		for (int i = 0; i < 2000 && !thrower.triggered; i++) {
			double x = thrower.posX + 16;
			game.inputMask = player.posX < x - 4 ? 8 : player.posX > x + 4 ? 4 : 0;
			frames(1);
		}
		assertTrue(thrower.triggered);
		game.inputMask = 0;
		frames(200);
		assertTrue(thrower.landed);
	}

	@Test
	public void buttonBStartsLiftCWhichCarriesThePlayerOverThePit() {
		Trigger_LiftCStart lift = (Trigger_LiftCStart) at(2424, 448);
		game.setPlayerPosition(2260, 447);
		// Standing at 2260 for 300 frames leaves the lift off; walking right into ButtonB switches
		// it on.
		frames(300);
		assertFalse(lift.switchOn);
		walk(Event.RIGHT, 40);
		assertTrue(lift.switchOn);
		game.setPlayerPosition(2380, 447);
		// Waits until the lift's path position is at x 2430, then walks right across the pit past
		// 2700 without dying.
		for (int i = 0; i < 1000 && lift.getPositionOnPath().x != 2430; i++) {
			frames(1);
		}
		walk(Event.RIGHT, 200);
		assertTrue(player.posX > 2700);
		assertFalse(player.dead);
	}

	@Test
	public void deathPitKills() {
		game.setPlayerPosition(2600, 447);
		frames(40);
		assertTrue(player.dead);
		// Falling into the pit costs one life and leaves 2.
		assertEquals(2, player.lives);
	}

	/** Walks into the ButtonB under each open lock; returns how many were open. */
	int closeOpenLocks(Trigger_MinisBoss boss) {
		int open = 0;
		for (int k = 0; k < 4; k++) {
			if (boss.locks[k].open) {
				open++;
				game.inputMask = 0;
				// The ButtonB for lock k stands at 3008 + 96k, so for k = 2 the player starts at
				// 3140, 60 px to its left.
				game.setPlayerPosition(3008 + 96 * k - 60, 447);
				walk(Event.RIGHT, 40);
				assertFalse(boss.locks[k].open);
			}
		}
		return open;
	}

	@Test
	public void bossFightEndsTheLevelWhenWon() {
		Trigger_MinisBoss boss = (Trigger_MinisBoss) at(2944, 288);
		game.setPlayerPosition(2790, 447);
		walk(Event.RIGHT, 40);
		assertTrue(player.vacuum);
		assertEquals(2, closeOpenLocks(boss));
		// While the minis scatter, go up to them and suck (Space); close locks that get bumped.
		for (int i = 0; i < 6000 && !game.levelAdvancePending; i++) {
			closeOpenLocks(boss);
			int mask = 0;
			if (boss.currentAction == Trigger_MinisBoss.ACTION_SCATTER) {
				// While scattering, the minis are aimed at 200 px right of the boss when idleTimer
				// % 200 is above 100, and 200 px left otherwise.
				double minis = boss.bossX + (boss.idleTimer % 200 > 100 ? 200 : -200);
				boolean right = minis > player.posX;
				// Mask 16 holds the suck key. The player steers into the window from minis - 46 to
				// minis - 34, and inside it taps toward the minis only when flipped shows it
				// facing away.
				mask = 16 | (player.posX < minis - 46 ? 8 : player.posX > minis - 34 ? 4
						: right == player.flipped ? (right ? 8 : 4) : 0);
			}
			game.inputMask = mask;
			frames(1);
		}
		assertTrue(game.levelAdvancePending);
		assertTrue(liveMinis(boss) <= 288);
	}

	@Test
	public void anOpenLockRespawnsMinisAndKeepsTheBossFighting() {
		Trigger_MinisBoss boss = (Trigger_MinisBoss) at(2944, 288);
		game.setPlayerPosition(2900, 447);
		frames(10);
		// Only lock 1 is open, every mini slot is emptied, and the boss is in scatter with
		// idleTimer 500. Within 3 frames it must switch to recover and respawn minis, and after
		// 100 more frames hold over 90.
		for (int k = 0; k < 4; k++) {
			boss.locks[k].open = k == 1;
		}
		for (int i = 0; i < boss.particleType.length; i++) {
			boss.particleType[i] = -1;
		}
		boss.currentAction = Trigger_MinisBoss.ACTION_SCATTER;
		boss.idleTimer = 500;
		frames(3);
		assertEquals(Trigger_MinisBoss.ACTION_RECOVER, boss.currentAction);
		assertTrue(liveMinis(boss) > 0);
		frames(100);
		assertEquals(Trigger_MinisBoss.ACTION_RECOVER, boss.currentAction);
		assertTrue(liveMinis(boss) > 90);
	}

	@Test
	public void aRiderOnLiftCAtItsFirstUpdateStaysOnIt() {
		// Placed on lift C at 2440, the player must stay within 8 px through the lift's first two
		// updates.
		game.setPlayerPosition(2440, 447);
		frames(2);
		assertEquals(2440, player.posX, 8.0);
	}

	@Test
	public void bossSendsEachActionChangeOnce() {
		Trigger_MinisBoss boss = (Trigger_MinisBoss) at(2944, 288);
		game.setPlayerPosition(2900, 447);
		frames(150); // 100 ticks idle, then the next action is chosen
		boss.reset(); // what writeTriggerData does after a send; the first ends the lock report
		// saveState()[4] carries the current action after the first reset and -1 after the second,
		// so each action change is sent once.
		assertEquals(boss.currentAction, boss.saveState()[4]);
		boss.reset();
		assertEquals(-1, boss.saveState()[4]);
	}

	@Test
	public void slamLeadsOnItsTargetsOwnSpeed() {
		Trigger_MinisBoss boss = (Trigger_MinisBoss) at(2944, 288);
		Player other = game.players[1];
		game.setPlayerPosition(2900, 447);
		frames(10);
		boss.currentAction = Trigger_MinisBoss.ACTION_SLAM;
		boss.attackTimer = 0;
		// The slam targets player 1. Player 0 moves at 5 and player 1 not at all, so with a lead
		// based on the target's own speed, the boss moves 1/32 of the way toward other.posX + 64
		// in one update.
		boss.targetIndex = 1;
		player.velX = 5.0;
		other.velX = 0.0;
		double x = boss.bossX;
		boss.update();
		assertEquals(x + (other.posX + 64 - x) / 32, boss.bossX, 1e-6);
	}

	@Test
	public void aWanderingMiniSlowOnlySidewaysKeepsItsFall() {
		Trigger_MinisBoss boss = (Trigger_MinisBoss) at(2944, 288);
		int p = boss.patternIndex;
		for (int k = 0; k < 2; k++) {
			boss.particleType[0] = 0;
			boss.seedIndex = 0;
			// Puts mini 0 2 px above the centre of pattern p's sprite, moving 0.1 sideways and 2.0
			// down. Both movePattern and updateParticles must leave the fall at 1.8.
			boss.particleState[0] = boss.patternOrigin[p].x + boss.sprites[p].width / 2;
			boss.particleState[1] = boss.patternOrigin[p].y + boss.sprites[p].height / 2 - 2;
			boss.particleState[2] = 0.1;
			boss.particleState[3] = 2.0;
			if (k == 0) {
				boss.movePattern(p, 1);
			} else {
				boss.updateParticles();
			}
			assertEquals(1.8, boss.particleState[3], 1e-9);
		}
	}

	@Test
	public void truckPicksItsSpeedFromTheTickAndBouncesWhoeverLandsOnIt() {
		Trigger_Truck truck = (Trigger_Truck) at(1328, 428);
		double[] speeds = new double[2];
		for (int k = 0; k < 2; k++) {
			// Both passes start from tick 99 with the target just passed, so equal speeds show the
			// next speed depends only on the tick.
			truck.tick = 99;
			truck.pauseTicks = 0;
			truck.speed = 1.25;
			truck.posX = truck.targetX + 1;
			truck.update(); // reaches its target and picks the next
			speeds[k] = truck.speed;
		}
		assertEquals(speeds[0], speeds[1], 0.0);

		Player other = game.players[1];
		// Player 1 drops onto the paused truck from 20 px above and is now 6 px above it with velY
		// 3. One update must activate the truck and put only that player into JumpState.
		truck.pauseTicks = 1000;
		other.posX = other.prevX = truck.posX;
		other.prevY = truck.posY - 20;
		other.posY = truck.posY - 6;
		other.velY = 3.0;
		truck.update();
		assertTrue(truck.active);
		assertTrue(other.state instanceof Player.JumpState);
		assertFalse(player.state instanceof Player.JumpState);
	}

	@Test
	public void lavaReturnsItsBufferWhenTheLevelIsLoadedAgain() {
		for (int i = 0; i < 8; i++) { // five lava in view each time, 32 buffers
			game.setPlayerPosition(1950, 447);
			frames(3);
			game.loadLevelMap();
		}
		game.setPlayerPosition(1950, 447);
		frames(3);
		// After eight reloads the lava in view still gets a buffer slot (not -1), so each reload
		// gave its buffers back.
		assertNotEquals(-1, ((Trigger_Lava) at(1984, 432)).slot);
	}

	@Test
	public void lavaWithALargerImageLoadedLaterGetsABufferItFits() throws Exception {
		game.setPlayerPosition(1950, 447);
		frames(3);
		java.io.File map = java.io.File.createTempFile("level", ".map");
		map.deleteOnExit();
		String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("codebase/maps/level2.map").toPath()), "UTF-8");
		java.nio.file.Files.write(map.toPath(), text.replace("anim lava_a 1 1 2 o p", "anim lava_a 2 2 2 oooo pppp").getBytes("UTF-8"));
		// Triggers are reset before the temporary map loads, and a new TriggerManager then builds
		// them from it.
		game.triggerManager.resetTriggers();
		game.mapLoader.loadLevel(map.toURI().toURL());
		game.triggerManager = new TriggerManager(game);
		game.triggerManager.loadTriggers(0);
		Trigger_Lava lava = (Trigger_Lava) at(1984, 432);
		assertTrue(lava.intersects(new java.awt.Rectangle(1800, 300, 448, 352)));
		assertEquals(64 * 64, lava.imageWidth * lava.imageHeight);
		assertTrue(lava.lavaImage.pixels.length >= 64 * 64);
	}

	@Test
	public void deathPitAndPainStripAreActiveOnlyNearTheirBand() {
		Trigger death = at(2432, 464);
		Trigger pain = at(1984, 416);
		// Each is touched up to 447 px below its y but not at 448.
		assertTrue(death.intersects(new java.awt.Rectangle(2500, 464 + 447, 0, 0)));
		assertFalse(death.intersects(new java.awt.Rectangle(2500, 464 + 448, 0, 0)));
		assertTrue(pain.intersects(new java.awt.Rectangle(2000, 416 + 447, 0, 0)));
		assertFalse(pain.intersects(new java.awt.Rectangle(2000, 416 + 448, 0, 0)));
	}
}
