import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stands in for the game's lobby server, speaking what GameServerConnection writes and reads.
 * Run: java -cp target/classes LobbyServer <port>
 * Client commands: 1 join the chat (answered with a new id, then the roster as 3 add), 2 leave,
 * 5 chat line (sent to every member), 6 invite (forwarded to the invitee), 7 invite answer
 * (forwarded to the inviter), 8 score (answered with whether it enters the top 10 kept here).
 * Roster changes (3 add, 4 remove) go to every connection. Strings are an int length and one
 * byte per char, ids are longs.
 */
public class LobbyServer extends Thread {

    static final int TOP_SIZE = 10;
    ServerSocket serverSocket;
    Vector clients = new Vector();
    Vector topScores = new Vector();
    long nextId = 1;

    LobbyServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static void main(String[] args) throws IOException {
        new LobbyServer(new ServerSocket(Integer.parseInt(args[0]))).run();
    }

    public void run() {
        try {
            while (true) {
                new Client(serverSocket.accept()).start();
            }
        } catch (IOException e) {
        }
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeInt(s.length());
        out.writeBytes(s);
    }

    Client findClient(long id) {
        for (int i = 0; i < clients.size(); i++) {
            Client c = (Client) clients.elementAt(i);
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    void sendToAll(byte[] message, boolean membersOnly) {
        for (int i = 0; i < clients.size(); i++) {
            Client c = (Client) clients.elementAt(i);
            if (c.member || !membersOnly) {
                c.send(message);
            }
        }
    }

    class Client extends Thread {

        Socket socket;
        DataInputStream input;
        DataOutputStream output;
        long id = -1;
        String name;
        boolean member = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream message = new DataOutputStream(buffer);

        Client(Socket socket) throws IOException {
            this.socket = socket;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
            synchronized (clients) {
                clients.addElement(this);
            }
        }

        String readString() throws IOException {
            byte[] b = new byte[input.readInt()];
            input.readFully(b);
            return new String(b, "ISO-8859-1");
        }

        // Returns the message built so far and starts the next one.
        byte[] take() {
            byte[] b = buffer.toByteArray();
            buffer.reset();
            return b;
        }

        // A failed write is left to that client's own reader thread, which sees the socket close.
        void send(byte[] b) {
            try {
                output.write(b);
                output.flush();
            } catch (IOException e) {
            }
        }

        void leave() {
            if (member) {
                member = false;
                try {
                    message.writeByte(4);
                    message.writeLong(id);
                } catch (IOException e) {
                }
                sendToAll(take(), false);
            }
        }

        public void run() {
            try {
                while (true) {
                    int command = input.readByte();
                    switch (command) {
                    case 1: {
                        String joining = readString();
                        synchronized (clients) {
                            leave();
                            name = joining;
                            id = nextId++;
                            member = true;
                            message.writeByte(1);
                            message.writeLong(id);
                            for (int i = 0; i < clients.size(); i++) {
                                Client c = (Client) clients.elementAt(i);
                                if (c.member) {
                                    message.writeByte(3);
                                    message.writeLong(c.id);
                                    writeString(message, c.name);
                                }
                            }
                            send(take());
                            message.writeByte(3);
                            message.writeLong(id);
                            writeString(message, name);
                            byte[] add = take();
                            for (int i = 0; i < clients.size(); i++) {
                                if (clients.elementAt(i) != this) {
                                    ((Client) clients.elementAt(i)).send(add);
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                        synchronized (clients) {
                            leave();
                        }
                        break;
                    case 5: {
                        String line = readString();
                        synchronized (clients) {
                            message.writeByte(5);
                            writeString(message, line);
                            sendToAll(take(), true);
                        }
                        break;
                    }
                    case 6: {
                        long invitee = input.readLong();
                        String host = readString();
                        int port = input.readInt();
                        String inviterName = readString();
                        int slot = input.readInt();
                        synchronized (clients) {
                            Client c = findClient(invitee);
                            if (c == null) {
                                // Nobody holds that id any more: the invite is answered no.
                                message.writeByte(7);
                                message.writeLong(invitee);
                                message.writeBoolean(false);
                                send(take());
                            } else {
                                message.writeByte(6);
                                message.writeLong(id);
                                message.writeLong(invitee);
                                writeString(message, host);
                                message.writeInt(port);
                                writeString(message, inviterName);
                                message.writeInt(slot);
                                c.send(take());
                            }
                        }
                        break;
                    }
                    case 7: {
                        long from = input.readLong();
                        long to = input.readLong();
                        boolean accept = input.readBoolean();
                        synchronized (clients) {
                            Client c = findClient(to);
                            if (c != null) {
                                message.writeByte(7);
                                message.writeLong(from);
                                message.writeBoolean(accept);
                                c.send(take());
                            }
                        }
                        break;
                    }
                    case 8: {
                        String player = readString();
                        int score = input.readInt();
                        int userId = input.readInt();
                        synchronized (clients) {
                            // Enters if the list has room or the score beats its lowest entry.
                            int pos = 0;
                            while (pos < topScores.size() && ((Integer) topScores.elementAt(pos)).intValue() >= score) {
                                pos++;
                            }
                            boolean entered = pos < TOP_SIZE;
                            if (entered) {
                                topScores.insertElementAt(new Integer(score), pos);
                                topScores.setSize(Math.min(topScores.size(), TOP_SIZE));
                            }
                            message.writeByte(8);
                            message.writeBoolean(entered);
                            send(take());
                        }
                        break;
                    }
                    default:
                        throw new IOException("Unknown command " + command);
                    }
                }
            } catch (Exception e) {
            }
            synchronized (clients) {
                clients.removeElement(this);
                leave();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
