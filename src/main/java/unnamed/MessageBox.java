/*
 * Static helpers that callers use without an instance: show and ask build a new Dialog on each
 * call, signal follows the shared sound flag, and toText decodes text through Packet.
 */
package unnamed;

import javax.microedition.media.Manager;

/**
 * Short ways to show a dialog, play a signal and read a text.
 */
public final class MessageBox {
    // tone volume, 0 to 100
    private static final int VOLUME = 60;

    private MessageBox() {
    }

    public static void show(String title, String text) {
        new Dialog().showMessage(title, text);
    }

    public static void ask(String title, String text, GameEventListener listener, int id) {
        new Dialog().showConfirm(title, text, listener, id);
    }

    /**
     * A short tone when sound is on.
     */
    public static void signal(int n) {
        if (!Settings.soundOn) {
            return;
        }
        try {
            // A 100 ms tone at VOLUME. The catch takes any Throwable, not only a missing device.
            Manager.playTone(72, 100, VOLUME);
        } catch (Throwable t) {
            // No sound device: the game goes on silently.
        }
    }

    /**
     * The UTF-8 text from off up to the first zero byte or the end of the array.
     */
    public static String toText(byte[] bytes, int off) {
        // If off lies past the end, the length goes negative, readString returns null and the
        // result is "". If off equals the array length, the field is empty.
        String text = new Packet(bytes).readString(off, bytes.length - off);
        return text == null ? "" : text;
    }
}
