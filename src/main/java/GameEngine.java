/*
 * Runs the game as an applet. prepare builds the sprite repository, level, server connection and
 * sound manager, then loads six scoreboard images, counting loadingSteps for the progress bar. It
 * sets up the energy spring and installs the menu as currentScreen last. Mouse, key and focus
 * events go to currentScreen, with keys F1 to F3 and three circular screen areas both mapped to
 * buttons 0 to 2. idleWaitEnabled is the frame step: it pauses, turns a pending redraw request
 * into fullRedraw and paints the current screen, while drawScore, drawLives and drawEnergyBar
 * repaint only what changed since their cached last values.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import lorvalio.math.DampedSpring;
import lorvalio.startup.ImageLoadingApplet;

import netscape.security.PrivilegeManager;

public class GameEngine extends ImageLoadingApplet
{
	Scene currentScreen;
	SpriteRepository spriteRepository = null;
	SoundManager soundManager;
	Image scoreboardImage = null;
	Image guiBackgroundImage = null;
	Image energyBarImage = null;
	Image pointsFontImage = null;
	Image redLivesImage = null;
	Image yellowLivesImage = null;
	GameServerConnection gameServer;
	static final int STATE_INIT = 0;
	static final int STATE_RUNNING = 1;
	static final int STATE_PAUSED = 2;
	/**
	 * Static, so every instance shares it; onInit sets it to 1 or 2, and only 2 leads to the
	 * privilege request.
	 */
	static int browserType = 0; //0=unknown,1=ie,2=netscape

	GameLevel game;
	MenuScreen menuScreen;
	/**
	 * Read by drawLoading to size the progress bar while prepare increments it once per loaded
	 * image; volatile so a reading thread sees each write.
	 */
	volatile int loadingSteps;
	boolean hasFocus;
	/**
	 * Holds for a single frame: idleWaitEnabled copies redrawPending into it, and the draw methods
	 * then reset their caches so every part is repainted.
	 */
	boolean fullRedraw = false;
	boolean redrawPending = false;

	/**
	 * F1 to F3 press buttons 0 to 2 and are not passed on as keys; every other key goes to
	 * currentScreen.keyDown. True is returned even with no screen.
	 */
	public final boolean keyDown(Event event, final int key)
	{
		if (currentScreen != null)
		{
			if (key == Event.F1)
			{
				currentScreen.buttonPressed(0);
				return true;
			}
			if (key == Event.F2)
			{
				currentScreen.buttonPressed(1);
				return true;
			}
			if (key == Event.F3)
			{
				currentScreen.buttonPressed(2);
				return true;
			}
			currentScreen.keyDown(event, key);
		}
		return true;
	}

	public final boolean mouseEnter(Event event, final int x, final int y)
	{
		if (currentScreen != null)
			currentScreen.mouseEnter(event, x, y);
		return false;
	}

	public final boolean lostFocus(Event event, final Object what)
	{
		// hasFocus picks the frame pause in idleWaitEnabled: 10 ms with focus, 250 ms without.
		hasFocus = false;
		if (currentScreen != null)
			currentScreen.lostFocus(event, what);
		return true;
	}

	public final boolean gotFocus(Event event, final Object what)
	{
		hasFocus = true;
		if (currentScreen != null)
			currentScreen.gotFocus(event, what);
		return true;
	}
	
	// Digit for point counter
	int lastDigits[] = new int[10];
	
	/**
	 * -1 never equals a clamped lives count, so it forces drawLives to repaint on its next call.
	 */
	int lastLives;
	/**
	 * While nonzero, drawLives keeps redrawing, and bit 32 of it makes one extra life blink.
	 */
	int livesAnimTimer;
	/**
	 * -1 means none; otherwise it is the button pressed by mouseDown, so mouseUp releases that one
	 * wherever the pointer ends up.
	 */
	int pressedButton;

	/**
	 * Order matters here. game must exist before the cheat check touches game.commandLine, and
	 * currentScreen is set last, so input handlers and the frame loop stay idle until everything
	 * is built.
	 */
	public final void prepare()
	{
		spriteRepository = new SpriteRepository(this);

		game = new GameLevel(this);
		
		// A "Cheat" parameter matching this phrase, ignoring case, unlocks game.commandLine's commands.
		String cheat = getParameter("Cheat");
		if(cheat != null && cheat.equalsIgnoreCase("lille hund fra mars"))
			game.commandLine.commandsLocked = false;
		
		lastLives = -1;
		livesAnimTimer = 0;
		hasFocus = true;
		loadingSteps = 0;
		pressedButton = -1;
		gameServer = new GameServerConnection(this);
		
		// -1 never matches a digit or the blank marker, so the first drawScore paints every slot.
		for(int i=0;i<10;i++)
			lastDigits[i] = -1;

		soundManager = new SoundManager(this);
		requestFocus();

		loadingSteps = 0;
		// Each image load bumps loadingSteps and repaints, so drawLoading can advance its bar
		// between images.
		scoreboardImage = loadImage("gfx/scoreboard.jpg");
		loadingSteps++;
		repaint();

		guiBackgroundImage = loadImage("gfx/guibg.jpg");
		loadingSteps++;
		repaint();

		energyBarImage = loadImage("gfx/energibar.jpg");
		loadingSteps++;
		repaint();

		pointsFontImage = loadImage("gfx/Font_scoreboard_points.gif");
		loadingSteps++;
		repaint();

		redLivesImage = loadImage("gfx/red_lives.jpg");
		loadingSteps++;
		repaint();

		yellowLivesImage = loadImage("gfx/yellow_lives.jpg");
		loadingSteps++;
		repaint();

		lastEnergyBarHeight = -1;
		// drawEnergyBar steps this spring each frame and shows 100 minus its position as the empty
		// part of the bar.
		energy = new DampedSpring();
		energy.setStiffness(128.0);
		energy.setDamping(6.0);
		energy.setTarget(100.0);
		menuScreen = new MenuScreen(this);
		currentScreen = menuScreen;
	}

	public final boolean mouseExit(Event event, final int x, final int y)
	{
		if (currentScreen != null)
			currentScreen.mouseExit(event, x, y);
		return false;
	}

	/**
	 * Draws the score right-aligned in ten 7x11 slots from x=26, going from slot 9 (least
	 * significant digit) down to slot 0. The font image is shifted so only the wanted 7-pixel
	 * glyph falls in the clip, and a slot is repainted only when its digit differs from
	 * lastDigits. Example: 305 gives 5, 0, 3 in slots 9, 8, 7; slots 6 to 0 see a remaining score
	 * of 0 and are blanked.
	 */
	public void drawScore(final Graphics g, int score)
	{		
		if(pointsFontImage != null)
		{
			int d = 10;
			while (d-- > 0)
			{
				if(fullRedraw)
				{
					// Need to redraw digit
					lastDigits[d] = -1;
				}
			
				int digit = score % 10;
				if (lastDigits[d] != digit)
				{
					// Digit changed
					Graphics dg = g.create(26+d*7, 13, 7, 11);
					dg.setColor(Color.black);
					dg.fillRect(0, 0, 7, 11);

					// If score is 0 and digit is not last then clear it (last can be 0 as well)
					if (score == 0 && digit == 0 && d != 9) digit = -2;
					if(digit >= 0)
						dg.drawImage(pointsFontImage, -(digit * 7), 0, this);
					dg.dispose();
					lastDigits[d] = digit;
				}
				score /= 10;
			}
		}
		
		// The scoreboard background was just repainted over the lives column, so drawLives must
		// repaint it too.
		if(fullRedraw)
		{
			lastLives = -1;
		}
	}

	public final boolean mouseUp(Event event, final int x, final int y)
	{
		if (currentScreen != null)
		{
			// Releases the button mouseDown recorded and clears it, so a later mouse-up does not
			// release it again.
			if (pressedButton != -1)
			{
				currentScreen.buttonReleased(pressedButton);
				pressedButton = -1;
			}
			currentScreen.mouseUp(event, x, y);
		}
		return false;
	}

	/**
	 * Each shutdown step has its own try, so a failure in one, such as a field still null, does
	 * not skip the rest. The references are then cleared before the applet's own destroy.
	 */
	public void destroy()
	{		
		System.out.println("Trying to kill sounds..");
		try
		{			
			soundManager.release();
		}
		catch(Throwable t)
		{		
		}
		
		System.out.println("Stopping thread..");
		try
		{
			stop();
		}catch(Throwable t)
		{		
		}
		
		System.out.println("Stopping gameserver..");
		try
		{
			gameServer.stop();
		}catch(Throwable t)
		{		
		}
		
		if(game != null && game.netConnection != null)
		{
			System.out.println("Stopping game..");
			try
			{
				game.netConnection.stop();
				game.netConnection = null;
			}catch(Throwable t)
			{		
			}
		}
		
		soundManager = null;
		spriteRepository = null;
		gameServer = null;
		currentScreen = null;
		game = null;
		menuScreen = null;

		super.destroy();
		System.runFinalization();
		System.gc();
	}

	/**
	 * Shows up to three lives in a 28x95 column at (51,34). The top h pixels are covered with the
	 * scoreboard background and the rest shows the red or yellow lives image, with h being 31
	 * pixels per missing life (2 lives give h=31). The timer argument is subtracted from the flash
	 * timer, which stops at 0.
	 */
	public void drawLives(final Graphics g, int lives, int timer, boolean red)
	{
		if(lives > 3) lives = 3;
		
		if (lastLives != lives || livesAnimTimer != 0)
		{
			livesAnimTimer -= timer;
			if(livesAnimTimer < 0) livesAnimTimer = 0;
			lastLives = lives;
	
			int h = (3 - lives) * 31;

			// While this bit is set, one more life is uncovered, so the display blinks as the
			// timer counts down.
			if ((livesAnimTimer & 32) == 32)
				h-=31;

			Graphics g2 = g.create();
			g2.clipRect(51, 34, 28, h);
			g2.drawImage(scoreboardImage, 0, 0, this);
			g2.dispose();
			
			Graphics g3 = g.create();
			g3.clipRect(51, 34+h, 28, 95-h);
			
			if(red)
				g3.drawImage(redLivesImage, 51, 34, this);
			else
				g3.drawImage(yellowLivesImage, 51, 34, this);
			
			g3.dispose();
		}
	}

	void startGameThread()
	{
		// The thread starts itself in its constructor, so no reference is kept.
		new GameThread();
	}

	class GameThread extends Thread
	{
		final GameEngine engine = GameEngine.this;

		GameThread()
		{
			// Loading runs below the priority of the applet thread
			setPriority(getPriority() - 2);
			start();
		}

		public void run()
		{
			// Asset loading runs here, off the thread that called startGameThread.
			engine.game.loadAssets();
			stop();
			return;
		}

	}

	public final void idleWait()
	{
		// Releases sound before stopping the applet.
		soundManager.release();
		stop();
	}

	public final boolean keyUp(Event event, final int key)
	{
		if (currentScreen != null)
		{
			if (key == Event.F1)
			{
				currentScreen.buttonReleased(0);
				return true;
			}
			if (key == Event.F2)
			{
				currentScreen.buttonReleased(1);
				return true;
			}
			if (key == Event.F3)
			{
				currentScreen.buttonReleased(2);
				return true;
			}
			currentScreen.keyUp(event, key);
		}
		return true;
	}

	private final boolean isInCircle(int px, int py, int ox, int oy, int rad)
	{
		// Compares squared distances, so no square root is needed; the test is strict, so with rad
		// 14 a point exactly 14 pixels from the centre is outside.
		double rsquared = rad * rad;
		double dx = px - ox;
		double dy = py - oy;
		double d2 = dx * dx + dy * dy;
		return d2 < rsquared;
	}

	int lastEnergyBarHeight;
	DampedSpring energy;
	
	/**
	 * Steps the spring once per slept frame so its motion keeps pace when frames are skipped. The
	 * remaining energy, clamped to 0..100, becomes the covered height of a 209-pixel bar at
	 * (87,33). Example: position 50 gives p 50 and h = 50*209/100 = 104, so 104 pixels of
	 * background cover the top and 105 pixels of bar show below. Drawing is skipped when h is
	 * unchanged, unless fullRedraw cleared the cache.
	 */
	public void drawEnergyBar(final Graphics g, int framesSlept)
	{
		if(energyBarImage != null)
		{
			if(fullRedraw)
				lastEnergyBarHeight = -1;
				
			for(int i=0;i<framesSlept;i++)
				energy.step();

			double p = 100.0 - energy.getPosition();
			if(p < 0.0)
				p = 0.0;
			else if(p > 100.0)
				p = 100.0;
			int h = (int)(p*209/100);
			
			if(h == lastEnergyBarHeight)
				return;

			lastEnergyBarHeight = h;

			Graphics g2 = g.create();
			g2.clipRect(87, 33, 10, h);
			g2.drawImage(scoreboardImage, 0, 0, this);
			g2.dispose();
			
			Graphics g3 = g.create();
			g3.clipRect(87, 33+h, 10, 209-h);
			g3.drawImage(energyBarImage, 87, 33, this);
			g3.dispose();
		}
	}

	protected void finalize() throws Throwable
	{
		try
		{
			stop();
		}catch(Throwable t)
		{		
		}
		try
		{			
			soundManager.release();
		}catch(Throwable t)
		{		
		}
	}

	public final boolean mouseDown(Event event, final int x, final int y)
	{
		requestFocus();
		if (currentScreen != null)
		{
			// Button centres are 37 pixels apart, more than twice the radius, so a click hits at
			// most one of them; the click still reaches currentScreen.mouseDown either way.
			if (isInCircle(x, y, 464, 144, 14))
			{
				currentScreen.buttonPressed(0);
				pressedButton = 0;
			}
			if (isInCircle(x, y, 464, 181, 14))
			{
				currentScreen.buttonPressed(1);
				pressedButton = 1;
			}
			if (isInCircle(x, y, 464, 218, 14))
			{
				currentScreen.buttonPressed(2);
				pressedButton = 2;
			}
			currentScreen.mouseDown(event, x, y);
		}
		return false;
	}

	public final boolean mouseMove(Event event, final int x, final int y)
	{
		if (currentScreen != null)
			currentScreen.mouseMove(event, x, y);
		return false;
	}

	public final boolean mouseDrag(Event event, final int x, final int y)
	{
		if (currentScreen != null)
			currentScreen.mouseDrag(event, x, y);
		return false;
	}

	/**
	 * Builds the 201x40 panel offscreen and draws it at (170,90), filling black around it. The bar
	 * fills 197 pixels over eight steps; after the six image loads in prepare it is 197*6/8 = 147
	 * pixels wide.
	 */
	public final void drawLoading(final Graphics gr)
	{
		//cover old screen with image and
		//show progress bar in the remains
		Image pb = createImage(201, 40);
		Graphics g = pb.getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, 201, 40);
		g.setColor(Color.white);
		g.drawString("Vent et øjeblik", 0, 20);
		g.drawRect(0, 22, 200, 16);
		g.fillRect(2, 24, (197 * loadingSteps) / 8, 13);
		g.dispose();

		gr.setColor(Color.black);
		gr.fillRect(0, 0, 170, size().height);
		gr.fillRect(371, 0, size().width - 371, size().height);
		gr.fillRect(170, 0, 371, 90);
		gr.fillRect(170, 130, 371, size().height - 130);
		gr.drawImage(pb, 170, 90, this);
		pb.flush();
	}

	public final boolean skipUpdate(final Graphics g)
	{
		return true;
	}

	public final void drawContent(final Graphics g)
	{
		// Only flags a full redraw; the painting itself happens in the next idleWaitEnabled frame.
		redrawPending = true;
		skipUpdate(g);
	}

	public final void onInit()
	{
		try
		{
			// A missing Browser parameter makes equalsIgnoreCase throw; the exception is caught
			// and browserType stays as it was.
			String browserStr = getParameter("Browser");
			if (browserStr.equalsIgnoreCase("ie"))
			{
				browserType = 1;
			}
			if (browserStr.equalsIgnoreCase("netscape"))
			{
				browserType = 2;
			}
		}
		catch (final Exception e)
		{
		}

		if (browserType == 2)
		{
			try
			{
				PrivilegeManager.enablePrivilege("TerminalEmulator");
			}
			catch (final Throwable e)
			{
			}
		}
	}
	int activeDelay = 10;

	/**
	 * One frame: pause, then paint. redrawPending is cleared after being copied, so a request made
	 * during this frame carries over to the next. Painting errors are printed so the loop keeps
	 * running, and the graphics context is disposed either way.
	 */
	public final void idleWaitEnabled(boolean enabled)
	{
		if(hasFocus)
			pauseMillis(activeDelay);
		else
			pauseMillis(250);
		
		if(currentScreen != null)
		{
			Graphics g = getGraphics();
			try
			{
				fullRedraw = redrawPending;
				redrawPending = false;
								
				if(fullRedraw && scoreboardImage != null)
					g.drawImage(scoreboardImage, 0, 0, this);
				
				currentScreen.paint(g);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			g.dispose();
		}
	}

	
	void openMenuMusicPage()
	{
		try
		{
			// Shows the page in the frame named musicframe, resolved against the code base; any
			// failure is ignored, as in the two methods below.
			URL url = new URL(getCodeBase(), "musik/menu.htm");
			getAppletContext().showDocument(url, "musicframe");
		}
		catch (Exception e)
		{
		}
	}

	void openNoMusicPage()
	{
		try
		{
			URL url = new URL(getCodeBase(), "musik/nomusik.htm");
			getAppletContext().showDocument(url, "musicframe");
		}
		catch (Exception e)
		{
		}
	}

	void openGameMusicPage()
	{
		try
		{
			URL url = new URL(getCodeBase(), "musik/game.htm");
			getAppletContext().showDocument(url, "musicframe");
		}
		catch (Exception e)
		{
		}
	}
}
