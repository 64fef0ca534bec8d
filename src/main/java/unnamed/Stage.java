/*
 * Paints its groups in the order they were added, then its loose sprites, inside an optional clip.
 * Keys go to the one focused group. Loose sprites are never drawn focused and never get keys. Both
 * focus and dispatchKey ask the canvas to repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the sprite groups and the loose sprites of a canvas, paints them and hands keys to the
 * focused group.
 */
public class Stage {
    private final Canvas canvas;
    private final Vector groups = new Vector();
    private final Vector sprites = new Vector();
    private Rect bounds;
    private SpriteGroup focused;

    public Stage(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The area painting is clipped to. Until it is set, nothing is clipped.
     */
    public void setBounds(int x, int y, int w, int h) {
        bounds = new Rect(x, y, w, h);
    }

    public void add(SpriteGroup group) {
        groups.addElement(group);
    }

    public void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (bounds != null) {
            // clipRect intersects with the current clip, so painting never spreads beyond what the
            // caller allowed.
            g.clipRect(bounds.x, bounds.y, bounds.w, bounds.h);
        }
        SpriteGroup focus = focused;
        for (int i = 0; i < groups.size(); i++) {
            SpriteGroup group = (SpriteGroup) groups.elementAt(i);
            group.paint(g, group == focus);
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).paint(g, false);
        }
        // Restores the clip saved above so that the caller's later drawing is not confined to
        // bounds.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Gives the keys to a group.
     */
    public void focus(SpriteGroup group) {
        // The group need not have been added; a group that was not added gets keys but is never
        // painted.
        focused = group;
        canvas.repaint();
    }

    public void dispatchKey(int gameKey) {
        SpriteGroup group = focused;
        if (group != null) {
            group.handleKey(gameKey);
        }
        // Repaints even when no group has the focus.
        canvas.repaint();
    }
}
