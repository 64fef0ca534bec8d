/*
 * A new cell is off the track, with no colour and no pieces. All fields are public.
 */
package unnamed;

/**
 * One cell of the 15 x 15 board grid.
 */
public final class Step {
    // the plane's picture frame on this cell, -1 off the track
    public int kind = -1;
    // the colour (seat id) of the cell, -1 for none
    public int special = -1;
    public int pieceCount;
}
