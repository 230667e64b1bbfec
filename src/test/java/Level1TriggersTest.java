/*
 * Steps level 1 tick by tick without drawing and checks what its triggers do to the player.
 * prepare builds the engine's GameLevel once, adds two players with colors 1 and 2, and loads the
 * map; start resets the level before each test. run repeats the body of paint's tick loop with a
 * fixed input mask, put places only the local player, and first fetches a trigger by its class.
 * Some tests replace mapLoader.triggerEntries and call loadTriggers, so they build their own
 * triggers in place of the map's.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 as the game builds it from maps/level1.map, run tick by tick as GameLevel.paint does. */
public class Level1TriggersTest {
	/**
	 * Loaded once in prepare and shared, so each test depends on start resetting it.
	 */
	static GameLevel game;
	Player player;

	@BeforeClass
	public static void prepare() throws Exception {
		GameEngine engine = (GameEngine) new AppletHost("codebase").applet;
		engine.prepare();
		game = engine.game;
		game.players[0] = new Player(game);
		game.players[1] = new Player(game);
		game.players[0].color = 1;
		game.players[1].color = 2;
		game.players[0].refreshSprite();
		game.players[1].refreshSprite();
		game.loadMap("maps/level1.map");
		game.loadedSteps = 1;
	}

	@Before
	public void start() {
		// Each test starts from a reset level, with players[0] as the player it moves.
		game.resetLevel();
		player = game.players[0];
	}

	/** The body of paint's tick loop; stops when the level asks to advance. */
	void run(int ticks, int keys) {
		for (int i = 0; i < ticks && !game.levelAdvancePending; i++) {
			player.onGround = false;
			// Triggers near the player layer's screen position update before the player moves,
			// then springs and the camera follow. The keys are set last, so they act from the next
			// tick on.
			game.triggerManager.updateActiveTriggers(game.screenX[game.playerLayer], game.screenY[game.playerLayer]);
			player.update();
			player.updateSprings();
			game.updateCamera();
			player.setInput(keys);
		}
	}

	/** Moves only the local player (players[1] stays at Start2). */
	void put(int x, int y) {
		Player other = game.players[1];
		// The other player's position is saved first, and both its current and previous
		// coordinates are put back afterwards. It keeps its place even if setPlayerPosition moves
		// it too.
		double ox = other.posX, oy = other.posY;
		game.setPlayerPosition(x, y);
		other.posX = other.prevX = ox;
		other.posY = other.prevY = oy;
	}

	Trigger first(Trigger type) {
		// The argument only picks the class; the result is the first trigger of that class in the
		// level.
		return game.triggerManager.findTriggersOfSameType(type)[0];
	}

	@Test
	public void entriesBuildTheirTriggersAndSearchesFindTheirStops() {
		TriggerManager tm = game.triggerManager;
		assertEquals(64.0, player.posX, 0.0); // Start1 places the player and is not kept
		assertEquals(0, tm.findTriggersOfSameType(new Trigger_Start1()).length);
		assertEquals(3, tm.findTriggersOfSameType(new Trigger_Restart1()).length);
		// Tile type 33 covers the last pixel of cell (289, 56) with 8 px cells, but not the first
		// pixel of column 290.
		assertEquals(33, tm.getTileType(289 * 8 + 7, 56 * 8 + 7));
		assertEquals(-1, tm.getTileType(290 * 8, 56 * 8));
		assertEquals(5, tm.countTriggersOfType(33));
		// From (1792, 448) with type 24, a range of 1200 finds the stop at (1792, 352), while
		// argument 4 in place of 1 finds nothing.
		assertArrayEquals(new int[] { 1792, 352 }, tm.findNearestTo(24, 1792, 448, 1, 1200));
		assertEquals(0, tm.findNearestTo(24, 1792, 448, 4, 1200).length);
		assertEquals(0, tm.findNearestTo(24, 1792, 448, 1, 96).length); // 12 cells = 96 px is not < 96
		// The result is x, y pairs: two tiles of type 85 near (3660, 320).
		assertArrayEquals(new int[] { 3680, 320, 3840, 352 }, tm.findNearestTiles(85, 3660, 320, 16, 1000));
		Trigger_MinisMission mission = (Trigger_MinisMission) first(new Trigger_MinisMission());
		assertEquals(4, mission.path.length); // M, W1, W2, then back to W1
		assertEquals(1, mission.path[3].y);
		// a type with no class and an exit with no stop build nothing
		game.mapLoader.triggerEntries = new short[] { 29, 10, 50, 52, 20, 50 };
		// After this, the level has no LevelExitDown, so loadTriggers replaced the map's triggers
		// with these two entries alone.
		tm.loadTriggers(0);
		assertEquals(0, tm.findTriggersOfSameType(new Trigger_LevelExitDown()).length);
	}

