/*
 * soundOn is static and shared by all instances; chatEnabled belongs to each instance.
 */
package unnamed;

/**
 * The player's settings: sound for all, chat on the instance held in GameUtils.settings.
 */
public final class Settings {
    public static boolean soundOn = true;
    public boolean chatEnabled = true;
}
