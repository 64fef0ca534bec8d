/*
 * Gives typed access, at absolute offsets, to a message held in data. Only readString checks
 * bounds; every other accessor lets a bad offset throw ArrayIndexOutOfBoundsException. The byte[]
 * constructor keeps the caller's array itself, so writes show in that array.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A message of the game server: int type at 0, int length at 4, fields after. Numbers are
 * big-endian; texts are UTF-8, zero-terminated inside their field.
 */
public final class Packet {
    public static final String ENCODING = "UTF-8";

    public byte[] data;

    public Packet(int size) {
        this.data = new byte[size];
    }

    public Packet(byte[] data) {
        this.data = data;
    }

    public final int readInt(int off) {
        // The top byte needs no mask, because its sign bits shift out past bit 31. Example: bytes
        // 00 00 01 2C read as 300.
        return (data[off] << 24) | ((data[off + 1] & 0xff) << 16) | ((data[off + 2] & 0xff) << 8)
                | (data[off + 3] & 0xff);
    }

    public final short readShort(int off) {
        // The cast keeps the low 16 bits, so the bytes FF FE read as -2.
        return (short) ((data[off] << 8) | (data[off + 1] & 0xff));
    }

    public final byte readByte(int off) {
        return data[off];
    }

    public final void readBytes(int off, byte[] dest, int len) {
        System.arraycopy(data, off, dest, 0, len);
    }

    // the zero-terminated text of the field, or null when the field lies outside the packet
    public final String readString(int off, int len) {
        if (off < 0 || len < 0 || off + len > data.length) {
            return null;
        }
        int end = off;
        // Bytes after the first zero are ignored. A field with no zero is read in full.
        while (end < off + len && data[end] != 0) {
            end++;
        }
        try {
            return new String(data, off, end - off, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            return new String(data, off, end - off);
        }
    }

    public final void writeInt(int off, int v) {
        data[off] = (byte) (v >> 24);
        data[off + 1] = (byte) (v >> 16);
        data[off + 2] = (byte) (v >> 8);
        data[off + 3] = (byte) v;
    }

    public final void writeShort(int off, short v) {
        data[off] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    public final void writeByte(int off, byte v) {
        data[off] = v;
    }

    public final void writeBytes(int off, byte[] src, int len) {
        System.arraycopy(src, 0, data, off, len);
    }

    // writes the text into a field of len bytes, cut to whole characters and zero-padded
    public final void writeString(int off, String text, int len) {
        byte[] bytes;
        try {
            bytes = text.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        // len - 1 leaves room for at least one zero byte after the text.
        int n = Math.min(bytes.length, len - 1);
        // Steps back over UTF-8 continuation bytes (10xxxxxx) so that no character is split.
        // Example: "aé" is 61 C3 A9; with len 3, n starts at 2, bytes[2] is a continuation byte,
        // so n drops to 1 and only "a" is written.
        while (n > 0 && n < bytes.length && (bytes[n] & 0xc0) == 0x80) {
            n--;
        }
        writeBytes(off, bytes, n);
        // Zeroes the rest of the field so that no earlier content is left in it.
        for (int i = off + n; i < off + len; i++) {
            data[i] = 0;
        }
    }
}
