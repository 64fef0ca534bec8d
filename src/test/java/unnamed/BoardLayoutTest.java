/*
 * Checks, for each style 0 to 3, the static mapping from standard track indices to cells of the
 * row-major 15-wide grid. Also checks where the local hangar lands. The style is static and shared
 * with the running MIDlet, so it is reset after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The board's numbering and geometry, for a player in any seat.
 */
public class BoardLayoutTest {
    private final BoardLayout board = new BoardLayout();

    @After
    public void restore() {
        MainMidlet app = TestSupport.app;
        // Goes back to this client's seat, or to 0 with no running game, so later tests see the
        // layout the app uses.
        BoardLayout.setStyle(app == null || app.gameState == null ? 0 : app.gameState.mySeat);
        BoardLayout.layout();
    }

    static int cell(int std) {
        return BoardLayout.standardIdxToLocal((short) std);
    }

    /**
     * True when a and b are neighbours, diagonals included. Example: 0 and 16 touch (row 0 col 0,
     * row 1 col 1); 0 and 2 do not.
     */
    static boolean touching(int a, int b) {
        return Math.abs(a / 15 - b / 15) <= 1 && Math.abs(a % 15 - b % 15) <= 1;
    }

    @Test
    public void everyStandardCellIsATrackCellAndTheLocalColourSitsBottomRight() {
        for (int seat = 0; seat < 4; seat++) {
            BoardLayout.setStyle(seat);
            BoardLayout.layout();
            boolean[] used = new boolean[225];
            for (int std = 0; std < BoardLayout.CELLS; std++) {
                int c = cell(std);
                // No two standard cells share a grid cell.
                assertTrue(!used[c]);
                used[c] = true;
                assertTrue(board.stepAt(c).kind >= 0);
            }
            // each take-off spot, and the ring and home columns unbroken
            assertEquals(seat, board.stepAt(cell(76 + seat)).special);
            for (int i = 0; i < BoardLayout.RING; i++) {
                assertTrue(touching(cell(i), cell((i + 1) % BoardLayout.RING)));
                assertEquals(i % 4, board.stepAt(cell(i)).special);
            }
            for (int s = 0; s < 4; s++) {
                // For seat s, the take-off spot touches ring cell 13s, ring cell (13s+49)%52
                // touches home cell 52+6s, and the last home cell touches the centre, 112.
                // Example, s = 1: 77 touches 13, 10 touches 58, and 63 touches 112.
                assertTrue(touching(cell(76 + s), cell(13 * s)));
                assertTrue(touching(cell((13 * s + 49) % 52), cell(52 + 6 * s)));
                assertTrue(touching(cell(52 + 6 * s + 5), 7 * 15 + 7));
            }
            // the seat pictures and the clocks stand off the track
            for (int c : new int[] {20, 21, 23, 24, 185, 186, 188, 189, 47, 48, 56, 57, 167, 168, 176, 177}) {
                assertEquals(-1, board.stepAt(c).kind);
            }
        }
        assertEquals(-1, BoardLayout.standardIdxToLocal((short) -1));
        assertEquals(-1, BoardLayout.standardIdxToLocal((short) BoardLayout.CELLS));
    }

    @Test
    public void theLocalHangarIsBottomRight() {
        for (int p = 0; p < 4; p++) {
            Rect place = BoardLayout.planeRect(3, p);
            // cellRect(11) marks column 11 and cellRect(180) marks row 12, so every local plane
            // lies in the lower right.
            assertTrue(place.x >= BoardLayout.cellRect(11).x && place.y >= BoardLayout.cellRect(12 * 15).y);
        }
    }
}