	@Test
	public void pickupsAreTaken() {
		// Health is lowered first, so the refill to 100 shows the power-up was taken.
		player.health = 50;
		put(256, 380); // PowerUpR, taken falling onto it
		run(80, 0);
		assertEquals(100.0, player.health, 0.0);
		put(384, 380);
		run(80, 0);
		// Timers above 1400 after 80 ticks show the pickups at x 384 and x 4000 were taken.
		assertTrue(player.powerTimer > 1400);
		put(4000, 380);
		run(80, 0);
		assertTrue(player.sparkleTimer > 1400);
		put(420, 440); // ExtraLife, taken walking through
		// Mask 8 walks right, the same value the Level 2 tests use to steer right, for 60 ticks
		// through the extra life.
		run(60, 8);
		assertEquals(4, player.lives);
	}

	@Test
	public void laserHurtsUntilTheButtonSwitchesItOffAndOpensTheHatch() {
		// Walking right from 2420, the laser hurts and keeps the player left of 2460.
		put(2420, 440);
		run(60, 8);
		assertTrue(player.health < 100);
		assertTrue(player.posX < 2460);
		Trigger_LaserA laser = (Trigger_LaserA) first(new Trigger_LaserA());
		Trigger_MinisRelease release = (Trigger_MinisRelease) first(new Trigger_MinisRelease());
		assertFalse(release.active);
		// Walking from 2270 presses the button, which turns the laser off and activates the minis
		// release.
		put(2270, 440);
		run(60, 8);
		assertFalse(laser.active);
		assertTrue(release.active);
		put(2688, 440); // on the hatch: it opens and the player drops into the pit
		double low = 0;
		// Tracks the lowest point (largest y) reached over 600 single ticks.
		for (int i = 0; i < 600; i++) {
			run(1, 0);
			low = Math.max(low, player.posY);
		}
		assertTrue(low > 470); // the pit floor is at 480
	}

	@Test
	public void liftCarriesThePlayerUpAndBack() {
		put(1740, 440);
		double top = 999;
		// Tracks the highest point (smallest y) reached over 100 ticks on the lift.
		for (int i = 0; i < 100; i++) {
			run(1, 0);
			top = Math.min(top, player.posY);
		}
		assertEquals(352, top, 1.0);
		run(80, 0); // held 100 ticks at the top, then down again
		assertEquals(447, player.posY, 1.0);
	}

	@Test
	public void pushedBoxStopsAtTheDoorStop() {
		put(1220, 440);
		// The player pushes right for 400 ticks.
		run(400, 8);
		Trigger box = first(new Trigger_BoxA());
		assertEquals(1425, box.posX, 4.0); // centre kept 37 px left of the door stop
		assertEquals(447, box.posY, 1.0);
	}

	@Test
	public void jumperHurtsAndCanBeStomped() {
		Trigger_Jumper jumper = (Trigger_Jumper) first(new Trigger_Jumper());
		put(540, 440);
		for (int i = 0; i < 300 && player.health == 100; i++) {
			run(1, 8);
		}
		assertEquals(85.0, player.health, 0.0);
		assertFalse(jumper.knockedLoose);
		// Waits until the jumper is back on the ground: velY is 0 and jumperY is at least 440.
		for (int i = 0; i < 300 && (jumper.velY != 0 || jumper.jumperY < 440); i++) {
			run(1, 0);
		}
		// Falling onto the jumper from 10 px above, with velY 1, knocks it loose and brings
		// distance to 200.
		put((int) jumper.jumperX, (int) jumper.jumperY - 10);
		player.velY = 1.0;
		run(2, 0);
		assertTrue(jumper.knockedLoose);
		assertEquals(200.0, player.distance, 0.0);
	}

	@Test
	public void podHurtsFromTheSideAndFliesWhenLandedOn() {
		Trigger_PodStart pod = (Trigger_PodStart) first(new Trigger_PodStart());
		put(900, 440);
		for (int i = 0; i < 300 && player.health == 100; i++) {
			run(1, 8);
		}
		assertEquals(85.0, player.health, 0.0);
		assertFalse(pod.flying);
		// Landing on the pod from 30 px above starts it flying and throws the player upward
		// (negative velY).
		put(pod.position.x, pod.position.y - 30);
		player.velY = 1.0;
		run(1, 0);
		assertTrue(pod.flying);
		assertTrue(player.velY < 0);
	}

