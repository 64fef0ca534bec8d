/*
 * A record with public fields. Seat.update makes a seat's wealth this same object, so changes made
 * here show through the seat.
 */
package unnamed;

/**
 * A player of the room as the server lists them; it is also the record a seat's wealth points
 * at, so the user-info screen shows the seat's real data.
 */
public final class UserInfo {
    public short seatId;
    public String userName = "";
    public int imageIndex;
    public int money;
    public int level;
    // wealth
    public int value;
    public int wins;
    public int losses;
}
