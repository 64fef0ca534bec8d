// A stand-in for the game's server, written for local play and tests; it is not the real server.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One message: big-endian, int type at offset 0, int length at 4 (what we write: size - 8;
 * what we read is never trusted), fields after. On the socket each packet travels behind a
 * 4-byte big-endian frame holding its byte count.
 */
final class Packet {
    // Room messages the start adds, as GameConnection's comment writes them down.
    static final int JOIN = 601, ROOM_DATA = 602, PLAYER_LIST = 603, KEEP_ALIVE = 604,
            LEAVE_ROOM = 605, CHAT_JOIN = 606, CHAT_JOINED = 607;
    // Game messages, as GameRoom reads and writes them.
    static final int GAME_START = -2147389439, SEAT_READY = -2147483126, DICE = -2147389438,
            CONTROL_USED = -2147389431, SEAT_MONEY = -2147389432, PRICES = -2147389424,
            RESUMED = -2147483117, NOTICE = -2147483118, STATUS_LIST = -2147483093,
            PLANE_MOVED = 94211, DROPPED = 553, CAME_BACK = 554, CHAT = 549, ROUND_OVER = 533,
            LEAVE_ANSWER = 527, LEAVE_REQUEST = 526, LEAVE_ACK = 529, FREE_TO_LEAVE = 535;

    static final int NAME_BYTES = 20;

    private static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        Object[] n = {JOIN, "join", ROOM_DATA, "room data", PLAYER_LIST, "player list", KEEP_ALIVE, "keep-alive",
            LEAVE_ROOM, "leave room", CHAT_JOIN, "chat join", CHAT_JOINED, "chat joined", GAME_START, "game start",
            SEAT_READY, "seat ready", DICE, "dice", CONTROL_USED, "control dice used", SEAT_MONEY, "seat money",
            PRICES, "control dice prices", RESUMED, "resumed", NOTICE, "notice", STATUS_LIST, "seat status list",
            PLANE_MOVED, "plane moved", DROPPED, "player dropped", CAME_BACK, "player came back", CHAT, "chat",
            ROUND_OVER, "round over", LEAVE_ANSWER, "leave answer", LEAVE_REQUEST, "leave request",
            LEAVE_ACK, "leave", FREE_TO_LEAVE, "free to leave"};
        for (int i = 0; i < n.length; i += 2) NAMES.put((Integer) n[i], (String) n[i + 1]);
    }

    static String name(int type) {
        String n = NAMES.get(type);
        return n == null ? "unknown" : n;
    }

    final byte[] b;

    /** A new packet to send: type at 0, size - 8 at 4. */
    Packet(int type, int size) {
        b = new byte[size];
        putInt(0, type).putInt(4, size - 8);
    }

    /** A packet as read from the socket. */
    Packet(byte[] bytes) {
        b = bytes;
    }

    int type() { return getInt(0); }

    Packet putInt(int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
        return this;
    }

    Packet putShort(int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
        return this;
    }

    Packet putByte(int off, int v) {
        b[off] = (byte) v;
        return this;
    }

    Packet putBytes(int off, byte[] a) {
        System.arraycopy(a, 0, b, off, a.length);
        return this;
    }

    /** A 20-byte zero-padded UTF-8 name, cut to whole characters. */
    Packet putName(int off, String s) {
        return putBytes(off, nameBytes(s));
    }

    /** Reading past the end gives 0: the stand-in does not police short packets. */
    int getInt(int off) {
        if (off < 0 || off + 4 > b.length) return 0;
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    short getShort(int off) {
        if (off < 0 || off + 2 > b.length) return 0;
        return (short) ((b[off] & 0xff) << 8 | (b[off + 1] & 0xff));
    }

    /** Up to len bytes from off, cut at the packet's end. */
    byte[] getBytes(int off, int len) {
        int n = Math.max(0, Math.min(len, b.length - off));
        byte[] a = new byte[n];
        if (n > 0) System.arraycopy(b, off, a, 0, n);
        return a;
    }

    String getName(int off) {
        byte[] a = getBytes(off, NAME_BYTES);
        int n = 0;
        while (n < a.length && a[n] != 0) n++;
        return new String(a, 0, n, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] nameBytes(String s) {
        byte[] out = new byte[NAME_BYTES];
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            byte[] c = utf8(new String(Character.toChars(cp)));
            if (n + c.length > NAME_BYTES) break;
            System.arraycopy(c, 0, out, n, c.length);
            n += c.length;
            i += Character.charCount(cp);
        }
        return out;
    }
}
