/*
 * Plays the game through the engine's own input and paint calls: the engine and level are built
 * once for the class, start() resets the level before each test, and frames(n) paints the current
 * screen n times into a shared image. Tests check player fields, screen and menu states and
 * sampled pixels of that image. Because engine and game are shared, tests put back flags such as
 * enteredHighscore and netConnection; the two-player tests talk to the game over a loopback
 * socket.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The one-player game as GameEngine builds it, on the shipped maps, one tick per frame. */
public class GameFlowTest {
	static GameEngine engine;
	static GameLevel game;
	/**
	 * Every frame is painted into this image; pixel() reads it back without the alpha byte.
	 */
	static BufferedImage screen = new BufferedImage(540, 276, BufferedImage.TYPE_INT_RGB);
	Player player;

	@BeforeClass
	public static void load() throws Exception {
		engine = (GameEngine) new AppletHost("codebase").applet;
		// prepare() sets engine.game, so game is read only after it.
		engine.prepare();
		engine.menuScreen.loadSprites();
		game = engine.game;
		game.loadAssets();
	}

	/** What the menu's OK button does after Start. */
	@Before
	public void start() {
		game.resetLevel();
		engine.currentScreen = game;
		game.fastForward = true;
		player = game.players[0];
		// 60 frames let the player settle; the tests then expect it on the floor at y 448.
		frames(60);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			Graphics g = screen.getGraphics();
			engine.currentScreen.paint(g);
			g.dispose();
		}
	}

	void key(int key, boolean down) {
		// KEY_ACTION is the event id for arrow and function keys, and KEY_ACTION_RELEASE for their
		// release.
		Event e = new Event(null, down ? Event.KEY_ACTION : Event.KEY_ACTION_RELEASE, null);
		if (down)
			engine.keyDown(e, key);
		else
			engine.keyUp(e, key);
	}

	/** Press and release; F1..F3 are the HUD buttons. */
	void press(int key) {
		key(key, true);
		key(key, false);
		frames(1);
	}

	void click(int x, int y) {
		engine.mouseDown(new Event(null, Event.MOUSE_DOWN, null), x, y);
		engine.mouseUp(new Event(null, Event.MOUSE_UP, null), x, y);
		frames(1);
	}

	int pixel(int x, int y) {
		return screen.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void playerStandsOnTheFloorIsStoppedByTheWallAndTheCameraFollows() {
		assertTrue(player.onGround);
		assertEquals(448.0, player.posY, 1.0);
		key(Event.RIGHT, true);
		frames(250);
		key(Event.RIGHT, false);
		assertTrue(player.posX > 300);
		// The view trails the player by about 160 px, within a 64 px tolerance.
		assertEquals(player.posX - 160, game.viewX, 64);
		key(Event.LEFT, true);
		frames(400);
		key(Event.LEFT, false);
		// The map's left edge is a wall: the side probes stop the player's centre 31 px from it.
		assertEquals(31.0, player.posX, 1.0);
		assertEquals(448.0, player.posY, 1.0);
		assertEquals(0.0, game.viewX, 1.0);
	}

	@Test
	public void heldJumpChargesHigherThanATap() {
		key(Event.UP, true);
		frames(2);
		key(Event.UP, false);
		double tap = 448;
		for (int i = 0; i < 150; i++, frames(1))
			tap = Math.min(tap, player.posY);
		frames(60);
		key(Event.UP, true);
		double held = 448;
		for (int i = 0; i < 150; i++, frames(1))
			held = Math.min(held, player.posY);
		key(Event.UP, false);
		assertTrue(448 - tap > 60);
		// A tap rises over 60 px; holding UP reaches over 30 px higher.
		assertTrue(tap - held > 30);
	}

	@Test
	public void hudShowsPointsEnergyAndLives() throws Exception {
		int[] font = new int[70 * 11];
		// The points font strip is 70 x 11: digit d's glyph starts at column d * 7, and each check
		// samples its column 3, row 5.
		new PixelGrabber(engine.pointsFontImage, 0, 0, 70, 11, font, 0, 70).grabPixels();
		int energyTop = pixel(92, 60);
		int livesTop = pixel(65, 40);
		engine.livesAnimTimer = 0;
		player.distance = 305;
		player.applyHealthDelta(-50.0);
		player.lives = 2;
		frames(60);
		// Ten 7 px slots from x 26: 305 fills the last three, the slots before stay black.
		assertEquals(0, pixel(26 + 6 * 7 + 3, 18));
		// 305 puts 3, 0 and 5 in slots 7, 8 and 9, each checked at the slot's x + 3 on row 18.
		assertEquals(font[3 * 7 + 3 + 5 * 70] & 0xFFFFFF, pixel(26 + 7 * 7 + 3, 18));
		assertEquals(font[0 * 7 + 3 + 5 * 70] & 0xFFFFFF, pixel(26 + 8 * 7 + 3, 18));
		assertEquals(font[5 * 7 + 3 + 5 * 70] & 0xFFFFFF, pixel(26 + 9 * 7 + 3, 18));
		// Half the energy bar and the top one of three lives are covered by the scoreboard.
		assertNotEquals(energyTop, pixel(92, 60));
		assertEquals(energyTop, pixel(92, 200));
		assertNotEquals(livesTop, pixel(65, 40));
		assertEquals(livesTop, pixel(65, 100));
	}

	@Test
	public void pauseMuteAndExitButtonsWorkByClickAndByFunctionKeys() {
		int pauseUp = pixel(464, 144);
		engine.mouseDown(new Event(null, Event.MOUSE_DOWN, null), 464, 144);
		frames(1);
		// While the button is held its image changes; release restores it, and the click has
		// paused the game.
		assertNotEquals(pauseUp, pixel(464, 144));
		engine.mouseUp(new Event(null, Event.MOUSE_UP, null), 464, 144);
		frames(1);
		assertEquals(pauseUp, pixel(464, 144));
		assertTrue(game.paused);
		double x = player.posX;
		key(Event.RIGHT, true);
		frames(30);
		key(Event.RIGHT, false);
		// While paused, the held RIGHT key does not move the player.
		assertEquals(x, player.posX, 0.0);
		press(Event.F1);
		assertFalse(game.paused);
		click(464, 181);
		assertTrue(game.muted);
		press(Event.F2);
		assertFalse(game.muted);
		press(Event.F1);
		// F1 unpauses first, then F3 exits to the credits.
		press(Event.F3);
		assertTrue(engine.currentScreen instanceof CreditsScene);
		// A new game is not left paused.
		start();
		assertFalse(game.paused);
		key(Event.RIGHT, true);
		frames(30);
		key(Event.RIGHT, false);
		assertTrue(player.posX > 80);
		click(464, 218);
		assertTrue(engine.currentScreen instanceof CreditsScene);
	}

	@Test
	public void losingAllEnergyCostsALifeAndRespawnsAtTheLastRestartPoint() {
		// Restart1 at cell (104, 55) becomes the spawn point once it is near the view.
		game.setPlayerPosition(850, 440);
		frames(60);
		// 104 cells of 8 px: 104 * 8 = 832, and row 55 gives 440.
		assertEquals(832, player.spawnPoint.x);
		player.applyHealthDelta(-150.0);
		assertTrue(player.dead);
		// The death has already taken a life, leaving 2.
		assertEquals(2, player.lives);
		int frames = 0;
		// Up to 1000 frames for the respawn, so a stuck death fails the test instead of hanging
		// it.
		while (player.dead && frames++ < 1000)
			frames(1);
		assertFalse(player.dead);
		assertEquals(832.0, player.posX, 0.0);
		// The player returns at the spawn point's x with full health.
		assertEquals(100.0, player.health, 0.0);
		assertTrue(engine.currentScreen == game);
	}

	@Test
	public void gameOverPlaysTheCreditsAndEndsOnTheResultScreen() {
		player.lives = 0;
		// With no lives left, this death ends the game.
		player.die();
		int frames = 0;
		while (engine.currentScreen == game && frames++ < 1000)
			frames(1);
		assertTrue(engine.currentScreen instanceof CreditsScene);
		// Space on the credits returns to the menu's result screen.
		engine.currentScreen.keyDown(new Event(null, Event.KEY_PRESS, null), ' ');
		assertSame(engine.menuScreen, engine.currentScreen);
		assertEquals(MenuScreen.STATE_RESULT_LOSE, engine.menuScreen.state);
		// Spil igen leads to the help screen with Start, Tilbage to the mode choice.
		press(Event.F1);
		assertEquals(MenuScreen.STATE_LOADING_HELP, engine.menuScreen.state);
		engine.menuScreen.setState(MenuScreen.STATE_RESULT_LOSE);
		press(Event.F3);
		assertEquals(MenuScreen.STATE_MODE_SELECT, engine.menuScreen.state);
	}

	@Test
	public void levelExitShowsTheHandOffScreenWithItsLoadingBarThenLevel2() {
		// Placed near the level's exit; within 300 frames the game hands over to the menu.
		game.setPlayerPosition(4120, 440);
		int frames = 0;
		while (engine.currentScreen == game && frames++ < 300)
			frames(1);
		assertEquals(2, game.level);
		assertSame(engine.menuScreen, engine.currentScreen);
		assertEquals(MenuScreen.STATE_MINIS_RELEASED, engine.menuScreen.state);
		press(Event.F1);
		assertEquals(MenuScreen.STATE_LEVEL_2_LOADING, engine.menuScreen.state);
		// The full bar (every asset loaded) is drawn, then level 2 starts at its Start1.
		assertEquals(0x188c96, pixel(110 + 200, 13 + 105));
		assertSame(game, engine.currentScreen);
		assertEquals(2, game.level);
		assertEquals(64.0, player.posX, 0.0);
		assertEquals(440.0, player.posY, 0.0);
	}

	@Test
	public void resultScreenMatchesHowTheGameEnded() {
		// The boss's end on level 2 advances to level 3, which plays the credits.
		game.level = 2;
		game.levelAdvancePending = true;
		frames(2);
		assertTrue(engine.currentScreen instanceof CreditsScene);
		engine.currentScreen.mouseDown(new Event(null, Event.MOUSE_DOWN, null), 10, 10);
		assertEquals(MenuScreen.STATE_RESULT_FINISH, engine.menuScreen.state);
		engine.gameServer.enteredHighscore = true;
		engine.menuScreen.chooseResultState();
		assertEquals(MenuScreen.STATE_RESULT_FINISH_WIN, engine.menuScreen.state);
		game.level = 2;
		engine.menuScreen.chooseResultState();
		assertEquals(MenuScreen.STATE_RESULT_WIN, engine.menuScreen.state);
		// engine is shared by every test, so the highscore flag is put back.
		engine.gameServer.enteredHighscore = false;
	}

	Socket ours;

	/** Joins the game to a direct socket as the inviting player; returns the other player's end. */
	Socket twoPlayer() throws Exception {
		// Port 0 takes any free loopback port; closing the server socket leaves both connected
		// sockets open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			ours = server.accept();
			game.connect(ours, true);
			other.setSoTimeout(5000);
			// The 5 s read timeout makes a missing packet or close fail the read instead of
			// blocking.
			return other;
		}
	}

	@Test(timeout = 20000)
	public void aChatLineWaitsForThePacketBeingSent() throws Exception {
		Socket other = twoPlayer();
		DataInputStream in = new DataInputStream(other.getInputStream());
		// The first short the game sends after connect is 12.
		assertEquals(12, in.readShort());
		Thread chat = new Thread(() -> game.sendChatMessage("hej"));
		// sendPacket holds the connection while it writes a packet.
		synchronized (game.netConnection) {
			chat.start();
			Thread.sleep(300);
			// Nothing arrives while the test holds the connection's lock, so the chat thread waits
			// for it.
			assertEquals(0, in.available());
		}
		chat.join();
		assertEquals(11, in.readShort());
		// Packet 11 carries the length of "hej", 3, then its characters as 2-byte chars.
		assertEquals(3, in.readInt());
		assertEquals('h', in.readChar());
		other.close();
		// Cleared so later tests do not use the closed connection.
		game.netConnection = null;
	}

	@Test(timeout = 20000)
	public void theDirectSocketClosesWhenEitherPlayerLeaves() throws Exception {
		Socket other = twoPlayer();
		other.close();
		// Polls for up to 100 * 50 ms = 5 s for our end to close after the other one leaves.
		for (int i = 0; i < 100 && !ours.isClosed(); i++)
			Thread.sleep(50);
		assertTrue(ours.isClosed());
		game.netConnection = null;

		other = twoPlayer();
		frames(5);
		press(Event.F3);
		assertTrue(engine.currentScreen instanceof CreditsScene);
		InputStream in = other.getInputStream();
		// Reads to end of stream: the game closes its end on exit, or the 5 s timeout fails the
		// test.
		while (in.read() != -1)
			;
		other.close();
	}
}