	@Test
	public void trampolinThrowsThePlayerUp() {
		// Dropped from y 360 onto the trampolin, the player must rise above y 250 within 150
		// ticks.
		put(1600, 360);
		double top = 999;
		for (int i = 0; i < 150; i++) {
			run(1, 0);
			top = Math.min(top, player.posY);
		}
		assertTrue(top < 250);
	}

	@Test(timeout = 10000)
	public void aTriggerWhoseUpdateFailsDoesNotStopTheOthers() {
		first(new Trigger_Restart1()).engine = null; // its update now throws on every call
		put(830, 440);
		run(1, 0);
		// Restart2 sets players[1]'s spawn x to 848 in the same tick, so the failing update did
		// not stop the loop.
		assertEquals(848, game.players[1].spawnPoint.x); // Restart2 beside it still ran
	}

	@Test(timeout = 10000)
	public void idleTriggersAllComingIntoViewAfterAPartScanAreEachActivatedOnce() {
		TriggerManager tm = game.triggerManager;
		// 51 entries of type 6 at row 50: the first at column 80 (x 640) and the other fifty at
		// column 125 (x 1000).
		short[] entries = new short[51 * 3];
		for (int i = 0; i < 51; i++) {
			entries[i * 3] = 6;
			entries[i * 3 + 1] = (short) (i == 0 ? 80 : 125);
			entries[i * 3 + 2] = 50;
		}
		game.mapLoader.triggerEntries = entries;
		tm.loadTriggers(0);
		// three scans of 50 far away leave the cursor at 48; two views of the 50 at x 1000 take two
		for (int viewX : new int[] { 3000, 3000, 3000, 900, 900 }) {
			tm.updateActiveTriggers(viewX, 400);
		}
		// Setting spawnPoint.x to -1 means only a trigger activated by the last update can make it
		// positive again.
		player.spawnPoint.x = -1;
		tm.updateActiveTriggers(680, 400); // the other 49 and the one at x 640 all in view
		assertTrue(player.spawnPoint.x > 0);
	}

	@Test
	public void farMinisTriggersStayIdle() {
		// At the level start the mission timer stays 0. At 3900 the nozzle's stamp stays 0, and it
		// moves only once the player stands at 3072.
		Trigger_MinisMission mission = (Trigger_MinisMission) first(new Trigger_MinisMission());
		Trigger_Minis_Nozzle_B blob = (Trigger_Minis_Nozzle_B) first(new Trigger_Minis_Nozzle_B());
		run(100, 0);
		assertEquals(0, mission.timer);
		put(3900, 440);
		run(100, 0);
		assertEquals(0, blob.stamp);
		put(3072, 440);
		run(100, 0);
		assertTrue(blob.stamp > 0);
	}

	@Test
	public void pipeMinisStateSurvivesALoadAndASave() {
		Trigger_Minis_Nozzle_C pipe = (Trigger_Minis_Nozzle_C) first(new Trigger_Minis_Nozzle_C());
		int[] state = pipe.saveState();
		// Two words of the saved state are changed, and loadState followed by saveState must
		// return the same array.
		state[0] = 5 * 32768;
		state[6] = 1 << 5; // a peer removed mini 5
		pipe.loadState(state);
		assertArrayEquals(state, pipe.saveState());
	}

	@Test
	public void anotherMiniTakesTheFocusWhenTheFocusedOneIsRemoved() {
		Trigger_MinisMission mission = (Trigger_MinisMission) first(new Trigger_MinisMission());
		put(3520, 300);
		// Ticks until the mission focuses a mini (focusIndex no longer -1), for at most 1000
		// ticks.
		for (int i = 0; i < 1000 && mission.focusIndex == -1; i++) {
			run(1, 0);
		}
		int[] state = mission.saveState();
		// From word 4 on, each mini has one bit, 32 per int: index >> 5 picks the word and index &
		// 31 picks the bit. For focusIndex 37, that is word 5, bit 5.
		state[4 + (mission.focusIndex >> 5)] = 1 << (mission.focusIndex & 31);
		mission.loadState(state); // a peer removed the focused mini
		run(500, 0);
		// After 500 ticks the focused slot must hold a live mini, meaning slotState is not
		// negative.
		assertTrue(mission.slotState[mission.focusIndex] >= 0);
	}

