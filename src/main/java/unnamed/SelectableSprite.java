package unnamed;

/**
 * A sprite that can be lit. A lit sprite is available: the player can move onto it and press it.
 */
public abstract class SelectableSprite {
    // Reported by a group when the player presses UP in it.
    public static final int EVENT_PRESS = 1003;
    // Reported by a group when the player presses DOWN in it.
    public static final int EVENT_CANCEL = 1004;

    // true when the sprite is lit (available)
    public boolean selected;
}
