/*
 * Keeps its sprites in the order they were added, plus one current sprite, and turns key codes
 * into events for a single listener. Arrows move among lit sprites by x position, and FIRE presses
 * the current one. UP and DOWN are passed on whatever is selected. Lighting or unlighting a sprite
 * never changes the selection, so the current sprite may be unlit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of sprites that takes keys while it has the stage's focus. One sprite at most is selected:
 * that is the one the player is on.
 */
public class SpriteGroup {
    // Reported when LEFT or RIGHT moved the selection to another sprite.
    public static final int EVENT_SELECT = 1005;
    // Reported with the sprite as source when FIRE presses it.
    static final int EVENT_FIRE = 1001;

    /**
     * handleKey compares the code it is given with these values directly.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;

    // GameView clears it; the sprites are drawn whatever it says, and the group draws nothing
    // of its own.
    public boolean visible;

    private final Vector sprites = new Vector();
    private GameEventListener listener;
    /**
     * Either null or a member of sprites: select checks membership, and nearestLit only returns
     * members.
     */
    private Sprite current;

    /**
     * The group's area is given for its row; each sprite keeps its own place.
     */
    public SpriteGroup(Rect bounds) {
    }

    public void setListener(GameEventListener listener) {
        this.listener = listener;
    }

    public void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    /**
     * Selects a sprite of this group, or none for null or a sprite that is not in it. Nothing is
     * reported.
     */
    public void select(Sprite sprite) {
        // Vector.contains compares with equals, which Sprite does not override, so only the same
        // object matches.
        current = sprites.contains(sprite) ? sprite : null;
    }

    public void clearSelection() {
        current = null;
    }

    public Sprite getSelected() {
        return current;
    }

    void handleKey(int gameKey) {
        switch (gameKey) {
            case KEY_LEFT:
            case KEY_RIGHT:
                // If no lit sprite lies in that direction, the selection stays and nothing is
                // reported.
                Sprite next = nearestLit(gameKey == KEY_RIGHT);
                if (next != null) {
                    current = next;
                    report(this, EVENT_SELECT);
                }
                break;
            case KEY_FIRE:
                // FIRE reports the sprite as its source; the other keys report the group. An unlit
                // or disabled current sprite gives no event.
                Sprite pressed = current;
                if (pressed != null && pressed.selected && pressed.isPressable()) {
                    report(pressed, EVENT_FIRE);
                }
                break;
            case KEY_DOWN:
                report(this, SelectableSprite.EVENT_CANCEL);
                break;
            case KEY_UP:
                report(this, SelectableSprite.EVENT_PRESS);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the unlit and then the lit sprites; the selected one is marked when focused.
     */
    void paint(Graphics g, boolean focused) {
        Sprite on = current;
        // the unlit sprites first, so that a lit one sharing their place stands on top
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite) sprites.elementAt(i);
                if (sprite.selected == (pass == 1)) {
                    sprite.paint(g, focused && sprite == on);
                }
            }
        }
    }

    /**
     * The lit sprite nearest to the selected one on the right (or left) by x, or null. With no
     * selection, the leftmost (or rightmost) lit sprite.
     */
    private Sprite nearestLit(boolean right) {
        int from;
        if (current != null) {
            from = current.rect.x;
        } else {
            // With no selection, this bound lets every lit sprite pass the direction test.
            from = right ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        Sprite best = null;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            int x = sprite.rect.x;
            // The comparison is strict, so the arrows never reach a lit sprite at the same x as
            // the current one.
            if (!sprite.selected || sprite == current || (right ? x <= from : x >= from)) {
                continue;
            }
            // Keeps the closest candidate; on equal x, the sprite added first wins. Example: lit
            // sprites at x 10, 50 and 90 with 50 selected: RIGHT gives 90 and LEFT gives 10.
            if (best == null || (right ? x < best.rect.x : x > best.rect.x)) {
                best = sprite;
            }
        }
        return best;
    }

    private void report(Object source, int event) {
        // Events are dropped while no listener is set.
        if (listener != null) {
            listener.onMenuEvent(source, event);
        }
    }
}