	@Test
	public void boxAndTrampolinAreSilentUntilMovedAndABoxPushesRightOnlyTheBoxOnTop() {
		Trigger_BoxA box = (Trigger_BoxA) first(new Trigger_BoxA());
		Trigger_Trampolin trampolin = (Trigger_Trampolin) first(new Trigger_Trampolin());
		put(1400, 440);
		run(1, 0);
		// One tick beside them without moving them leaves both the box's effect timer and the
		// trampolin's sound timer at 0.
		assertEquals(0, box.effectTimer);
		assertEquals(0, trampolin.soundTimer);
		// a second box beside the first and 8 px higher is only kept apart, not pushed along
		game.mapLoader.triggerEntries = new short[] { 40, 160, 55, 40, 168, 54 };
		game.triggerManager.loadTriggers(0);
		Trigger[] boxes = game.triggerManager.findTriggersOfSameType(box);
		put(1220, 440);
		double gap = 0;
		for (int i = 0; i < 60; i++) {
			run(1, 8);
			// Tracks the largest x gap between the two boxes while pushing. A gap that peaks at
			// exactly 68 means the second box is only kept apart, never shoved further.
			gap = Math.max(gap, boxes[1].posX - boxes[0].posX);
		}
		assertEquals(68, gap, 0.0);
		assertTrue(boxes[0].posX > 1300);
	}

	@Test
	public void aFlyingPodIgnoresThePeersIdleTick() {
		Trigger_PodStart pod = (Trigger_PodStart) first(new Trigger_PodStart());
		put(900, 440);
		run(1, 0);
		// One tick at 900 first, then the player lands on the pod from 30 px above so that it
		// flies.
		put(pod.position.x, pod.position.y - 30);
		player.velY = 1.0;
		run(5, 0);
		assertTrue(pod.flying);
		double x = pod.podX;
		// A peer state carrying a later tick must leave a flying pod's x unchanged.
		pod.loadState(new int[] { pod.tick + 200 });
		assertEquals(x, pod.podX, 0.0);
	}

	@Test
	public void theExitIsActiveOnlyNearItsStrip() {
		Trigger exit = first(new Trigger_LevelExitDown());
		int x = (int) exit.posX, y = (int) exit.posY;
		// The exit counts as touched up to 447 px below its y, but not at 448.
		assertTrue(exit.intersects(new java.awt.Rectangle(x, y + 447, 0, 0)));
		assertFalse(exit.intersects(new java.awt.Rectangle(x, y + 448, 0, 0)));
	}

	@Test
	public void theJumpersShadowSitsOnTheGroundAtAnyHeight() {
		Trigger_Jumper jumper = (Trigger_Jumper) first(new Trigger_Jumper());
		int[] y = new int[2];
		for (int k = 0; k < 2; k++) {
			// Two jumper heights one pixel apart must put the shadow's draw command at the same y.
			jumper.jumperY = 446 + k;
			DrawCommandQueue.clearCommands();
			jumper.draw();
			y[k] = ((DrawCommandQueue.SpriteDrawCommand) DrawCommandQueue.commandTree[9][9][9][9]).y;
		}
		assertEquals(y[0], y[1]);
	}

	@Test
	public void aWideTrampolinStopsBesideTheDoorStopOnItsRight() throws Exception {
		java.io.File map = java.io.File.createTempFile("level", ".map");
		map.deleteOnExit();
		String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("codebase/maps/level1.map").toPath()), "UTF-8");
		// A temporary copy of the map widens the trampolin animation to two tiles per frame.
		java.nio.file.Files.write(map.toPath(), text.replace("anim Trampolin 1 1 8 t t t t t", "anim Trampolin 2 1 8 tt tt tt tt tt").getBytes("UTF-8"));
		game.mapLoader.loadLevel(map.toURI().toURL());
		game.mapLoader.triggerEntries = new short[] { 64, 200, 55, 54, 216, 54 };
		Trigger_Trampolin.doorStops = null; // kept from the first level loaded
		game.triggerManager.loadTriggers(0);
		Trigger trampolin = first(new Trigger_Trampolin());
		put(1540, 440);
		run(200, 8);
		assertEquals(1748 - 4 - 64, trampolin.posX, 0.0); // 4 px short of the stop's centre
	}
}
