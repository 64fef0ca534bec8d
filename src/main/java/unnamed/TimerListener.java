/*
 * The caller supplies the time, so implementers need not read the clock.
 */
package unnamed;

/**
 * Called several times a second with the current time in milliseconds.
 */
public interface TimerListener {
    void onTimer(long now);
}
