/*
 * Receives a server message by its type, together with its packet.
 */
package unnamed;

/**
 * Takes the messages of the game server.
 */
public interface GameHandler {
    boolean dispatchMessage(int msgType, Packet packet);
}
