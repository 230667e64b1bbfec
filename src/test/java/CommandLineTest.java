/*
 * Feeds typed lines into GameLevel.keyDown, one KEY_PRESS per character ended by ENTER, on an
 * engine that prepare() builds without loading assets. The tests cover speech bubbles, the lock on
 * commands and the phrase that lifts it, each command's parsing and limits, and glyph widths in
 * CommandLine's font strip.
 */
import static org.junit.Assert.*;

import java.awt.Event;

import lorvalio.graphics.Sprite;
import lorvalio.math.DampedSpring;
import org.junit.Before;
import org.junit.Test;

public class CommandLineTest {
	static final String PHRASE = "lille hund fra mars";
	AppletHost host;
	GameEngine engine;
	GameLevel game;

	@Before
	public void setUp() throws Exception {
		host = new AppletHost("codebase");
		engine = (GameEngine) host.applet;
	}

	/** The engine as prepare() builds it, with the two players loadAssets would add. */
	void start() {
		engine.prepare();
		engine.energy = new DampedSpring();
		game = engine.game;
		game.players[0] = new Player(game);
		game.players[1] = new Player(game);
	}

	void press(int key) {
		game.keyDown(new Event(null, Event.KEY_PRESS, null), key);
	}

	void type(String line) {
		for (int i = 0; i < line.length(); i++) {
			press(line.charAt(i));
		}
		press(Event.ENTER);
	}

	@Test
	public void enterShowsTheLineAsBubbleOverLocalPlayer() {
		start();
		type("Hej med dig");
		assertEquals("Hej med dig", game.speechQueueB.lastElement());
		assertEquals("", game.commandLine.getText());
		assertFalse(game.commandLine.highlightOn);
		press(Event.UP);
		assertEquals(1, game.inputMask);
	}

	@Test
	public void lockedCommandsAreSentAsTextUntilThePhraseIsTyped() {
		start();
		type("Slowmo=on");
		assertFalse(game.fastForward);
		assertEquals("Slowmo=on", game.speechQueueB.lastElement());
		// Typed in upper case, the phrase still unlocks.
		type(PHRASE.toUpperCase());
		assertFalse(game.commandLine.commandsLocked);
		type("slowmo=on");
		assertTrue(game.fastForward);
		// Two entries, the locked command and the phrase line; the command run after unlocking
		// adds none.
		assertEquals(2, game.speechQueueB.size());
	}

	@Test
	public void cheatParameterUnlocksCommands() {
		host.params.put("cheat", PHRASE);
		start();
		type("Exit now");
		assertTrue(game.exitRequested);
	}

	@Test
	public void commandsParseValuesAndApplyTheirLimits() {
		start();
		game.commandLine.commandsLocked = false;
		type("Energy=150");
		assertEquals(100.0, game.players[0].health, 0.0);
		type("Energy=-5");
		type("Energy=x");
		// After -5 and the unparsable x, health is 1.
		assertEquals(1.0, game.players[0].health, 0.0);
		type("Level=9");
		// Level 9 is held to 3 and flags a restart.
		assertEquals(3, game.level);
		assertTrue(game.restartPending);
		type("SleepTime=5000");
		type("SleepTime= 20");
		// activeDelay ends at 1000, so the line with a space before 20 does not set 20.
		assertEquals(1000, engine.activeDelay);
		type("Gearing=20,2.5");
		type("Gearing=3");
		assertEquals(2.5, game.zoomStepX[15], 0.0);
		assertEquals(1.0, game.zoomStepX[3], 0.0);
		type("Layer=2,off");
		// Switching off layer 2 clears bit value 4: 31 - 4 = 27; på turns it back on.
		assertEquals(27, game.layerMask);
		type("Layer=2,på");
		assertEquals(31, game.layerMask);
		type("GotVac=1");
		assertTrue(game.players[0].vacuum);
		type("ShieldTime=20000");
		type("MoveFastTime=20000");
		assertEquals(10000, game.players[0].sparkleTimer);
		// Both times are capped at 10000.
		assertEquals(10000, game.players[0].powerTimer);
		type("ShieldTime=-4");
		assertEquals(0, game.players[0].sparkleTimer);
		// Executed commands add nothing to the speech queue.
		assertEquals(0, game.speechQueueB.size());
	}

	@Test
	public void lastGlyphOfTheFontStripEndsAtTheRightEdge() {
		// "B" (the second glyph) is one column wide, with one or no blank column after it
		CommandLine line = new CommandLine(null, null);
		line.setFont(new Sprite(5, 1, new int[] {-1, 0, 0, -1, 0}));
		assertEquals(3, line.measureText("B"));
		// With the strip ending just after the second marker, the width is still 3.
		line.setFont(new Sprite(4, 1, new int[] {-1, 0, 0, -1}));
		assertEquals(3, line.measureText("B"));
	}
}
