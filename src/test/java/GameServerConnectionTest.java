/*
 * Drives two menu applets, Ann with two player allowed and Bob without it, against a LobbyServer
 * on a loopback port. The tests cover chat membership, line wrapping, invites, the direct game
 * link that follows an invite, and how GameServerConnection behaves when a server stops answering.
 * Both menus are built once in startLobby and shared by every test, so each test first puts them
 * into the state it needs with setState. Raw sockets write the lobby protocol directly to add
 * extra members or to send an invite. Waits go through await, which fails after ten seconds, well
 * inside each test's 20 s timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two menus, each in its own applet, talk through the lobby stand-in on loopback. Needs a display
 * (Xvfb in CI) and the code base's resources.
 */
public class GameServerConnectionTest {

    /**
     * Created once in startLobby and shared, so a test cannot rely on the state an earlier test
     * left behind.
     */
    static MenuScreen ann;
    static MenuScreen bob;
    /**
     * Kept so tests can open their own raw client sockets to the same lobby.
     */
    static int lobbyPort;

    @BeforeClass
    public static void startLobby() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the lobby off
        // other interfaces; a backlog of 50 leaves room for the ten extra clients of the
        // invite-list test.
        ServerSocket lobby = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new LobbyServer(lobby).start();
        lobbyPort = lobby.getLocalPort();
        // Ann gets allowtwoplayer 1 and Bob gets 0, which the two-player test depends on. Bob's
        // name holds a non-ASCII letter that later tests compare after its round trip through the
        // lobby.
        ann = menu(lobby.getLocalPort(), "Ann", "1");
        bob = menu(lobby.getLocalPort(), "Bøb", "0");
    }

    // Builds the applet as AppletHost does, then prepares it without starting the game loop.
    static MenuScreen menu(int port, String name, String allowTwoPlayer) throws Exception {
        AppletHost host = new AppletHost("codebase");
        // The parameters go into host.params before prepare runs, so the engine sees this address,
        // port, name and flag.
        host.params.put("serveraddress", InetAddress.getLoopbackAddress().getHostAddress());
        host.params.put("serverport", "" + port);
        host.params.put("username", name);
        host.params.put("allowtwoplayer", allowTwoPlayer);
        host.frame.add(host.applet);
        host.appletResize(540, 276);
        GameEngine engine = (GameEngine) host.applet;
        engine.prepare();
        // The menu's first paint loads its sprites and starts loading the game's fonts.
        engine.menuScreen.paint(engine.getGraphics());
        // Blocks until the command line's font exists, so later paints and glyph-width
        // measurements use a loaded font.
        await(() -> engine.game.commandLine.font != null);
        return engine.menuScreen;
    }

    /**
     * Polls every 20 ms and fails with an assertion once ten seconds have passed. Because that is
     * shorter than the 20 s test timeout, a stuck wait shows up as an assertion failure rather
     * than a timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test(timeout = 20000)
    public void twoPlayerNeedsTheServerConnectionAndTheParameter() throws Exception {
        // Opening and then closing a server socket gives a port nothing listens on, so Cy's menu
        // gets no server connection.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        MenuScreen offline = menu(closed.getLocalPort(), "Cy", "1");
        // Each menu enters mode select, is painted once and then has button 1 released. Only Ann
        // has both a connection and allowtwoplayer 1.
        for (MenuScreen menu : new MenuScreen[] {offline, bob, ann}) {
            menu.setState(MenuScreen.STATE_MODE_SELECT);
            menu.paint(menu.engine.getGraphics());
            menu.buttonReleased(1);
        }
        // Button 1 stays disabled without a connection (Cy) and without the parameter (Bob).
        assertFalse(offline.buttonEnabled[1] || bob.buttonEnabled[1]);
        assertEquals(MenuScreen.STATE_MODE_SELECT, offline.state);
        assertEquals(MenuScreen.STATE_MODE_SELECT, bob.state);
        assertEquals(MenuScreen.STATE_CHAT, ann.state);
    }

    @Test(timeout = 20000)
    public void joiningListsEveryMemberAndLeavingRemovesThem() throws Exception {
        ann.setState(MenuScreen.STATE_CHAT);
        bob.setState(MenuScreen.STATE_CHAT);
        // Boxed because playerNames is keyed by Long session ids.
        Long bobId = new Long(bob.chatSessionId);
        // Membership arrives asynchronously, so Ann's list is polled; Bob's view of Ann is then
        // checked without waiting.
        await(() -> "Bøb".equals(ann.engine.gameServer.playerNames.get(bobId)));
        assertEquals("Ann", bob.engine.gameServer.playerNames.get(new Long(ann.chatSessionId)));
        assertTrue(ann.chatSessionId != bob.chatSessionId);
        // Leaving the chat state must make Ann's list drop Bob's id.
        bob.setState(MenuScreen.STATE_MODE_SELECT);
        await(() -> !ann.engine.gameServer.playerNames.containsKey(bobId));
    }

    @Test(timeout = 20000)
    public void aRowCanBePickedWhenExactlyElevenNamesFillTheInviteList() throws Exception {
        ann.setState(MenuScreen.STATE_CHAT);
        bob.setState(MenuScreen.STATE_CHAT);
        // Ten raw clients each write command byte 1, a length of 2 and a two-letter name P0 to P9.
        // Together with Ann and Bob this gives 12 members.
        Socket[] others = new Socket[10];
        for (int i = 0; i < others.length; i++) {
            others[i] = new Socket(InetAddress.getLoopbackAddress(), lobbyPort);
            DataOutputStream out = new DataOutputStream(others[i].getOutputStream());
            out.writeByte(1);
            out.writeInt(2);
            out.writeBytes("P" + i);
        }
        await(() -> ann.engine.gameServer.playerNames.size() == 12);
        ann.buttonReleased(1); // Inviter: Ann leaves the chat, Bob and ten others stay
        // Ann's list now holds Bob and the ten others, eleven names, which exactly fills the
        // invite list.
        await(() -> ann.engine.gameServer.playerNames.size() == 11);
        ann.mouseDown(null, 130, 75); // the first row
        // Two paints follow the click on the first row before button 0 is checked as enabled.
        for (int i = 0; i < 2; i++) {
            ann.paint(ann.engine.getGraphics());
        }
        assertTrue(ann.buttonEnabled[0]);
        ann.buttonReleased(0);
        assertEquals(MenuScreen.STATE_COLOR_SELECT, ann.state);
        // Closes the extra clients so they do not stay in the shared lobby for later tests.
        for (Socket other : others) {
            other.close();
        }
    }

    @Test(timeout = 20000)
    public void chatLinesReachEveryMemberWrappedToTheListWidth() throws Exception {
        ann.setState(MenuScreen.STATE_CHAT);
        bob.setState(MenuScreen.STATE_CHAT);
        // Once Bob's greeting is back at Ann, the server has sent it to Bob before Ann's line.
        await(() -> ("\nBøb kommer ind i chatten.").equals(ann.chatLines[99]));
        // Sixty words, ord0 to ord59, make one line too wide for a single row, so it must wrap
        // into several.
        String words = "";
        for (int i = 0; i < 60; i++) {
            words += " ord" + i;
        }
        String sent = "Ann: " + words.trim();
        // Typing starts at index 5 because the menu puts the "Ann: " prefix on by itself; key 10
        // then sends the line.
        for (int i = 5; i < sent.length(); i++) {
            ann.keyDown(null, sent.charAt(i));
        }
        ann.keyDown(null, 10);
        for (MenuScreen menu : new MenuScreen[] {ann, bob}) {
            // For each menu, waits until the last of the 100 chat lines ends with ord59, then
            // walks back to the row that starts with "Ann: ".
            await(() -> menu.chatLines[99] != null && menu.chatLines[99].endsWith("ord59"));
            int first = 99;
            while (!menu.chatLines[first].startsWith("Ann: ")) {
                first--;
            }
            Vector pieces = new Vector();
            for (int i = first; i < 100; i++) {
                String line = menu.chatLines[i];
                // Sums the glyph advances of each row. Every row must fit in 199 pixels, and every
                // row after the first must start with a three-space indent.
                int width = 0;
                for (int c = 0; c < line.length(); c++) {
                    width += menu.textBox.getGlyphAdvance(line.charAt(c));
                }
                assertTrue(line, width <= 199);
                assertTrue(line, i == first || line.startsWith("   "));
                pieces.add(line.trim());
            }
            assertTrue(pieces.size() > 1);
            // Joining the trimmed rows with single spaces must give back the sent text, so
            // wrapping breaks only at spaces and drops no word.
            assertEquals(sent, String.join(" ", pieces));
        }
    }

    @Test(timeout = 20000)
    public void inviteIsDeclinedByABusyPlayerAndAcceptedFromTheChat() throws Exception {
        ann.setState(MenuScreen.STATE_CHAT);
        bob.setState(MenuScreen.STATE_CHAT);
        // Bob in mode select counts as busy, so Ann's invite is refused and Bob stays in mode
        // select.
        bob.setState(MenuScreen.STATE_MODE_SELECT);
        invite(ann, bob.chatSessionId);
        await(() -> ann.state == MenuScreen.STATE_INVITE_REFUSED);
        assertEquals(MenuScreen.STATE_MODE_SELECT, bob.state);

        // Button 2 is released on Ann's refused screen before Bob goes back to the chat for a
        // second invite.
        ann.buttonReleased(2);
        bob.setState(MenuScreen.STATE_CHAT);
        invite(ann, bob.chatSessionId);
        // Bob reaches the connect state once Ann's invite arrives.
        await(() -> bob.state == MenuScreen.STATE_CONNECT);
        // Cy's invite reaches Ann while hers waits for Bob: Ann declines it and still hears Bob.
        Socket cy = new Socket(InetAddress.getLoopbackAddress(), lobbyPort);
        DataOutputStream out = new DataOutputStream(cy.getOutputStream());
        // Cy's frame is command 6, Ann's session id as a long, the length-prefixed text "h", an
        // int 1, the length-prefixed name "Cy" and the color red.
        out.writeByte(6);
        out.writeLong(ann.chatSessionId);
        out.writeInt(1);
        out.writeBytes("h");
        out.writeInt(1);
        out.writeInt(2);
        out.writeBytes("Cy");
        out.writeInt(MenuScreen.COLOR_RED);
        // The wait ends once Ann's connection reports her own session id as the local player id.
        await(() -> ann.engine.gameServer.localPlayerId == ann.chatSessionId);
        // Bob is offered Ann as his opponent with yellow, while Ann picked red in invite.
        assertEquals("Ann", bob.opponentName);
        assertEquals(MenuScreen.COLOR_YELLOW, bob.chosenColor);
        // Bob accepts with button 0. Ann must then become host, and both menus move to the loading
        // help state.
        bob.buttonReleased(0);
        await(() -> ann.state == MenuScreen.STATE_LOADING_HELP && ann.isHost);
        assertEquals(MenuScreen.STATE_LOADING_HELP, bob.state);
        assertFalse(bob.isHost);
        assertNotNull(ann.socket);
        // Ann's remote port equals Bob's local port, so the two sockets are the two ends of one
        // direct link.
        assertEquals(bob.socket.getLocalPort(), ann.socket.getPort());
        cy.close();

        // Start, then OK: both play the level over their own socket. Bob came to the chat
        // through Two Player in the app.
        bob.mode = MenuScreen.MODE_TWO_PLAYER;
        // Each menu waits until its level has at least one loaded step, then releases button 2
        // twice: once for Start and once for OK.
        for (MenuScreen menu : new MenuScreen[] {ann, bob}) {
            await(() -> menu.gameState.loadedSteps > 0);
            menu.buttonReleased(2);
            menu.buttonReleased(2);
        }
        GameLevel annGame = ann.gameState;
        GameLevel bobGame = bob.gameState;
        // Ann holds left and sends "hej". Bob's game must show the speech text while Ann moves
        // left of x 40.
        annGame.keyDown(new Event(null, Event.KEY_ACTION, null), Event.LEFT);
        annGame.sendChatMessage("hej");
        // frames() paints both games on every poll and returns true, so the condition both
        // advances the games and checks them.
        await(() -> frames() && annGame.players[0].posX < 40 && "hej".equals(bobGame.speechTextA));
        annGame.keyUp(new Event(null, Event.KEY_ACTION_RELEASE, null), Event.LEFT);
        // After left is released, Ann stops (posX equals prevX), and Bob's copy of her,
        // players[1], must sit at the same x.
        await(() -> frames() && annGame.players[0].posX == annGame.players[0].prevX
                && bobGame.players[1].posX == annGame.players[0].posX);
    }

    // Draws one frame of each game; true, so that it can lead a wait condition.
    static boolean frames() {
        for (MenuScreen menu : new MenuScreen[] {ann, bob}) {
            Graphics g = menu.engine.getGraphics();
            menu.gameState.paint(g);
            g.dispose();
        }
        return true;
    }

    // Two Player from the chat, the player picked in the list, then Red.
    static void invite(MenuScreen menu, long id) {
        menu.buttonReleased(1);
        // Sets the picked row directly instead of clicking it in the list.
        menu.selectedInviteId = id;
        menu.buttonReleased(0);
        menu.buttonReleased(0);
    }

    @Test(timeout = 20000)
    public void theScrollArrowAndTheSliderLetGoWhenTheButtonIsReleased() throws Exception {
        ann.setState(MenuScreen.STATE_CHAT);
        ann.mouseDown(null, 324, 75); // the up arrow
        // A paint while the arrow is held scrolls up. After mouseUp, a further paint must leave
        // the offset unchanged.
        ann.paint(ann.engine.getGraphics());
        ann.mouseUp(null, 324, 75);
        int offset = ann.scrollOffset;
        // An offset below chatCapacity - 11 shows the held arrow scrolled during the paint.
        assertTrue(offset < ann.chatCapacity - 11);
        ann.paint(ann.engine.getGraphics());
        assertEquals(offset, ann.scrollOffset);
        // Pressing and releasing on the track must end the slider drag, so a later mouseDrag
        // leaves the offset as it is.
        ann.mouseDown(null, 324, 146); // the slider track
        ann.mouseUp(null, 324, 146);
        offset = ann.scrollOffset;
        ann.mouseDrag(null, 324, 200);
        assertEquals(offset, ann.scrollOffset);
    }

    @Test(timeout = 20000)
    public void aServerThatDropsTheConnectionEndsEveryWaitQuietly() throws Exception {
        // A scripted server accepts two connections one after the other. On the first it answers
        // one request and reads a second one; on the second it reads one request. It never answers
        // a last request and closes each socket when its loop ends.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The first connection's first request, a score, enters the list. The last
                    // request of each connection is read whole and never answered.
                    for (int request = i; request < 2; request++) {
                        int command = in.readByte();
                        // Each request is a command byte and an int count of bytes to skip.
                        // Command 8 has 8 more bytes after that count.
                        in.skipBytes(in.readInt() + (command == 8 ? 8 : 0));
                        if (request == 0) {
                            // Only request 0 is answered, with byte 8 and true, and request 0
                            // occurs only on the first connection.
                            out.writeByte(8);
                            out.writeBoolean(true);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        // The first score is answered, so enteredHighscore is true. The later calls get no answer
        // before the server closes, and the test expects enteredHighscore to be false afterwards
        // and no exception to escape the connection thread.
        GameServerConnection connection = menu(server.getLocalPort(), "Di", "1").engine.gameServer;
        Throwable[] died = new Throwable[1];
        // Records any exception that escapes the connection's thread, so the assertion below can
        // check that none did.
        connection.setUncaughtExceptionHandler((t, e) -> died[0] = e);
        connection.submitScore("Di", 5);
        assertTrue(connection.enteredHighscore);
        connection.joinChat("Di");
        connection.submitScore("Di", 6);
        assertFalse(connection.enteredHighscore);
        connection.sendChat("Di: hej");
        // Waits up to 5 s for the connection thread before checking the handler.
        connection.join(5000);
        assertNull(died[0]);
        // A new connection on the same engine submits one more score; the test only needs that
        // call to return.
        new GameServerConnection(connection.engine).submitScore("Di", 7);
        server.close();
    }

    @Test(timeout = 20000)
    public void scoreSentAfterTheCreditsPicksTheResultScreen() throws Exception {
        GameEngine engine = ann.engine;
        // Player 0 must exist before its distance can be set.
        await(() -> engine.game.players[0] != null);
        ann.mode = MenuScreen.MODE_ONE_PLAYER;
        // With ten scores of 1000 to 1009 on the server, finishing the credits with distance
        // 2,000,000 must show the win result, and with 1000 the lose result.
        for (int i = 0; i < 10; i++) {
            engine.gameServer.submitScore("Ann", 1000 + i);
        }
        CreditsScene credits = new CreditsScene(engine);
        engine.game.players[0].distance = 2000000;
        credits.finish();
        assertEquals(MenuScreen.STATE_RESULT_WIN, ann.state);
        engine.game.players[0].distance = 1000;
        credits.finish();
        assertEquals(MenuScreen.STATE_RESULT_LOSE, ann.state);
    }
}
