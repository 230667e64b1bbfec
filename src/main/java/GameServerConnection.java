/*
 * Connects to the game server named by the ServerAddress and ServerPort applet parameters, then
 * runs itself as the thread that reads and dispatches the server's messages. Sending methods write
 * under the lock on this object, so messages from different threads are not interleaved on the
 * stream. joinChat and submitScore block by polling volatile flags that run sets when the matching
 * reply arrives, or until run nulls the socket after a failure. For invitations, sendInvite opens
 * a listening socket on a free port and a ListenerThread that accepts one peer connection. An
 * incoming invitation instead moves the menu screen to its connect state.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/**
 * Reader thread for one game-server socket. Outgoing messages start with a command byte: 1 join
 * chat, 2 leave chat, 5 chat, 6 invite, 7 invite answer, 8 score. run() dispatches the
 * incoming ones. Strings go out as an int length followed by writeBytes, which sends only the low
 * 8 bits of each char, so the length in chars equals the bytes sent.
 */
class GameServerConnection extends Thread {

    /**
     * Both come from applet parameters in the constructor; the port string is parsed there.
     */
    String serverAddress;
    String serverPort;
    /**
     * Set to null by run when the connection fails; the waiting loops in joinChat and submitScore
     * check this to stop waiting.
     */
    volatile Socket socket;
    DataInputStream input;
    DataOutputStream output;
    /**
     * Maps Long player ids to names: type 3 messages add entries, type 4 messages remove them, and
     * joinChat clears the table.
     */
    Hashtable playerNames = new Hashtable();
    GameEngine engine;
    volatile boolean replyReady = false;
    /**
     * run writes this before setting the volatile replyReady, so a waiter that sees replyReady
     * true also sees the new value.
     */
    long replyValue;
    ServerSocket listener = null;
    ListenerThread listenerThread = null;
    boolean listenFailed = false;
    boolean listenPending = false;
    /**
     * Taken from the second id of each incoming invitation and sent first in every invite answer.
     */
    long localPlayerId;
    /**
     * Player of the last invite sent or invitation accepted; a type 7 answer is acted on only when
     * its id matches.
     */
    long remotePlayerId;
    boolean enteredHighscore = false;
    /**
     * Set by run after enteredHighscore is written, so submitScore reads the answer only after
     * this becomes true.
     */
    volatile boolean scoreAnswered = false;

