import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.fastmemsprite.PixelBlender;
import lorvalio.graphics.image.png.PngDecoder;
import lorvalio.graphics.Sprite;
import lorvalio.math.Projection;
import lorvalio.math.DampedSpring;

import netscape.security.PrivilegeManager;

/**
 * The main gameplay screen.
 *
 * <p>{@link #players}[0] is always the <em>local</em> player; {@code players[1]} is the
 * <em>remote</em> player whose state is received over the network via
 * {@link NetworkConnection}.</p>
 */
class GameLevel extends Scene {
	int level = 1;
	double shakeX = 0.0;
	double shakeY = 0.0;
	double shakeDecay = 0.1;
	boolean levelAdvancePending = false;
	boolean networkActive = false;
	int loadStep = 0;
	int playerLayer = 2;
	int[] spriteIds = new int[16];
	/** Parallax scroll factor of each layer. */
	double[] zoomStepX;
	int[] layerX;
	int layerMask;
	int layerMaskCache;
	int[] screenX;
	int[] screenY;
	boolean spriteSorting;
	boolean debugMode;
	boolean frozen;

	DampedSpring cameraX;
	DampedSpring cameraY;

	/** 320×224 pixel buffer – the entire game world is rendered here before blitting to screen. */
	PixelBuffer screenBuffer;
	PixelBuffer hudBuffer;
	boolean hudDirty;
	CommandLine commandLine;
	Sprite hudSprite;
	CommandLine bubbleFont;
	PixelBuffer bubbleBufferA;
	PixelBuffer bubbleBufferB;
	Sprite bubbleImage;
	Sprite bubbleSpriteA;
	Sprite bubbleSpriteB;
	String speechTextA;
	String speechTextB;
	int speechTimerB;
	int speechTimerA;
	Vector speechQueueA;
	Vector speechQueueB;
	/**
	 * Player entities. Index 0 = local, index 1 = remote (network-driven).
	 */
	Player[] players;
	/** Copies tiles from the {@link TileCache} into the screen buffer. */
	SceneRenderer sceneRenderer;
	/** Loads level map files. */
	TileMap mapLoader;
	TileCache scene;
	TriggerManager triggerManager;
	DrawCommandQueue spriteRenderer;
	Sprite smokeImage;
	Accumulator tickAccumulator;
	SpriteBank gnistSprite;
	int frameCount;
	int spawnCounter;
	int deathCounter;
	boolean firstFrame;
	boolean canRespawn;
	boolean fastForward;
	int lastSignal;
	double worldScaleX;
	double worldScaleY;
	Projection physicsMath;
	/** Camera position. */
	double viewX;
	double viewY;
	long lastFpsTime;
	/** Key bits: 1 up, 2 down, 4 left, 8 right, 16 space, 32 control. */
	int inputMask;
	int remoteInputMask;
	boolean shiftHeld;
	boolean firstTick;
	int timeSampleCount;
	long lastTickTime;
	/** Ring buffer of the last 8 frame-time samples (ms). */
	long[] tickHistory;
	double averageFrameTime;
	double[] positionHistory;
	int historyHead;
	int historyLength;
	/** Peer clock time sent with its last player state. */
	long remoteTime;
	volatile int loadedSteps;
	volatile int loadProgress;
	volatile int spriteLoadProgress;
	volatile boolean peerRequestedState;
	volatile boolean frameReady;
	volatile boolean waitingForNetwork;
	boolean restartPending;
	boolean initialized;
	long elapsedBase;
	private int respawnTimer;
	private boolean respawnReset;
	/** Fixed camera target held while the respawn timer runs. */
	double cameraResetX;
	double cameraResetY;
	double shakeSign;
	int sentLevel;
	/** Level number set by the remote host in a {@link #PACKET_LEVEL_SYNC} packet. */
	int remoteLevel;
	/** True while the last state was sent with both players on the same level. */
	boolean remoteReady;
	static final int PACKET_NOOP = 0;
	static final int PACKET_PING_REQUEST = 1;
	static final int PACKET_TIME_STAMP = 2;
	static final int PACKET_PLAYER_STATE = 3;
	static final int PACKET_TRIGGER_EVENT = 4;
	static final int PACKET_STAND_STATE = 5;
	static final int PACKET_LEFT_STATE = 6;
	static final int PACKET_RIGHT_STATE = 7;
	static final int PACKET_JUMP_STATE = 8;
	static final int PACKET_LEAP_STATE = 9;
	static final int PACKET_AIR_STATE = 10;
	static final int PACKET_CHAT_MESSAGE = 11;
	static final int PACKET_STATE_REQUEST = 12;
	static final int PACKET_FAINT_STATE = 13;
	/** Level number sync. */
	static final int PACKET_LEVEL_SYNC = 14;
	public long clockBase;
	NetworkConnection netConnection;
	boolean exitRequested;
	boolean redrawHud;
	/** Pause, mute and exit buttons, two frames each. */
	Sprite[][] buttonImages;
	int[] buttonStates;
	boolean paused;
	boolean muted;
	boolean tempFlag;

	/** Animate particle colours and recolor lasers before each frame. */
	void updateEffects() {
		Trigger_Smoke.renderSmoke(smokeImage);
		Trigger_LaserA.recolorLaser(mapLoader.spriteBank);
	}

	public boolean lostFocus(Event event, Object arg) {
		inputMask = 0;
		firstTick = true;
		return true;
	}

	public boolean gotFocus(Event event, Object arg) {
		firstTick = true;
		return true;
	}

