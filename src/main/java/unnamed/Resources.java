/*
 * attach sets the canvas's screen mode and loads the medium system font. Until attach runs, font
 * is null and lineHeight is 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The shared font, and the canvas set up for the 240 x 320 screen.
 */
public final class Resources {
    public static Font font;
    public static int lineHeight;

    public static void attach(Canvas canvas, boolean full) {
        canvas.setFullScreenMode(full);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
    }
}