    /**
     * Blocks until a type 1 reply arrives or the reader drops the connection, polling every 100 ms
     * with no time limit. On a write failure or a dropped connection it returns the last value
     * received.
     */
    long joinChat(String name) {
        // The table is emptied before joining, so it is rebuilt from the type 3 messages that
        // follow.
        playerNames.clear();
        // Reset before sending, so a reply left over from an earlier join does not end the wait at
        // once.
        replyReady = false;
        try {
            synchronized (this) {
                output.writeByte(1);
                output.writeInt(name.length());
                output.writeBytes(name);
            }
            while (true) {
                if (replyReady || socket == null) {
                    break;
                }
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
            return replyValue;
        }
        return replyValue;
    }

    GameServerConnection(GameEngine engine) {
        // For browserType 2 the socket privilege is requested first; any failure, including a
        // missing PrivilegeManager class, is ignored.
        if (engine.browserType == 2) {
            try {
                PrivilegeManager.enablePrivilege("TerminalEmulator");
            } catch (Throwable e) {
            }
        }
        this.engine = engine;
        serverAddress = engine.getParameter("ServerAddress");
        serverPort = engine.getParameter("ServerPort");
        try {
            // A non-numeric port throws here and lands in the catch below, like a refused
            // connection. In that case the reader thread is never started and the streams stay
            // null.
            socket = new Socket(serverAddress, Integer.valueOf(serverPort).intValue());
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
            start();
        } catch (Exception e) {
            System.out.println("** Unable to connect to game server at : " + serverAddress + ":" + serverPort);
        }
    }

    /**
     * Sends the name, the score and the local player id, then waits with no time limit for the
     * type 8 reply or the connection to drop. The answer is left in enteredHighscore, which is false
     * when no answer came.
     */
    void submitScore(String name, int score) {
        try {
            // Both flags are cleared before the request goes out, so only the reply to this
            // request can end the wait.
            scoreAnswered = false;
            enteredHighscore = false;
            synchronized (this) {
                output.writeByte(8);
                output.writeInt(name.length());
                output.writeBytes(name);
                output.writeInt(score);
                output.writeInt(engine.menuScreen.userId);
            }
            while (true) {
                if (scoreAnswered || socket == null) {
                    break;
                }
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {

        }
    }

    void closeListener() {
        try {
            // Errors are ignored, including a listener that is still null.
            listener.close();
        } catch (Exception e) {

        }
    }

    /**
     * Message 7 carries the local id, the inviting player's id and the answer.
     */
    synchronized void sendInviteResponse(long playerId, boolean accept) {
        try {
            output.writeByte(7);
            output.writeLong(localPlayerId);
            output.writeLong(playerId);
            output.writeBoolean(accept);
        } catch (Exception e) {
        }
    }

    synchronized void sendInvite(String mapName, long playerId, int mySlot) {
        if (engine.browserType == 2) {
            try {
                PrivilegeManager.enablePrivilege("TerminalEmulator");
            } catch (Throwable e) {
            }
        }
        try {
            listenFailed = false;
            listenPending = false;
            // Port 0 lets the system pick a free port, which is read back below and sent to the
            // other player.
            listener = new ServerSocket(0);
            // ListenerThread starts itself in its constructor, so accepting begins before the
            // invite is even sent.
            listenerThread = new ListenerThread(listener);
            // The invited side stores this address and port as menuScreen.serverHost and
            // serverPort when it accepts.
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            int port = listener.getLocalPort();
            output.writeByte(6);
            // Recorded before the message is written, so a reply that arrives quickly is still
            // matched in run.
            remotePlayerId = playerId;
            output.writeLong(playerId);
            output.writeInt(ipAddress.length());
            output.writeBytes(ipAddress);
            output.writeInt(port);
            output.writeInt(mapName.length());
            output.writeBytes(mapName);
            output.writeInt(mySlot);
        } catch (Exception e) {
            // Any failure while setting up or sending marks the invite as failed and closes the
            // listener, which makes a pending accept fail too.
            listenFailed = true;
            try {
                listener.close();
            } catch (Exception p) {
            }
            listener = null;
        }
    }

    protected void finalize() throws Throwable {

        // Stops the reader thread before closing the streams it reads from.
        stop();
        try {
            input.close();
        } catch (IOException e) {
        }
        input = null;
        try {
            output.close();
        } catch (IOException e) {
        }
        output = null;
        try {
            socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }

    synchronized void sendChat(String message) {
        try {
            output.writeByte(5);
            output.writeInt(message.length());
            output.writeBytes(message);
        } catch (Exception e) {
        }
    }

    synchronized void leaveChat() {
        try {
            output.writeByte(2);
            replyReady = false;
        } catch (Exception e) {
        }
    }

    private byte[] readBytes(int len) throws IOException {
        // A negative length raises IOException, so run closes the connection as it does for any
        // read error.
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        // The buffer and chunk are capped at 4096 bytes, so a large length read from the stream
        // does not allocate it all up front. The buffer grows only as bytes arrive; for len 10000
        // the reads are 4096, 4096 and 1808 bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] chunk = new byte[Math.min(len, 4096)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the stream ends before n bytes, which also ends
            // run.
            input.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * On any read error, including end of stream, the streams and socket are closed and dropped,
     * and the thread ends.
     */
    public void run() {
        // The outer loop is left only by the return in the catch block.
        while (true) {
            try {
                while (true) {
                    int command = input.readByte();
                    switch (command) {

                        case 1:
                            replyValue = input.readLong();
                            replyReady = true;
                            break;

                        case 3:
                            long playerId = input.readLong();
                            int len = input.readInt();
                            byte[] bNameBuffer = readBytes(len);
                            // ISO-8859-1 turns each byte into one char, matching the low-byte
                            // writeBytes used when sending.
                            playerNames.put(new Long(playerId), new String(bNameBuffer, "ISO-8859-1"));
                            break;

                        case 4:
                            long removedPlayerId = input.readLong();
                            playerNames.remove(new Long(removedPlayerId));
                            break;

                        case 5:
                            len = input.readInt();
                            byte[] bMessageBuffer = readBytes(len);
                            String message = new String(bMessageBuffer, "ISO-8859-1");
                            engine.menuScreen.addWrappedLine(message);
                            break;

                        case 6:
                            long invitorId = input.readLong();
                            // The invitation's second id becomes this client's own id for the
                            // answers sent later.
                            localPlayerId = input.readLong();
                            int hostLength = input.readInt();
                            byte[] hostBuffer = readBytes(hostLength);
                            // The address is decoded with the platform default charset, unlike the
                            // names and messages.
                            String invitorAddress = new String(hostBuffer);
                            int invitorPort = input.readInt();
                            int nameLength = input.readInt();
                            byte[] nameBuffer = readBytes(nameLength);
                            String invitorName = new String(nameBuffer, "ISO-8859-1");
                            int slot = input.readInt();
                            System.out.println("Invitation received from player " + invitorName
                                    + " with ip " + invitorAddress + ":" + invitorPort);
                            // set inviting game
                            if (engine.menuScreen.state == MenuScreen.STATE_CHAT) {
                                remotePlayerId = invitorId;
                                engine.menuScreen.serverHost = invitorAddress;
                                engine.menuScreen.serverPort = invitorPort;
                                engine.menuScreen.opponentName = invitorName;
                                // The slot chosen by the inviting player is stored as this
                                // player's color.
                                engine.menuScreen.chosenColor = slot;
                                engine.menuScreen.setState(MenuScreen.STATE_CONNECT);
                            } else {
                                // Only STATE_CHAT accepts an invitation. In any other state it is
                                // declined at once, using the ids just read. remotePlayerId keeps
                                // the player of a pending invite.
                                sendInviteResponse(invitorId, false);
                            }
                            break;

                        case 7:
                            long invitePlayerId = input.readLong();
                            boolean inviteResponse = input.readBoolean();
                            // determine if remote player responded to our invite
                            if (invitePlayerId == remotePlayerId) {
                                // An accepted invite shows the help screen; a declined one shows
                                // the declined notice.
                                if (inviteResponse) {
                                    engine.menuScreen.showHelp();
                                } else {
                                    engine.menuScreen.showInviteDeclined();
                                }
                            }
                            break;

                        case 8:
                            // Written before scoreAnswered, so submitScore sees this value once
                            // the wait ends.
                            enteredHighscore = input.readBoolean();
                            scoreAnswered = true;
                            break;
                    }
                }
            } catch (IOException e) {
                // Everything is closed and nulled, and each close error is ignored so the rest
                // still runs.
                try {
                    input.close();
                } catch (IOException p) {
                }
                input = null;
                try {
                    output.close();
                } catch (IOException p) {
                }
                output = null;
                try {
                    socket.close();
                } catch (IOException p) {
                }
                socket = null;
                return;
            }
        }
    }

    /**
     * Accepts exactly one connection, hands it to menuScreen and then stops.
     */
    class ListenerThread extends Thread {

        ServerSocket serverSocket;

        ListenerThread(ServerSocket socket) {
            serverSocket = socket;
            // Starting in the constructor means creating the object is enough to begin listening.
            start();
        }

        public void run() {
            if (engine.browserType == 2) {
                try {
                    PrivilegeManager.enablePrivilege("TerminalEmulator");
                } catch (Throwable e) {
                }
            }
            try {
                // Blocks until a peer connects; closing the server socket, as closeListener does,
                // makes this throw and sets listenFailed.
                engine.menuScreen.socket = serverSocket.accept();
                // Set after socket, so a reader that sees isHost also finds the
                // socket.
                engine.menuScreen.isHost = true;
            } catch (IOException e) {
                listenFailed = true;
            }
            // Ends the thread after its one accept, whether it succeeded or not.
            stop();
        }
    }
}
