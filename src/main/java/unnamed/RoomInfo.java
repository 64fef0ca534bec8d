/*
 * Two public values taken straight from the constructor. For a spectator, seatNumber - 4 gives the
 * seat being watched.
 */
package unnamed;

/**
 * What the room data says of this client: its seat number (4 + the watched seat for a spectator)
 * and whether a game is running (above 0).
 */
public final class RoomInfo {
    public int seatNumber;
    public int gameState;

    public RoomInfo(int seatNumber, int gameState) {
        this.seatNumber = seatNumber;
        this.gameState = gameState;
    }
}