	void loadAssets() {
		muted = false;
		paused = false;
		loadedSteps = 0;
		loadProgress = 0;

		// Fonts plus the two players' sprites.
		commandLine.loadFontImage("gfx/Font_VerdanaTech_Bold.gif");
		loadProgress++;
		bubbleFont.loadFontImage("gfx/Font_Verdanabubble_Bold.gif");
		loadProgress++;
		players[0] = new Player(this);
		players[1] = new Player(this);
		players[0].color = 1;
		players[1].color = 2;
		players[0].refreshSprite();
		loadProgress++;
		players[1].refreshSprite();
		loadProgress++;

		// HUD buttons – each needs OFF and ON frames.
		SpriteBank buttonBank = resources.getSprite("sprites/game_buttons.sprite");
		loadProgress++;
		buttonImages[0][0] = buttonBank.getImage(buttonBank.findIndex("pause_knap"), 0);
		buttonImages[0][1] = buttonBank.getImage(buttonBank.findIndex("pause_knap"), 1);
		buttonImages[1][0] = buttonBank.getImage(buttonBank.findIndex("mute_knap"), 0);
		buttonImages[1][1] = buttonBank.getImage(buttonBank.findIndex("mute_knap"), 1);
		buttonImages[2][0] = buttonBank.getImage(buttonBank.findIndex("exit_knap"), 0);
		buttonImages[2][1] = buttonBank.getImage(buttonBank.findIndex("exit_knap"), 1);
		loadSmokeImage();
		gnistSprite = resources.getSprite("sprites/gnist.sprite");
		loadProgress++;

		// Sprite banks for level 1.
		resources.getSprite("sprites/chokoblob.sprite");
		loadProgress++;
		resources.getSprite("sprites/jumper.sprite");
		loadProgress++;
		resources.getSprite("sprites/minis.sprite");
		loadProgress++;
		resources.getSprite("sprites/pod.sprite");
		loadProgress++;
		resources.getSprite("sprites/powerups.sprite");
		loadProgress++;

		// Map 1.
		loadMap("maps/level1.map");
		loadProgress++;
		loadedSteps++;

		// Overlay sprites.
		resources.getSprite("sprites/logo.sprite");
		resources.getSprite("sprites/gameover.sprite");
		resources.getSprite("sprites/extra_life.sprite");
		spriteLoadProgress++;

		// Level 2 sprite banks and map.
		resources.getSprite("sprites/vac_red.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/vac_yellow.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/wacuum_cleaner.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/truck.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/thrower.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/rotator.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/blob.sprite");
		spriteLoadProgress++;
		resources.getSprite("sprites/boss.sprite");
		spriteLoadProgress++;
		loadMap("maps/level2.map");
		spriteLoadProgress++;
		loadedSteps++;
	}

	/** Swap player colors/sprites. */
	void swapPlayerStates() {
		players[0].color = 2;
		players[0].refreshSprite();
		players[1].color = 1;
		players[1].refreshSprite();
	}

	/** Redraw the command-line strip when it changed or a full redraw is due. */
	void drawCommandLine(Graphics g) {
		if (!commandLine.rendered || engine.fullRedraw) {
			commandLine.renderTextWhite();
			hudBuffer.drawImage(g, 110, 247, engine);
		}
	}

	/** Tick animation/physics state on the active level's triggers. */
	void updateLevelTriggers() {
		if (level == 2) {
			Trigger_FloatForm.advancePhase();
			Trigger_FloatFormVert.advancePhase();
			Trigger_Lava.advancePhase();
			Trigger_Rotator.advanceAnimation();
		}
	}

	/** Load the visible tile regions of each enabled layer. */
	void loadLayerRegions() {
		int mask = this.layerMaskCache;
		boolean first = true;
		for (int layer = 0, i = 0;; ++i) {
			if ((mask & 1) == 1) {
				if (first) {
					scene.loadRegion(spriteIds[i], layer, screenX[i] >> 5, screenY[i] >> 5);
					first = false;
				} else {
					scene.loadRegionWithFlags(spriteIds[i], layer, screenX[i] >> 5, screenY[i] >> 5);
				}
				layer++;
			}
			mask >>= 1;
			if (i >= 16 - 1) {
				break;
			}
		}
	}

	/** Give both players their starting colors. */
	void resetPlayerStates() {
		players[0].color = 1;
		players[0].refreshSprite();
		players[1].color = 2;
		players[1].refreshSprite();
	}

