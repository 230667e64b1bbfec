import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The menu as GameEngine builds it in the host stand-in, without a lobby server. Needs a display
 * (Xvfb in CI) and the code base's resources.
 */
public class MenuScreenTest {

    static GameEngine start(String... params) throws Exception {
        AppletHost host = new AppletHost("codebase");
        for (int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
        host.frame.add(host.applet);
        host.appletResize(540, 276);
        GameEngine engine = (GameEngine) host.applet;
        engine.prepare();
        // The first paint loads the menu's sprites, starts the game's loading thread and picks
        // the first screen.
        engine.menuScreen.paint(engine.getGraphics());
        while (engine.game.commandLine.font == null) Thread.sleep(20);
        return engine;
    }

    @Test(timeout = 30000)
    public void aTypedNameLeadsThroughModeColourAndHelpToTheGame() throws Exception {
        GameEngine engine = start();
        MenuScreen menu = engine.menuScreen;
        assertEquals(MenuScreen.STATE_NAME_ENTRY, menu.state);
        menu.keyDown(null, 10);
        assertEquals(MenuScreen.STATE_NAME_ENTRY, menu.state);
        for (char c : "Anna".toCharArray()) menu.keyDown(null, c);
        menu.keyDown(null, 10);
        assertEquals(MenuScreen.STATE_MODE_SELECT, menu.state);
        menu.buttonReleased(0); // One Player
        menu.buttonReleased(0); // a colour
        assertEquals(MenuScreen.STATE_LOADING_HELP, menu.state);
        for (int page = 1; page <= 7; page++) {
            menu.buttonReleased(1); // Næste tip
            assertEquals(page % 7, menu.helpPage);
        }
        while (engine.game.loadedSteps == 0) Thread.sleep(50);
        menu.buttonReleased(2); // Start
        assertEquals(MenuScreen.STATE_INTRO_LOADING, menu.state);
    }

    @Test(timeout = 30000)
    public void aUserIdSkipsTheNameEntry() throws Exception {
        MenuScreen menu = start("userid", "7", "username", "Anna").menuScreen;
        assertEquals(MenuScreen.STATE_MODE_SELECT, menu.state);
        menu.buttonReleased(2); // back is off for a known user
        assertEquals(MenuScreen.STATE_MODE_SELECT, menu.state);
    }
}
