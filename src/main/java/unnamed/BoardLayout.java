/*
 * Maps the server's standard cell numbers onto a 15 x 15 grid turned for this player's seat, and
 * paints the cells, the hangar places and the centre. setStyle stores the seat, and layout then
 * fills the shared static tables: the grid index of each standard number, and the colour and arrow
 * frame of each grid cell. So layout must run after every setStyle and before any painting or
 * lookup. Each instance owns one reusable Step per grid cell, which stepAt refreshes from those
 * tables. The static rectangle helpers place cells, hangars, take-off spots, buttons and die
 * starts in pixels, from origin and the GameView sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The board: a 15 x 15 grid of cellSize cells, indexed row * 15 + column, drawn as plain filled
 * cells. The track is a ring of 52 cells round a cross, a home column of six cells per colour
 * ending next to the centre, a take-off spot and four hangar places per colour in each corner.
 * The board is turned so that this player's colour sits in the bottom right corner.
 *
 * The server numbers the cells the same way (standard numbers, by server seat id s):
 * 0..51 the ring in the direction of travel, ring cell i of colour i % 4, seat s entering it at
 * 13 * s; 52 + 6 * s + j the six home cells of seat s (j = 5 the goal), reached after ring cell
 * (13 * s + 49) % 52; 76 + s the take-off spot of seat s.
 */
public final class BoardLayout {
    public static final int RING = 52;
    /**
     * 52 ring cells, 24 home cells and 4 take-off spots give the standard numbers 0..79.
     */
    public static final int CELLS = 80;
    // the colours of seat ids 0 to 3, as the plane pictures have them
    public static final int[] COLOURS = {0xD03030, 0xE0B000, 0x3050E0, 0x8040C0};

    /**
     * Top left pixel of the grid; every rectangle helper offsets from it.
     */
    public static Rect origin = new Rect(15, 20);

    // the bottom right quarter of the ring, from the start of the bottom right seat, as row, col
    private static final int[][] QUARTER = {{10, 14}, {10, 13}, {10, 12}, {10, 11}, {11, 10}, {12, 10},
            {13, 10}, {14, 10}, {14, 9}, {14, 8}, {14, 7}, {14, 6}, {14, 5}};
    // hangar places by local seat (0 bottom left, 1 top left, 2 top right, 3 bottom right): two x
    // and two y offsets in pixels from the origin, clear of the clocks and the take-off spots
    private static final int[][] HANGARS = {{4, 24, 170, 192}, {4, 32, 2, 24}, {172, 192, 2, 24},
            {158, 186, 170, 192}};

    /**
     * Server seat id whose colour sits at the bottom right; static, so all instances share it.
     */
    private static int style;
    /**
     * Standard number to grid index, filled by layout; until layout runs, every entry is 0.
     */
    private static short[] localOf = new short[CELLS];
    /**
     * Per grid cell: arrow frame 0..3 in kinds and colour index 0..3 in colours, or -1 in both
     * where there is no track.
     */
    private static int[] kinds = new int[225];
    private static int[] colours = new int[225];

    private Step[] steps;

