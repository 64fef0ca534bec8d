/*
 * Owns the socket to the game server. open connects, sends the join packet and starts run on its
 * own thread; run reads size-framed packets and hands each to MainMidlet.receive by its type. send
 * frames and writes packets from any thread under the object's lock, so two frames never
 * interleave. The volatile closed flag, set by close or by a lost link, stops both sending and
 * delivery. close tells the server first and leaves the socket to the reader, which shuts it when
 * the stream ends; linkLost is reported only when nobody asked for the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the game server. Each packet travels behind a 4-byte big-endian frame that holds
 * its size, both ways, since the length fields inside the packets do not all count the same.
 *
 * Beside the room messages that GameRoom reads and writes, the start uses these:
 * 601 join (to the server): 8 name (20 bytes).
 * 602 room data (from it): 4 packet size; 8 seat number (4 + the watched seat for a spectator);
 *     12 game state (1 a game is running); 20 text length n; 24 text (the first number is the
 *     turn time in seconds); at 24 + n the extra length m and m bytes (0 round, 8 + 4 x seat id
 *     score).
 * 603 player list (from it, on entering and when a seat changes hands): 8 count; from 12,
 *     48 bytes a seat: 0 seat id, 4 name (20 bytes), 24 picture, 28 money, 32 level, 36 wealth,
 *     40 wins, 44 losses.
 * 604 keep-alive (to it).
 * 605 leave room (to it): 8 seat number.
 * 606 chat join (to it): 8 flag, 1 join, 0 leave; 607 chat joined (from it): 8 flag.
 * 549 chat (to it): 12 name (20 bytes), 32 text length, 36 text; the server hands it to the
 *     room with 8 = the sender's number (never 0).
 */
public final class GameConnection implements Runnable {
    public static final int JOIN = 601;
    public static final int ROOM_DATA = 602;
    public static final int PLAYER_LIST = 603;
    public static final int KEEP_ALIVE = 604;
    public static final int LEAVE_ROOM = 605;
    public static final int CHAT_JOIN = 606;
    public static final int CHAT_JOINED = 607;
    public static final int CHAT = 549;

    private MainMidlet app;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private String userName;
    private volatile boolean closed;

    public GameConnection(MainMidlet app) {
        this.app = app;
    }

    /**
     * Connects to host:port and asks to join the room under the name.
     */
    public final void open(String address, String name) throws IOException {
        // Opens a blocking socket, which is why MainMidlet.run calls this on a worker thread.
        socket = (StreamConnection) Connector.open("socket://" + address);
        in = socket.openDataInputStream();
        out = socket.openDataOutputStream();
        userName = name;
        // 28 bytes: the type, a body length of 20, and the name in a 20-byte field at offset 8.
        Packet join = new Packet(28);
        join.writeInt(0, JOIN);
        join.writeInt(4, 20);
        join.writeString(8, name, 20);
        if (!send(join.data, 0, join.data.length)) {
            // A failed join throws before the reader thread starts, so the caller sees the failure
            // and no thread is left reading.
            throw new IOException("join not sent");
        }
        new Thread(this).start();
    }

    public final synchronized boolean send(byte[] data, int off, int len) {
        if (closed) {
            return false;
        }
        try {
            // Frame: a 4-byte big-endian size, then the packet. A failure is logged and returns
            // false, and closed is left unchanged.
            out.writeInt(len);
            out.write(data, off, len);
            out.flush();
            return true;
        } catch (IOException e) {
            GameUtils.log("net", "send failed: " + e);
            return false;
        }
    }

    private boolean sendInt(int type, int value) {
        // 12 bytes: the type, a body length of 4, and the value.
        Packet p = new Packet(12);
        p.writeInt(0, type);
        p.writeInt(4, 4);
        p.writeInt(8, value);
        return send(p.data, 0, 12);
    }

    public final void keepAlive() {
        // Header only, 8 bytes in all.
        Packet p = new Packet(8);
        p.writeInt(0, KEEP_ALIVE);
        send(p.data, 0, 8);
    }

    /**
     * Leaves the room: the MIDlet tells the server, lets the game go and goes back to its start.
     */
    public final void leaveRoom() {
        app.releaseBuffers();
    }

    public final void joinChat(boolean join) {
        sendInt(CHAT_JOIN, join ? 1 : 0);
    }

    public final boolean sendChat(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes(Packet.ENCODING);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // The body starts at offset 8, so the length field is the total minus 8; bytes 8..11 are
        // not written here, and the server puts the sender's number there.
        Packet chat = new Packet(36 + bytes.length);
        chat.writeInt(0, CHAT);
        chat.writeInt(4, chat.data.length - 8);
        chat.writeString(12, userName, 20);
        chat.writeInt(32, bytes.length);
        chat.writeBytes(36, bytes, bytes.length);
        return send(chat.data, 0, chat.data.length);
    }

    /**
     * Closes the link: the server is told first that this player leaves the room, and ends the
     * link itself; the reader reads on to that end, since a socket closed with unread data is
     * reset, and the reset loses what was sent last.
     */
    public final void close(int seatNumber) {
        // The leave message goes out before closed is set, since send refuses once closed is true;
        // when it could not be sent, the socket is shut here instead of waiting for the server to
        // end the link.
        boolean told = sendInt(LEAVE_ROOM, seatNumber);
        closed = true;
        if (!told) {
            shut();
        }
    }

    private void shut() {
        try {
            socket.close();
            in.close();
            out.close();
        } catch (IOException e) {
            GameUtils.log("net", "close: " + e);
        }
    }

    /**
     * Reads the server's packets and hands them on, until the link ends.
     */
    public final void run() {
        try {
            while (true) {
                int size = in.readInt();
                // A frame must hold at least the 8-byte header of type and length; anything
                // smaller ends the link as an error.
                if (size < 8) {
                    throw new IOException("bad frame " + size);
                }
                Packet packet = new Packet(size);
                in.readFully(packet.data);
                // Packets that arrive after close are still read but then dropped, which drains
                // the stream to its end.
                if (!closed) {
                    app.receive(packet.readInt(0), packet);
                }
            }
        } catch (IOException e) {
            // An end that follows close is the expected one and is not reported.
            if (!closed) {
                closed = true;
                GameUtils.log("net", "link lost: " + e);
                app.linkLost();
            }
        }
        // Reached on every end of the loop, so the reader thread always shuts the socket last.
        shut();
    }
}
