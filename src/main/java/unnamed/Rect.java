/*
 * A mutable rectangle with public fields. Every constructor and mover goes through set or
 * setLocation.
 */
package unnamed;

/**
 * A rectangle on the 240 x 320 screen. Both GameView and GameRoom move the rectangles they get,
 * so every getter that hands one out makes a new one.
 */
public final class Rect {
    public int x;
    public int y;
    public int w;
    public int h;

    public Rect(int x, int y) {
        // A rectangle of width and height 0 at the given point.
        this(x, y, 0, 0);
    }

    public Rect(int x, int y, int w, int h) {
        set(x, y, w, h);
    }

    public final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void moveTo(int x, int y) {
        // Same as setLocation: width and height stay as they are.
        setLocation(x, y);
    }
}