    public BoardLayout() {
        // One Step per grid cell, reused for the life of the board.
        steps = new Step[225];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = new Step();
        }
    }

    /**
     * Turns the board so that the colour of this server seat id sits at the bottom right.
     */
    public static void setStyle(int seatId) {
        style = seatId;
    }

    /**
     * Computes the standard-to-grid map and each cell's colour and picture frame for the style.
     */
    public static void layout() {
        // Clears both tables first, so cells used by a previous style don't keep their marks.
        for (int i = 0; i < 225; i++) {
            kinds[i] = -1;
            colours[i] = -1;
        }
        // Builds the ring as seen from the bottom right seat: quarter q is QUARTER turned q times,
        // so ring[0] is (10, 14) and ring[13] is its one-turn image.
        int[] ring = new int[RING];
        for (int m = 0; m < RING; m++) {
            ring[m] = rotate(QUARTER[m % 13][0] * 15 + QUARTER[m % 13][1], m / 13);
        }
        for (int i = 0; i < RING; i++) {
            // Shifts the standard ring numbers so that this seat's entry 13 * style lands on
            // ring[0]; for example, style 1 and i = 0 give m = 39, in the last quarter, which is
            // turned three times. The following ring cell sets the arrow.
            int m = ((i - 13 * style) % RING + RING) % RING;
            place(i, ring[m], ring[(m + 1) % RING], i % 4);
        }
        for (int s = 0; s < 4; s++) {
            // turns from the bottom right seat to this seat's corner
            int turns = ((s - style) % 4 + 4) % 4;
            for (int j = 0; j < 6; j++) {
                // The bottom right seat's home column runs along row 7 from column 13 to the goal
                // at column 8, pointing left toward the centre (7, 7); it is then turned into seat
                // s's corner.
                int cell = rotate(7 * 15 + 13 - j, turns);
                place(52 + 6 * s + j, cell, rotate(7 * 15 + 12 - j, turns), s);
            }
            // The take-off spot at (11, 14) points up to (10, 14), the bottom right seat's ring
            // entry, and is turned in the same way.
            place(76 + s, rotate(11 * 15 + 14, turns), rotate(10 * 15 + 14, turns), s);
        }
    }

    // turns a grid cell a quarter clockwise the given number of times
    private static int rotate(int cell, int turns) {
        for (int t = 0; t < turns; t++) {
            // Row r, column c goes to row c, column 14 - r; for example, (10, 14) = 164 goes to
            // (14, 4) = 214.
            cell = (cell % 15) * 15 + 14 - cell / 15;
        }
        return cell;
    }

    private static void place(int std, int cell, int next, int colour) {
        localOf[std] = (short) cell;
        colours[cell] = colour;
        // The arrow comes from the step to the next cell, and a vertical step wins over a
        // horizontal one.
        int dr = next / 15 - cell / 15;
        int dc = next % 15 - cell % 15;
        // frames: 0 right, 1 up, 2 left, 3 down
        kinds[cell] = dr < 0 ? 1 : dr > 0 ? 3 : dc < 0 ? 2 : 0;
    }

    /**
     * The grid index of a standard cell number, -1 for a number off the board.
     */
    public static short standardIdxToLocal(short std) {
        // Numbers outside 0..79 give -1 rather than indexing past localOf.
        if (std < 0 || std >= CELLS) {
            return -1;
        }
        return localOf[std];
    }

    public final Step stepAt(int i) {
        // Returns the same Step object for a cell on every call, with kind and special refreshed
        // from the current layout; pieceCount is left as it was counted.
        Step step = steps[i];
        step.kind = kinds[i];
        step.special = colours[i];
        return step;
    }

    /**
     * Clears only the piece counts; kind and special are set again on the next stepAt.
     */
    public final void reset() {
        for (int i = 0; i < steps.length; i++) {
            steps[i].pieceCount = 0;
        }
    }

    public final void paint(Graphics g) {
        int size = GameView.cellSize;
        for (int i = 0; i < 225; i++) {
            // Skips grid cells that are off the track.
            if (colours[i] == -1) {
                continue;
            }
            Rect rc = cellRect(i);
            g.setColor(COLOURS[colours[i]]);
            g.fillRect(rc.x, rc.y, size, size);
            g.setColor(0x202020);
            // With width size - 1, the outline covers exactly the size x size cell.
            g.drawRect(rc.x, rc.y, size - 1, size - 1);
        }
        // the centre, where the home columns meet
        Rect centre = cellRect(7 * 15 + 7);
        g.setColor(0xFFFFFF);
        g.fillRect(centre.x, centre.y, size, size);
        // the hangar places, each in its seat's colour
        for (int side = 0; side < 4; side++) {
            // Local side k belongs to seat style + k + 1, so side 3 gets this player's own colour,
            // matching the turns used in layout.
            g.setColor(COLOURS[(style + side + 1) % 4]);
            for (int p = 0; p < 4; p++) {
                Rect rc = planeRect(side, p);
                g.drawRect(rc.x - 1, rc.y - 1, rc.w + 1, rc.h + 1);
            }
        }
        // Leaves the background colour set for whatever GameView draws next.
        g.setColor(GameView.backgroundColor);
    }

    public static Rect cellRect(int i) {
        int size = GameView.cellSize;
        return new Rect(origin.x + (i % 15) * size, origin.y + (i / 15) * size, size, size);
    }

    public static Rect areaRect(int i) {
        return cellRect(i);
    }

    /**
     * Hangar place p of a local seat.
     */
    public static Rect planeRect(int side, int p) {
        // p % 2 picks the x offset and p / 2 the y offset, so places 0..3 run left-top, right-top,
        // left-bottom, right-bottom.
        int[] place = HANGARS[side];
        return new Rect(origin.x + place[p % 2], origin.y + place[2 + p / 2], GameView.cursorWidth,
                GameView.cursorHeight);
    }

    /**
     * The take-off spot of a local seat.
     */
    public static Rect sideRect(int side) {
        // Local side k is the bottom right take-off spot turned k + 1 times: side 3 keeps (11,
        // 14), and side 0 gets (14, 3).
        return cellRect(rotate(11 * 15 + 14, (side + 1) % 4));
    }

    /**
     * The local player's hangar places, by row and column.
     */
    public static Rect pieceRect(int row, int col) {
        // Row 0 holds places 0 and 1, and row 1 holds places 2 and 3.
        return planeRect(3, row * 2 + col);
    }

    /**
     * The button slots of the button row: 0 ready, 1 roll, 2 buy, 3 mode.
     */
    public static Rect buttonRect(int slot) {
        int bw = GameView.buttonWidth;
        int x;
        if (slot == 0) {
            // Slot 0 is centred alone on a 240-pixel row; slots 1 and 2 are a centred pair with a
            // 3-pixel gap (a width of 60 puts them at 58 and 121); slot 3 sits at 240 - 3 * bw -
            // 6.
            x = (240 - bw) / 2;
        } else if (slot == 3) {
            x = 240 - bw * 3 - 6;
        } else {
            x = (240 - (bw * 2 + 3)) / 2 + (slot - 1) * (bw + 3);
        }
        return new Rect(x, GameView.bottomRowY, bw, GameView.buttonHeight);
    }

    /**
     * Where the die starts rolling for a local seat; it drifts from there towards the centre.
     */
    public static Rect startRect(int seat) {
        // Seats 0 and 1 start on the left, and seats 1 and 2 at the top, matching the hangar
        // corners.
        int x = seat == 0 || seat == 1 ? 40 : 140;
        int y = seat == 1 || seat == 2 ? 40 : 140;
        return new Rect(origin.x + x, origin.y + y, GameView.pieceWidth, GameView.pieceHeight);
    }
}
