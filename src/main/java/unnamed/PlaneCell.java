/*
 * A plain record with public fields that its users set directly.
 */
package unnamed;

/**
 * One plane of one seat as the board draws it: its colour (the server seat id), its grid cell,
 * its picture frame and lane, and the rectangle it was last drawn at.
 */
public final class PlaneCell {
    public int color;
    // 0 in the hangar, 1 on the take-off spot, 2 to 8 on the track cell mapIndex
    public int state;
    public int mapIndex = -1;
    public int order;
    public int frame;
    public int lane;
    /**
     * Sized from GameView.cellSize when the record is created; a later change to cellSize does not
     * resize it.
     */
    public Rect sprite = new Rect(0, 0, GameView.cellSize, GameView.cellSize);
}