	/** Break {@code text} to fit {@code width} px and draw the first line centered
	 *  at ({@code x},{@code y}). Returns whatever could not fit. */
	String wrapText(PixelBuffer buffer, int x, int y, int width, String text) {
		int lineWidth = 0;
		int breakWidth = 0;
		String line = "";
		String current = "";
		int breakFound = 0;
		int charWidth = 0;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			charWidth = bubbleFont.getGlyphAdvance(ch);
			if (lineWidth + charWidth >= width) {
				if (breakFound == 0) {
					line = current;
					breakWidth = lineWidth;
					breakFound = 1;
				}
				break;
			}
			if (ch == ' ') {
				breakWidth = lineWidth;
				line = new String(current);
				breakFound = 1;
			}
			lineWidth += charWidth;
			current = new StringBuffer().append(current).append(ch).toString();
		}
		if (breakFound == 0) {
			line = current;
			breakWidth = lineWidth;
		} else if (lineWidth + charWidth < width) {
			line = current;
			breakWidth = lineWidth;
		}
		bubbleFont.drawText(buffer, line, x + (width - breakWidth) / 2, y);
		return text.substring(line.length()).trim();
	}

	/** Milliseconds since {@link #clockBase}, never negative. */
	long getElapsedTime() {
		long elapsed = System.currentTimeMillis() - clockBase;
		if (elapsed < 0L) {
			elapsed = 0L;
		}
		return elapsed;
	}

	/** Called every frame from {@code paint()}. */
	void sendNetworkState() {
		if (netConnection != null) {
			try {
				if (peerRequestedState) {
					peerRequestedState = false;
					// Only send our position while both players are on the same level
					if (remoteLevel == level) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(stream);
						out.writeShort(PACKET_PLAYER_STATE);
						long now = getElapsedTime();
						out.writeDouble(players[0].posX);
						out.writeDouble(players[0].posY);
						out.writeShort(players[0].carryState);
						out.writeShort(players[0].sparkleTimer);
						out.writeShort(players[0].powerTimer);
						out.writeBoolean(players[0].vacuum);
						out.writeInt(inputMask);
						out.writeLong(now);
						// Optional extra state of the player's current mode
						if (players[0].state != null) {
							players[0].state.save(out);
						}
						// Active ping for latency measurement
						if (!netConnection.isServer && !netConnection.pingSent) {
							netConnection.pingSent = true;
							out.writeShort(PACKET_PING_REQUEST);
						}
						triggerManager.writeTriggerData(out);
						netConnection.sendPacket(stream);
						out.close();
						stream.close();
						remoteReady = true;
					} else {
						players[1].posX = 0.0;
						players[1].posY = 0.0;
						players[1].velX = 0.0;
						players[1].velY = 0.0;
						remoteReady = false;
					}
				}
				// Send our level number (only once per level)
				if (level == sentLevel) return;
				sentLevel = level;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(stream);
				out.writeShort(PACKET_LEVEL_SYNC);
				out.writeShort(level);
				netConnection.sendPacket(stream);
				out.close();
				stream.close();
			} catch (IOException ignored) {}
		}
	}

	void loadMap(String url) {
		try {
			mapLoader.load(new URL(engine.getCodeBase(), url));
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/** Draw {@code text} into a speech bubble buffer on up to three lines,
	 *  depending on its width. Returns whatever did not fit. */
	String wrapSpeechText(PixelBuffer buffer, String text) {
		int width = bubbleFont.measureText(text);
		if (width > 152) {
			return wrapText(buffer, 15, 28, 64, wrapText(buffer, 8, 16, 80, wrapText(buffer, 15, 4, 64, text)));
		}
		if (width > 80) {
			return wrapText(buffer, 10, 22, 76, wrapText(buffer, 10, 10, 76, text));
		}
		return wrapText(buffer, 8, 16, 80, text);
	}

	/** {@code button}: 0 = pause, 1 = mute, 2 = exit. Shows the button's first
	 *  frame again and executes its action. */
	@Override	public void buttonReleased(int button) {
		buttonStates[button] = 0;
		redrawHud = true;
		switch (button) {
		case 0:
			paused = !paused;
			break;
		case 1:
			muted = !muted;
			engine.soundManager.setPaused(muted);
			break;
		case 2:
			requestExit();
			break;
		}
	}

	/** Show queued chat lines in speech bubbles next to the players. */
	void updateSpeechBubbles(int elapsed) {
		int i;
		if (speechTimerA != 0) {
			speechTimerA -= elapsed;
			if (speechTimerA < 0) {
				speechTimerA = 0;
			}
		}
		if (speechTimerA == 0) {
			if (speechQueueA.size() != 0) {
				speechTextA = (String) speechQueueA.lastElement();
				speechTimerA = 200;
				for (i = 0; i < 6144; ++i) {
					bubbleBufferA.pixels[i] = 0;
				}
				String wrapped = wrapSpeechText(bubbleBufferA, speechTextA);
				if (wrapped.length() == 0) {
					speechQueueA.removeElement(speechTextA);
				} else {
					speechQueueA.setElementAt(wrapped, speechQueueA.size() - 1);
				}
			} else {
				speechTextA = null;
			}
		} // end message dismiss timer section
		if (speechTimerB != 0) {
			speechTimerB -= elapsed;
			if (speechTimerB < 0) {
				speechTimerB = 0;
			}
		}
		if (speechTimerB == 0) {
			if (speechQueueB.size() != 0) {
				speechTextB = (String) speechQueueB.lastElement();
				speechTimerB = 200;
				for (i = 0; i < 6144; ++i) {
					bubbleBufferB.pixels[i] = 0;
				}
				String wrapped = wrapSpeechText(bubbleBufferB, speechTextB);
				if (wrapped.length() == 0) {
					speechQueueB.removeElement(speechTextB);
				} else {
					speechQueueB.setElementAt(wrapped, speechQueueB.size() - 1);
				}
			} else {
				speechTextB = null;
			}
		} // end message dismiss timer section
		if (speechTextA != null) {
			double dx = players[1].posX - screenX[playerLayer];
			double dy = players[1].posY - screenY[playerLayer] - 128.0;
			boolean flip = false;
			if (players[0].posX > players[1].posX) {
				dx -= 96.0;
				flip = true;
			}
			if (dx < 0.0) {
				dx = 0.0;
				flip = !flip;
			}
			if (dy < 0.0) {
				dy = 0.0;
			}
			if (dx > 224.0) {
				dx = 224.0;
				flip = !flip;
			}
			if (dy > 160.0) {
				dy = 160.0;
			}
			spriteRenderer.addSpriteCommand(bubbleImage, 1, (int) dx, (int) dy, 1, flip ? 1 : 0);
			spriteRenderer.addSpriteCommand(bubbleSpriteA, 1, (int) dx, (int) dy, 0, 0);
		} // end render speech at screen position
		if (speechTextB != null) {
			double dx = players[0].posX - screenX[playerLayer];
			double dy = players[0].posY - screenY[playerLayer] - 128.0;
			boolean flip = false;
			if (players[0].posX < players[1].posX) {
				dx -= 96.0;
				flip = true;
			}
			if (dx < 0.0) {
				dx = 0.0;
				flip = !flip;
			}
			if (dy < 0.0) {
				dy = 0.0;
			}
			if (dx > 224.0) {
				dx = 224.0;
				flip = !flip;
			}
			if (dy > 160.0) {
				dy = 160.0;
			}
			spriteRenderer.addSpriteCommand(bubbleImage, 1, (int) dx, (int) dy, 1, flip ? 1 : 0);
			spriteRenderer.addSpriteCommand(bubbleSpriteB, 1, (int) dx, (int) dy, 0, 0);
		} // end render speech at screen position
	}

	/** Ask for the game to be left at the end of the current frame. */
	void requestExit() {
		exitRequested = true;
	}

	void sendChatMessage(String message) {
		if (message.length() == 0) {
			return;
		}
		if (netConnection != null && netConnection.output != null) {
			try {
				// Holds the connection as sendPacket does, so no other packet is written in between.
				synchronized (netConnection) {
					netConnection.output.writeShort(PACKET_CHAT_MESSAGE);
					netConnection.output.writeInt(message.length());
					netConnection.output.writeChars(message);
				}
			} catch (IOException e) {
			}
		}
		speechQueueB.addElement(new String(message));
	}

	/** Arrow keys, space and control set input bits; any other key goes to the command line. */
	@Override
	public final boolean keyDown(Event e, int k) {
		if (commandLine.highlightOn) {
			commandLine.handleKey(k);
			return true;
		}
		shiftHeld = e.shiftDown();
		if (e.controlDown()) {
			inputMask |= 32;
		} else {
			inputMask &= -33;
		}
		switch (k) {
		case Event.LEFT:
			inputMask |= 4;
			break;
		case Event.RIGHT:
			inputMask |= 8;
			break;
		case Event.UP:
			inputMask |= 1;
			break;
		case Event.DOWN:
			inputMask |= 2;
			break;
		case 32:
			inputMask |= 16;
			break;
		default:
			inputMask = 0;
			commandLine.highlightOn = true;
			commandLine.handleKey(k);
			break;
		}
		return true;
	} // end of keyDown (...)

	/** Render layer {@code layer} from tile slot {@code slot} into the screen buffer. */
	void drawFirstLayer(int layer, int slot) {
		sceneRenderer.cellSlots = scene.slotTiles[slot];
		sceneRenderer.scrollX = screenX[layer] & 31;
		sceneRenderer.scrollY = screenY[layer] & 31;
		sceneRenderer.drawTile();
	} // end of drawFirstLayer (...)

	/** Render a further layer over the previous ones — masked (two passes) or direct. */
	void drawNextLayer(int layer, int slot) {
		sceneRenderer.cellSlots = scene.slotTiles[slot];
		sceneRenderer.scrollX = screenX[layer] & 31;
		sceneRenderer.scrollY = screenY[layer] & 31;
		if (spriteSorting) {
			sceneRenderer.beginMask();
			sceneRenderer.endMask();
		} else {
			sceneRenderer.drawTileDirect();
		}
	} // end of drawNextLayer (...)

	/** Reset to level 1: clear the HUD caches, refill energy, reset the players and reload the map. */
	void resetLevel() {
		engine.lastLives = -1;
		engine.lastEnergyBarHeight = -1;
		for (int i = 0; i < engine.lastDigits.length; ++i) {
			engine.lastDigits[i] = -1;
		}
		engine.energy.setTarget(0.0);
		engine.energy.snapToTarget();
		engine.energy.setTarget(100.0);
		sentLevel = 0;
		level = remoteLevel = 1;
		debugMode = false;
		paused = false;
		resetRespawn();
		shakeY = shakeX = 0.0;
		shakeDecay = 0.1;
		int i = 0;
		do {
			players[i].reset();
			++i;
		} while (i < 2);
		loadLevelMap();
		levelAdvancePending = false;
		engine.openGameMusicPage();
	}

	GameLevel(GameEngine eng) {
		super(eng);
		this.zoomStepX = new double[] { 0.5, 0.75, 1.0, 1.0, 1.25, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		this.layerX = new int[] { 65535, 52428, 39321, 26214, 13107, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.layerMask = 31;
		this.layerMaskCache = 31;
		this.screenX = new int[16];
		this.screenY = new int[16];
		this.spriteSorting = true;
		this.debugMode = false;
		this.frozen = false;
		this.cameraX = new DampedSpring(0.0);
		this.cameraY = new DampedSpring(0.0);
		this.screenBuffer = new PixelBuffer(320, 224);
		this.hudBuffer = new PixelBuffer(320, 16);
		this.hudDirty = true;
		this.commandLine = new CommandLine(this, this.hudBuffer);
		this.bubbleFont = new CommandLine(this, null);
		this.bubbleBufferA = new PixelBuffer(96, 64);
		this.bubbleBufferB = new PixelBuffer(96, 64);
		this.bubbleSpriteA = new Sprite(96, 64, this.bubbleBufferA.pixels);
		this.bubbleSpriteB = new Sprite(96, 64, this.bubbleBufferB.pixels);
		this.speechTextA = null;
		this.speechTextB = null;
		this.speechTimerB = 0;
		this.speechTimerA = 0;
		this.speechQueueA = new Vector();
		this.speechQueueB = new Vector();
		this.players = new Player[2];
		this.mapLoader = new TileMap();
		this.tickAccumulator = new Accumulator();
		this.frameCount = 0;
		this.firstFrame = true;
		this.canRespawn = true;
		this.fastForward = false;
		this.lastSignal = -1;
		this.worldScaleX = 65536.0;
		this.worldScaleY = 65536.0;
		this.physicsMath = new Projection(this.worldScaleX, this.worldScaleY);
		this.viewX = 100.0;
		this.viewY = 0.0;
		this.inputMask = 0;
		this.remoteInputMask = 0;
		this.shiftHeld = false;
		this.firstTick = true;
		this.timeSampleCount = 0;
		this.tickHistory = new long[8];
		this.positionHistory = new double[256];
		this.historyHead = 0;
		this.historyLength = 0;
		this.remoteTime = 0L;
		this.loadedSteps = 0;
		this.loadProgress = 0;
		this.spriteLoadProgress = 0;
		this.peerRequestedState = true;
		this.frameReady = false;
		this.waitingForNetwork = false;
		this.restartPending = false;
		this.initialized = true;
		this.respawnTimer = 0;
		this.respawnReset = true;
		this.shakeSign = 1.0;
		this.sentLevel = 0;
		this.remoteLevel = 0;
		this.remoteReady = false;
		this.netConnection = null;
		this.exitRequested = false;
		this.redrawHud = false;
		this.buttonImages = new Sprite[3][2];
		this.buttonStates = new int[3];
		this.paused = false;
		this.muted = false;
		this.tempFlag = false;
		this.spriteRenderer = new DrawCommandQueue();
		
		this.spriteIds[0] = 0;
		this.spriteIds[1] = 1;
		this.spriteIds[2] = 2;
		this.spriteIds[3] = 3;
		this.spriteIds[4] = 4;

		this.lastFpsTime = System.currentTimeMillis();
		this.clockBase = System.currentTimeMillis();
	}

	/** Build the tile cache, renderer and triggers for the current level's map. */
	void loadLevelMap() {
		// Wait until the asset loader has preloaded this level's map
		while (loadedSteps < level) {
			Thread.yield();
			try {
				Thread.sleep(200L);
			} catch (Exception exception) {}
		}
		sceneRenderer = null;
		scene = null;
		if (triggerManager != null) {
			triggerManager.resetTriggers();
		}
		triggerManager = null;
		System.gc();
		resources.loading = true;
		String mapUrl = new StringBuffer().append("maps/level").append(level).append(".map").toString();
		try {
			mapLoader.loadLevel(new URL(engine.getCodeBase(), mapUrl));
			for (int i = 0; i < mapLoader.scaleOverrides.length; ++i) {
				if (mapLoader.scaleOverrides[i] == 0.0) continue;
				zoomStepX[i] = mapLoader.scaleOverrides[i];
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		cameraX.setLimits(0.0, mapLoader.mapWidths[playerLayer] * 128 - 320);
		cameraY.setLimits(0.0, mapLoader.mapHeights[playerLayer] * 128 - 224);
		cameraX.setStiffness(32.0);
		cameraY.setStiffness(32.0);
		cameraX.setDamping(3.0);
		cameraY.setDamping(3.0);
		scene = new TileCache(mapLoader, 320, 224);
		sceneRenderer = new SceneRenderer(screenBuffer);
		sceneRenderer.tileSet = scene.pixels;

		triggerManager = new TriggerManager(this);
		triggerManager.loadTriggers(0);
		resources.loading = false;
		firstTick = true;
		redrawHud = true;
		inputMask = 0;
	}

	/** Load the smoke particle (stretching its grey levels) and the speech bubble background. */
	public void loadSmokeImage() {
		Image image = null;
		try {
			image = engine.getAppletContext().getImage(new URL(engine.getCodeBase(), "gfx/smokeparticle.gif"));
		} catch (MalformedURLException malformedURLException) {
		}
		engine.prepareImage(image, engine);
		while (image.getWidth(engine) < 0) {
			Thread.yield();
		}
		smokeImage = new Sprite(image, engine);
		for (int i = 0; i < 1024; ++i) {
			int v = 255 - (255 - (smokeImage.pixels[i] & 255)) * 8;
			smokeImage.pixels[i] = v << 16 | v << 8 | v;
		}
		loadProgress++;
		try {
			PngDecoder p = new PngDecoder(new URL(engine.getCodeBase(), "gfx/SpeechBubble.png"));
			int[] pix = new int[6144];
			PixelGrabber pg = new PixelGrabber(p, 0, 0, 96, 64, pix, 0, 96);
			try {
				pg.grabPixels();
			} catch (Exception e) {
			}
			bubbleImage = new Sprite(96, 64, pix);
		} catch (Exception exception) {
			System.out.println("her");
		}
		loadProgress++;
	}

	/** Start the network thread on an open socket. */
	public void connect(Socket socket, boolean isServer) {
		if (GameEngine.browserType == 2) {
			try {
				PrivilegeManager.enablePrivilege("TerminalEmulator");
			} catch (Throwable throwable) {
			}
		}
		netConnection = new NetworkConnection(socket, isServer);
		netConnection.start();
	}

	/** Step the camera springs (or hold the respawn point), add screen shake and update layer offsets. */
	void updateCamera() {
		if (respawnTimer != 0) {
			if (respawnReset) {
				cameraResetX = players[0].posX - 160.0;
				cameraResetY = players[0].posY - 112.0;
				respawnReset = false;
			}
			cameraX.setTarget(cameraResetX);
			cameraY.setTarget(cameraResetY);
			--respawnTimer;
			if (respawnTimer == 0) {
				respawnReset = true;
			}
		}
		cameraX.step();
		cameraY.step();
		if (!debugMode) {
			viewX = cameraX.getPosition();
			viewY = cameraY.getPosition();
			if (shakeX > 0.0) {
				viewX += (Math.random() - 0.5) * shakeX;
				viewY += (Math.random() - 0.5) * shakeX;
				shakeX -= shakeDecay * (averageFrameTime / 10.0);
			}
			if (shakeY > 0.0) {
				viewY += shakeY * shakeSign;
				shakeSign = -shakeSign;
				shakeY -= shakeDecay * (averageFrameTime / 10.0);
			}
		}
		int i = 0;
		do {
			screenX[i] = (int) (zoomStepX[i] * viewX);
			screenY[i] = (int) (zoomStepX[i] * viewY);
			++i;
		} while (i < 16);
	}

	/** Keep a running average of the last 8 frame times. */
	void updateFrameTimer() {
		if (!engine.fullRedraw) {
			if (firstTick) {
				lastTickTime = System.currentTimeMillis();
				firstTick = false;
				averageFrameTime = 0.0;
				timeSampleCount = 0;
				return;
			}
			long now = System.currentTimeMillis();
			if (timeSampleCount != tickHistory.length) {
				++timeSampleCount;
			} else {
				System.arraycopy(tickHistory, 1, tickHistory, 0, tickHistory.length - 1);
			}
			tickHistory[timeSampleCount - 1] = now - lastTickTime;
			lastTickTime = now;
			long total = 0L;
			for (int i = 0; i < timeSampleCount; ++i) {
				total += tickHistory[i];
			}
			averageFrameTime = total / timeSampleCount;
		}
	} // end of updateFrameTimer

	/**
	 * Run one frame: simulate the ticks elapsed since the last frame, sync with the
	 * remote player and draw the scene and HUD. Every 25 frames, FPS / latency stats
	 * are shown in debug mode.
	 */
	@Override
	void paint(Graphics g) {
		try {
			if (levelAdvancePending) {
				System.out.println("next Level");
				levelAdvancePending = false;
				advanceLevel();
				return;
			}
			if (restartPending) {
				restartPending = false;
				level--; // advanceLevel() increments it again
				advanceLevel();
				return;
			}
			updateFrameTimer();
			DrawCommandQueue.clearCommands();
			networkActive = false;
			if (netConnection != null && netConnection.output != null) {
				networkActive = true;
			}
			frameReady = false;
			while (waitingForNetwork) {
				Thread.yield();
			}

			int offset0 = players[0].spriteHeight - 12;
			int offset1 = players[1].spriteHeight - 12;
			int hits;
			if (!paused && networkActive) {
				// Replay the remote player against our recorded positions up to its clock
				long elapsed = getElapsedTime();
				int replayCount = (int) ((remoteTime - elapsed) / 10L);
				if (replayCount < 0) {
					replayCount = 0;
				}
				if (replayCount > historyLength >> 1) {
					replayCount = historyLength >> 1;
				}
				int historyIndex = historyHead - (replayCount << 1);
				double sampleX;
				double sampleY;
				for (int i = 0; i < replayCount; ++i) {
					players[1].onGround = false;
					sampleX = positionHistory[historyIndex & 255];
					++historyIndex;
					sampleY = positionHistory[historyIndex & 255];
					++historyIndex;
					if (players[1].carryState == -2) {
						players[1].onGround = true;
						players[1].posY = sampleY - offset0;
						players[1].prevY = players[1].posY;
						players[1].velY = 0.0;
					} else {
						hits = players[1].sweepRectHit((int) sampleX - 16, (int) sampleY - offset0, 32, offset0);
						if (hits == 2 && players[0].velY >= 0.0) {
							players[1].setCarryState(-2);
						} else {
							players[1].releaseCarry(-2);
						}
					}
					players[1].update();
				}
			}
			int ticks = tickAccumulator.accumulate(averageFrameTime, 10);
			if (ticks < 0) {
				ticks = 0;
			}
			if (ticks > 255) {
				ticks = 255;
			}
			if (fastForward) {
				ticks = 1;
			}
			if (!paused) {
				engine.drawEnergyBar(g, ticks);
				engine.drawScore(g, (int) players[0].distance);
				engine.drawLives(g, players[0].lives, ticks, players[0].color == 1);

				for (int i = 0; i < ticks; ++i) {
					players[0].onGround = false;
					if (networkActive) {
						players[1].onGround = false;
					}
					triggerManager.updateActiveTriggers(screenX[playerLayer], screenY[playerLayer]);
					updateLevelTriggers();

					if (networkActive) {
						hits = players[0].sweepRectHit((int) players[1].posX - 16, (int) players[1].posY - offset1, 32, offset1);
						if (players[0].carryState == -2) {
							players[0].onGround = true;
							players[0].posY = players[1].posY - offset1;
							players[0].prevY = players[0].posY;
							players[0].velY = 0.0;
						}
						if (hits == 2 && players[0].velY >= 0.0) {
							players[0].setCarryState(-2);
						} else {
							players[0].releaseCarry(-2);
						}
						if (players[1].carryState == -2) {
							players[1].onGround = true;
							players[1].posY = players[0].posY - offset0;
							players[1].prevY = players[1].posY;
							players[1].velY = 0.0;
						} else {
							hits = players[1].sweepRectHit((int) players[0].posX - 16, (int) players[0].posY - offset0, 32, offset0);
							if (hits == 2 && players[0].velY >= 0.0) {
								players[1].setCarryState(-2);
							} else {
								players[1].releaseCarry(-2);
							}
						}
					}
					players[0].update();
					players[0].updateSprings();
					if (networkActive) {
						players[1].update();
					}
					updateCamera();
					// Record the local player's position in the history ring
					positionHistory[historyHead & 255] = players[0].posX;
					++historyHead;
					positionHistory[historyHead & 255] = players[0].posY;
					++historyHead;
					historyHead &= 255;
					if (historyHead > historyLength) {
						historyLength = historyHead;
					}
				}
				players[0].applyPowerInput(ticks);
				players[1].applyPowerInput(ticks);
				int step;
				if (!debugMode) {
					players[0].setInput(inputMask);
				} else {
					if (shiftHeld) {
						step = 64;
					} else {
						step = 4;
					}
					if ((inputMask & 1) != 0) {
						viewY -= step;
						if (viewY < 0.0) {
							viewY = 0.0;
						}
					}
					if ((inputMask & 2) != 0) {
						viewY += step;
						if (viewY * zoomStepX[playerLayer] > (mapLoader.mapHeights[playerLayer] << 7) - 224) {
							viewY = ((mapLoader.mapHeights[playerLayer] << 7) - 224) / zoomStepX[playerLayer];
						}
					}
					if ((inputMask & 4) != 0) {
						viewX -= step;
						if (viewX < 0.0) {
							viewX = 0.0;
						}
					}
					if ((inputMask & 8) != 0) {
						viewX += step;
						if (viewX * zoomStepX[playerLayer] > (mapLoader.mapWidths[playerLayer] << 7) - 320) {
							viewX = ((mapLoader.mapWidths[playerLayer] << 7) - 320) / zoomStepX[playerLayer];
						}
					}
				} // end player input and camera movement
			} // end per-tick simulation loop
			triggerManager.processEvents();
			if (!paused && networkActive) {
				players[1].setInput(remoteInputMask);
				sendNetworkState();
			}
			updateSpeechBubbles(ticks);
			players[0].draw();
			if (networkActive && remoteReady) {
				players[1].draw();
			}
			players[0].updateParticles(ticks);
			if (netConnection != null) {
				frameReady = true;
			}
			if (layerMask != layerMaskCache) {
				layerMaskCache = layerMask;
				scene.reset();
			}
			loadLayerRegions();
			scene.updateAnimations();
			drawMapLayers();
			drawScreenBuffer(g);

			drawCommandLine(g);
			drawButtons(g);
			releaseLayerRegions();
			frameCount++;
			if (frameCount % 25 == 0) {
				long nowMs = System.currentTimeMillis();
				long fps = 2500000L / (nowMs - lastFpsTime);
				if (debugMode) {
					String status = new StringBuffer().append("NOFE:").append(scene.getFreeCount()).append(",FPS :").append(fps / 100.0)
							.append(",DT :").append(averageFrameTime).toString();
					String withTime = new StringBuffer().append(status).append(", NT : ").append(getElapsedTime()).toString();
					String fullStatus = new StringBuffer().append(withTime).append("               ").toString();
					engine.getAppletContext().showStatus(fullStatus);
				}
				lastFpsTime = nowMs;
			}
			if (!paused) {
				updateCamera();
				updateEffects();
			}
			checkExit();
		} catch (Throwable problem) {
			System.out.println(problem);
			problem.printStackTrace();
		}
	}

	/** {@code button}: 0 = pause, 1 = mute, 2 = exit. Shows the button's second frame. */
	@Override	public void buttonPressed(int button) {
		buttonStates[button] = 1;
		redrawHud = true;
	}

	/** Clear per-level player state and increment {@link #level}: level 1 loads its map,
	 *  level 2 resets the game screen, level 3 leaves the game. */
	void advanceLevel() {
		remoteInputMask = 0;
		inputMask = 0;
		int i = 0;
		do {
			players[i].state = null;
			players[i].dampening = 1.0;
			players[i].releaseEffects();
			++i;
		} while (i < 2);
		level++;
		switch (level) {
		case 1:
			loadLevelMap();
			break;
		case 2:
			engine.menuScreen.start();
			break;
		case 3:
			requestExit();
			break;
		} // end map transition logic
		resetRespawn();
		shakeX = 0.0;
		shakeY = 0.0;
		shakeDecay = 0.1;
	}

	/** Shift the tile regions of each enabled layer. */
	void releaseLayerRegions() {
		int mask = this.layerMaskCache;
		boolean first = true;
		for (int layer = 0, i = 0;; ++i) {
			if ((mask & 1) == 1) {
				if (first) {
					scene.releaseRegion(spriteIds[i], layer);
					first = false;
				} else {
					scene.releaseRegionWithFlags(spriteIds[i], layer);
				}
				layer++;
			}
			mask >>= 1;
			if (i >= 16 - 1)
			{
				break;
			}
		}
	}

	/** Snap both players to a world position and re-center the camera there. */
	void setPlayerPosition(int x, int y) {
		int i = 0;
		do {
			Player player = players[i];
			player.prevX = player.posX = x;
			player.prevY = player.posY = y;
			player.spawnPoint.x = x;
			player.spawnPoint.y = y;
			++i;
		} while (i < 2);
		cameraX.setTarget(x - 160);
		cameraX.snapToTarget();
		cameraY.setTarget(y - 112);
		cameraY.snapToTarget();
		updateCamera();
	}

	/** Clears the input bits of released keys; ignored while the command line is active. */
	@Override
	public final boolean keyUp(Event event, int key) {
		if (commandLine.highlightOn) {
			return true;
		}
		if (event.controlDown()) {
			inputMask |= 32;
		} else {
			inputMask &= -33;
		}
		switch (key) {
		case Event.LEFT:
			inputMask &= -5;
			break;
		case Event.RIGHT:
			inputMask &= -9;
			break;
		case Event.UP:
			inputMask &= -2;
			break;
		case Event.DOWN:
			inputMask &= -3;
			break;
		case ' ':
			inputMask &= -17;
			break;
		}
		return true;
	}

	/** Redraw the button panel (background + pause | mute | exit) when needed. */
	void drawButtons(Graphics g) {
		if (engine.fullRedraw || redrawHud) {
			engine.fullRedraw = false;
			redrawHud = false;
			PixelBlender blender = DrawCommandQueue.spriteTypes[0];
			engine.menuScreen.selectBackground.blit(engine.menuScreen.selectBuffer,blender,0,0,0);
			// pause
			blender = DrawCommandQueue.spriteTypes[1];
			buttonImages[0][buttonStates[0]].blit(engine.menuScreen.selectBuffer,blender,-1,-13,0);
			// mute
			buttonImages[1][buttonStates[1]].blit(engine.menuScreen.selectBuffer,blender,-1,-13,0);
			// exit
			buttonImages[2][buttonStates[2]].blit(engine.menuScreen.selectBuffer,blender,-1,-13,0);
			engine.menuScreen.selectBuffer.drawImage(g, 450, 131, engine);
		} // end buffer background and buttons
	} // end of drawButtons (...)

	/** Render the enabled layers back to front, drawing queued sprites between them. */
	void drawMapLayers() {
		int mask = this.layerMaskCache;
		boolean first = true;
		int index = 0;
		for (int layer = 0, i = 0;; ++i) {
			if ((mask & 1) == 1) {
				if (first) {
					drawFirstLayer(i, layer);
					first = false;
				} else {
					DrawCommandQueue.drawCommands(screenBuffer, layerX[index], layerX[i]);
					drawNextLayer(i, layer);
				}
				index = i;
				layer++;
			}
			mask >>= 1;
			if (i >= 16 - 1) {
				break;
			}
		}
		DrawCommandQueue.drawCommands(screenBuffer, layerX[index], layerX[15]);
	}

	void setRespawnTimer(int timer) {
		this.respawnTimer = timer;
	}

	void resetRespawn() {
		respawnTimer = 0;
		respawnReset = true;
	}

	@Override
	public boolean mouseDown(Event evt, int px, int py) {
		if (debugMode) {
			players[0].posX = px + viewX - 110.0;
			players[0].posY = py + viewY - 13.0;
			players[0].prevX = players[0].posX;
			players[0].prevY = players[0].posY;
			players[0].velY = 0.0;
		}
		return true;
	}

	/** Print {@code message} in debug mode. */
	void debugLog(String message) {
		if (debugMode) {
			System.out.println(message);
		}
	}

	/** Blit the 320×224 game buffer at position (110, 13). */
	void drawScreenBuffer(Graphics g) {
		screenBuffer.drawImage(g, 110, 13, engine);
	}

	void checkExit() {
		if (exitRequested) {
			exitRequested = false;
			triggerManager.resetTriggers();
			triggerManager = null;
			if (netConnection != null) {
				netConnection.stop();
				// Closes the streams, and with them the socket, so the other player sees the end.
				try {
					netConnection.finalize();
				} catch (Throwable t) {
				}
				netConnection = null;
				System.gc();
			}
			players[0].releaseEffects();
			players[1].releaseEffects();
			engine.currentScreen = new CreditsScene(engine);
		}
	}

	/**
	 * Thread that maintains the TCP connection to the remote player.
	 *
	 * <p>Every packet begins with a {@code short} type tag:</p>
	 * <pre>
	 *   0 = ignored
	 *   1 = PING_REQUEST   — answered with a type 2 time-stamp
	 *   2 = time-stamp reply (long milliseconds)
	 *   3 = PLAYER_STATE   — X, Y, carryState, sparkle, power, vacuum flag, input,
	 *                         sender timestamp
	 *   4 = TRIGGER_EVENT  — short ID + short count + n×int args
	 *   5..10, 13           — player mode states, read by {@link Player}
	 *  11 = CHAT_MESSAGE   — int length + length×char
	 *  12 = STATE_REQUEST  — asks for our player state
	 *  14 = LEVEL_SYNC     — short level number
	 * </pre>
	 */
	class NetworkConnection extends Thread {
		public boolean isServer = false;
		private DataInputStream input = null;
		DataOutputStream output = null;
		public long readTime;
		boolean pingSent = false;
		boolean stateRequestSent = false;
		long stateRequestTime = System.currentTimeMillis();

		// Synchronised send so only one thread writes at a time.
		public synchronized void sendPacket(ByteArrayOutputStream stream) throws IOException {
			stream.writeTo(output);
			output.flush();
		} // end synchronized send method

		NetworkConnection(Socket socket, boolean isServer) {
			if (GameEngine.browserType == 2) {
				try {
					PrivilegeManager.enablePrivilege("TerminalEmulator");
				} catch (Throwable throwable) {
				}
			}
			this.isServer = isServer;
			try {
				stateRequestSent = false;
				input = new DataInputStream(socket.getInputStream());
				output = new DataOutputStream(socket.getOutputStream());
				clockBase = System.currentTimeMillis();
			} catch (IOException e) {
			}
		} // end constructor

		/** Read and handle one packet. While little input is buffered, the peer's
		 *  state is requested (type 12) at most once per second.
		 * @throws IOException */
		public void readPacket() throws IOException {
			readTime = getElapsedTime();
			if (input.available() < 256) {
				if (stateRequestSent && System.currentTimeMillis() - stateRequestTime > 1000L) {
					stateRequestSent = false;
				}
				if (!stateRequestSent) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(stream);
					out.writeShort(PACKET_STATE_REQUEST);
					sendPacket(stream);
					out.close();
					stream.close();
					stateRequestSent = true;
					stateRequestTime = System.currentTimeMillis();
				}
			}
			int packetType = input.readShort();
			switch (packetType) {
			case PACKET_NOOP:
				break;
			case PACKET_PING_REQUEST: { // reply with timestamp packet
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(stream);
				out.writeShort(PACKET_TIME_STAMP);
				out.writeLong(readTime);
				out.close();
				stream.close();
				sendPacket(stream);
				break;
			}
			case PACKET_TIME_STAMP: {
				long serverTime = input.readLong();
				clockBase += readTime - serverTime;
				pingSent = false;
				break;
			}
			case PACKET_PLAYER_STATE:
				stateRequestSent = false;
				waitForData(35);
				players[1].posX = input.readDouble();
				players[1].posY = input.readDouble();
				players[1].carryState = input.readShort();
				players[1].sparkleTimer = input.readShort();
				players[1].powerTimer = input.readShort();
				players[1].vacuumRequested = input.readBoolean();
				remoteInputMask = input.readInt();
				remoteTime = input.readLong();
				waitingForNetwork = false;
				break;
			case PACKET_TRIGGER_EVENT: {
				int triggerId = input.readShort();
				int argCount = input.readShort();
				if (argCount < 0) {
					throw new IOException("Invalid trigger argument count: " + argCount);
				}
				int[] args = new int[argCount];
				for (int i = 0; i < argCount; ++i) {
					args[i] = input.readInt();
				}
				waitForData(0);
				try {
					triggerManager.queueEvent((short) triggerId, args);
				} catch (Exception exception) {
					System.out.println(new StringBuffer().append("** Error in trigger : ").append(exception).toString());
				}
				waitingForNetwork = false;
				break;
			}
			case PACKET_STAND_STATE:
				waitForData(0);
				players[1].readStandState(input);
				waitingForNetwork = false;
				break;
			case PACKET_LEFT_STATE:
				waitForData(8);
				players[1].readLeftState(input);
				waitingForNetwork = false;
				break;
			case PACKET_RIGHT_STATE:
				waitForData(8);
				players[1].readRightState(input);
				waitingForNetwork = false;
				break;
			case PACKET_JUMP_STATE:
				waitForData(18);
				players[1].readJumpState(input);
				waitingForNetwork = false;
				break;
			case PACKET_LEAP_STATE:
				waitForData(19);
				players[1].readLeapState(input);
				waitingForNetwork = false;
				break;
			case PACKET_AIR_STATE:
				waitForData(18);
				players[1].readAirborneState(input);
				waitingForNetwork = false;
				break;
			case PACKET_CHAT_MESSAGE: {
				int length = input.readInt();
				if (length < 0) {
					throw new IOException("Invalid chat message length: " + length);
				}
				// Grow with the characters actually received rather than the announced length
				StringBuffer chars = new StringBuffer();
				for (int i = 0; i < length; ++i) {
					chars.append(input.readChar());
				}
				speechQueueA.addElement(chars.toString());
				break;
			}
			case PACKET_STATE_REQUEST:
				peerRequestedState = true;
				break;
			case PACKET_FAINT_STATE:
				waitForData(0);
				players[1].readFaintState(input);
				waitingForNetwork = false;
				break;
			case PACKET_LEVEL_SYNC: // accept remote player's level number.
				stateRequestSent = false;
				remoteLevel = input.readShort();
				System.out.println(new StringBuffer().append("Level : ").append(remoteLevel).toString());
				break;
			default:
				System.out.println("** FATAL NETWORK ERROR");
				break;
			} // end packet-type switch
		} // end readPacket

		/** Block until at least {@code bytesNeeded} bytes are available on the input stream,
		 *  then also wait for the render thread to finish the current frame. Sets
		 *  {@link GameLevel#waitingForNetwork} so {@code paint()} knows to yield too. */
		private void waitForData(int bytesNeeded) throws IOException {
			while (input.available() < bytesNeeded) {
				Thread.yield();
			}
			// waitingForNetwork is set before frameReady is read, so a paint that clears
			// frameReady after the read still sees it and waits.
			waitingForNetwork = true;
			while (!frameReady) {
				waitingForNetwork = false;
				try {
					Thread.sleep(10L);
				} catch (InterruptedException interruptedException) {
				}
				waitingForNetwork = true;
			}
		}

		@Override
		protected void finalize() throws Throwable {
			if (input != null) {
				input.close();
			}
			input = null;
			if (output != null) {
				output.close();
			}
			output = null;
		}

		@Override
		public void run() {
			try {
				while (true) {
					readPacket();
				}
			} catch (IOException socketException) {
				System.out.print("Terminated");
				try {
					finalize();
				} catch (Throwable t) {
				}
				// netConnection is already null when checkExit closed the socket, so the thread stops itself.
				stop();
				netConnection = null;
			}
		} // end message dispatch loop
	}
}
