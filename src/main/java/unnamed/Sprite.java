/*
 * Chooses one image on each paint by a fixed priority and draws it at a private copy of the
 * rectangle. The public selected and enabled flags are read afresh on every paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture at a fixed rectangle, with an image for each state: lit, unlit, focused and disabled.
 */
public class Sprite extends SelectableSprite {
    // colour of the frame drawn round a focused sprite that has no focused image
    private static final int FOCUS_COLOR = 0xFFFF00;

    public boolean enabled = true;

    // A copy, because callers reuse the rectangle they pass in.
    final Rect rect;
    private Image litImage;
    private Image unlitImage;
    private Image focusedImage;
    private Image disabledImage;

    public Sprite(Rect r) {
        rect = new Rect(r.x, r.y, r.w, r.h);
    }

    /**
     * Any image but the lit one may be null. A null unlit image falls back to the lit one.
     */
    public void setImages(Image lit, Image unlit, Image focused, Image disabled) {
        litImage = lit;
        unlitImage = unlit;
        focusedImage = focused;
        disabledImage = disabled;
    }

    /**
     * The same image for every state.
     */
    public void setImage(Image image) {
        setImages(image, image, image, image);
    }

    /**
     * Subclasses may narrow this. SpriteGroup reports FIRE only when it returns true.
     */
    public boolean isPressable() {
        return enabled;
    }

    void paint(Graphics g, boolean focused) {
        Image image;
        // Focus outranks every other state. Example: a disabled, focused sprite that has both a
        // focused and a disabled image draws the focused one.
        if (focused && focusedImage != null) {
            image = focusedImage;
        } else if (!enabled && disabledImage != null) {
            image = disabledImage;
        } else if (selected || unlitImage == null) {
            image = litImage;
        } else {
            image = unlitImage;
        }
        // With only null images, nothing is drawn except a possible focus frame.
        if (image != null) {
            g.drawImage(image, rect.x, rect.y, Graphics.LEFT | Graphics.TOP);
        }
        // Without a focused image, a 2 px frame just outside the rectangle shows the focus.
        if (focused && focusedImage == null) {
            int color = g.getColor();
            g.setColor(FOCUS_COLOR);
            // The two frames lie one and two pixels out. For x 10 and w 20 they span x 9 to 30 and
            // 8 to 31.
            g.drawRect(rect.x - 1, rect.y - 1, rect.w + 1, rect.h + 1);
            g.drawRect(rect.x - 2, rect.y - 2, rect.w + 3, rect.h + 3);
            // Puts the caller's colour back so that later drawing is unaffected.
            g.setColor(color);
        }
    }
}
