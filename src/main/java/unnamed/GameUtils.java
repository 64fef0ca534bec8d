/*
 * Static state and helpers shared by the MIDlet's classes. context is set by MainMidlet.startApp
 * and used by Dialog, and settings holds the player's options. The functions map keys, load and
 * cut images from one resource stream, format the player's record, and log.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared helpers: the running MIDlet, the settings, key codes, the image sheet and texts.
 */
public final class GameUtils {
    public static MainMidlet context;
    public static Settings settings = new Settings();

    /**
     * The code GameView compares a key with: the arrows (-1 up, -2 down, -3 left, -4 right),
     * FIRE (-5), the digits, * and #; 0 for any other key.
     */
    public static int toGameKey(int keyCode) {
        // In MIDP, KEY_NUM0..KEY_NUM9, KEY_STAR and KEY_POUND are the characters' codes (48..57,
        // 42, 35); the negative codes -1..-5 pass through unchanged, so toGameKey(-3) is -3.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
                || keyCode == Canvas.KEY_POUND || (keyCode <= -1 && keyCode >= -5)) {
            return keyCode;
        }
        return 0;
    }

    /**
     * Reads the game's images: an int count, then each image as an int length and PNG bytes.
     */
    public static Image[] readImageSheet(InputStream is) {
        DataInputStream in = new DataInputStream(is);
        try {
            // Any read error, including a sheet that ends early, becomes an IllegalStateException;
            // the stream is closed only after a full read.
            Image[] images = new Image[in.readInt()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            in.close();
            return images;
        } catch (IOException e) {
            throw new IllegalStateException("the game images can't be read: " + e);
        }
    }

    /**
     * Cuts count frames of w x h from the row of frames at y, left to right.
     */
    public static Image[] sliceImages(Image sheet, int w, int h, int count, int y) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            // Frame i starts at x = i * w, so frame 2 of 16-pixel frames starts at 32.
            frames[i] = Image.createImage(sheet, i * w, y, w, h, Sprite.TRANS_NONE);
        }
        return frames;
    }

    /**
     * Cuts a grid of cols x rows frames of w x h; the result is indexed [column][row].
     */
    public static Image[][] sliceImageGrid(Image sheet, int w, int h, int cols, int rows) {
        Image[][] frames = new Image[cols][];
        for (int c = 0; c < cols; c++) {
            frames[c] = new Image[rows];
            for (int r = 0; r < rows; r++) {
                // Column c, row r starts at (c * w, r * h).
                frames[c][r] = Image.createImage(sheet, c * w, r * h, w, h, Sprite.TRANS_NONE);
            }
        }
        return frames;
    }

    /**
     * The player's record as the user-info screen shows it: the name, and with detailed the
     * games won and lost.
     */
    public static String formatWealth(UserInfo info, boolean detailed) {
        StringBuffer sb = new StringBuffer();
        sb.append("昵称:").append(info.userName).append("\n");
        // Without detailed, only the name line appears.
        if (detailed) {
            sb.append("胜:").append(info.wins).append("  负:").append(info.losses).append("\n");
        }
        return sb.toString();
    }

    public static void log(String tag, String text) {
        // Writes to standard output.
        System.out.println("[" + tag + "] " + text);
    }
}
