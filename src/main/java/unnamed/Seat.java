/*
 * A record of one seat that game code reads. update pulls money, level and wealth from the player
 * record.
 */
package unnamed;

/**
 * A seat of the room as the game sees it, by local index: 3 is this player, 0 the next seat,
 * 1 the opposite one and 2 the previous one.
 */
public final class Seat {
    public short seatId;
    public String userName = "";
    public UserInfo player;
    public int imageIndex;
    public int score;
    public int planeCount;
    public boolean active;
    public int status;
    public int diceUsed;
    public int money;
    public int level;
    public UserInfo wealth = new UserInfo();

    // takes the seat's money, level and wealth from its player record
    public final void update() {
        if (this.player != null) {
            this.money = this.player.money;
            this.level = this.player.level;
            // wealth becomes the player object itself, so its later changes show here. With no
            // player, all three keep their last values.
            this.wealth = this.player;
        }
    }
}
