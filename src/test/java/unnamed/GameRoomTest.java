/*
 * Drives one GameRoom through a game of its own at seat 2, while a TestSupport.Peer socket plays
 * the server. Server messages go in by calling room.dispatchMessage directly, and what the client
 * sends is read back from the peer's queue with peer.next. enter builds a MainMidlet with four
 * UserInfo players and room data, connects its GameConnection to the peer and starts a GameView.
 * It then marks all four seats ready and gives the local seat money and a die price, so every test
 * begins in a running game. leave closes both ends and sets the static BoardLayout, which the
 * MIDlet from TestSupport.start also uses, back to that MIDlet's seat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The room's rules on a game of its own, seat 2, whose server is the test: it sees what the
 * client sends and sends it what it likes.
 */
public class GameRoomTest {
    /**
     * The local seat. With it the players array lists seats 3, 0, 1, 2, so the local player is
     * always side 3 of view.cells and room.seats, and seat ME + 1 is side 0.
     */
    static final int ME = 2;

    TestSupport.Peer peer;
    MainMidlet app;
    GameView view;
    GameRoom room;

    @Before
    public void enter() throws Exception {
        TestSupport.start();
        peer = new TestSupport.Peer();
        app = new MainMidlet();
        // The text gives the turn time: "35 4" yields timeout 35, as the first test checks.
        app.roomData = roomData(ME, "35 4");
        app.players = new UserInfo[4];
        for (int l = 0; l < 4; l++) {
            app.players[l] = new UserInfo();
            // For l = 0..3 this gives seats 3, 0, 1, 2 named p3, p0, p1, p2. The tests find p0 at
            // room.seats[1] and the local player's money at room.seats[3].
            app.players[l].seatId = (short) ((ME + l + 1) % 4);
            app.players[l].userName = "p" + app.players[l].seatId;
            // This becomes the seat's wealth; the bought-die test sees 500 fall to 490.
            app.players[l].value = 500;
        }
        app.connection = new GameConnection(app);
        // The client talks to the peer's loopback socket, not to the shared server, so every
        // packet it sends ends up in peer.received.
        app.connection.open(peer.address(), "tester");
        view = new GameView(app, app);
        // The second RoomInfo argument is 0 here; the rejoin and spectator tests pass 1.
        assertTrue(view.startGame(new RoomInfo(ME, 0)));
        room = app.gameState;
        // Each seat's ready packet puts the seat at offset 12 and 4 at offset 40. All four are
        // sent before the money and price packets.
        for (int s = 0; s < 4; s++) {
            Packet ready = TestSupport.packet(-2147483126, 44);
            ready.writeInt(12, s);
            ready.writeInt(40, 4);
            room.dispatchMessage(-2147483126, ready);
        }
        // Seat ME's money 100 goes at offset 16 and a byte 12 at offset 20; the first test reads
        // the 100 back at room.seats[3].
        Packet money = TestSupport.packet(-2147389432, 24);
        money.writeInt(12, ME);
        money.writeInt(16, 100);
        money.writeByte(20, (byte) 12);
        room.dispatchMessage(-2147389432, money);
        // Only the first price, 10 at offset 16, is set, so one bought die takes money from 100 to
        // 90 and wealth from 500 to 490.
        Packet prices = TestSupport.packet(-2147389424, 28);
        prices.writeInt(12, 1);
        prices.writeInt(16, 10);
        room.dispatchMessage(-2147389424, prices);
    }

    @After
    public void leave() throws Exception {
        app.connection.close(ME);
        peer.close();
        // the board of the shared game again
        BoardLayout.setStyle(TestSupport.app.gameState == null ? 0 : TestSupport.app.gameState.mySeat);
        BoardLayout.layout();
    }

    /**
     * The int at 4 holds the packet's full length, not size − 8 as TestSupport.packet writes. The
     * seat goes at 8, the text length at 20 and the text from 24, with four zero bytes after it,
     * so "35 4" gives 32 bytes. text.length() serves as the byte count, which holds for the ASCII
     * digits passed here.
     */
    static Packet roomData(int seat, String text) {
        Packet p = TestSupport.packet(GameConnection.ROOM_DATA, 28 + text.length());
        p.writeInt(4, p.data.length);
        p.writeInt(8, seat);
        p.writeInt(20, text.length());
        p.writeBytes(24, text.getBytes(), text.length());
        return p;
    }

    /**
     * A dice packet for the local seat: the value at 16, the following schedule at 20, the seat to
     * act next (always ME here) at 22 and the movable-plane mask at 24. Schedule 4 with mask 0
     * leaves the local seat to roll; schedule 5 with a mask lets it choose a plane.
     */
    void dice(int value, int schedule, int mask) {
        Packet p = TestSupport.packet(-2147389438, 28);
        p.writeInt(12, ME);
        p.writeShort(16, (short) value);
        p.writeShort(20, (short) schedule);
        p.writeShort(22, (short) ME);
        p.writeByte(24, (byte) mask);
        room.dispatchMessage(-2147389438, p);
    }

    void move(int seat, int plane, int state, int flags, int target, int hitMask, int... cells) {
        room.dispatchMessage(94211, moved(seat, plane, state, flags, target, hitMask, cells));
    }

    /**
     * The packet is 52 + 4n bytes for n cells. It holds seat at 8, plane 12, cell count 14, state
     * 16, a fixed 4 at 18, flags 20, target seat 22, hit mask 24, next seat 26 (always seat + 1)
     * and then the cells from 28. The 24 bytes after the cells stay zero; they carry three hit
     * seats and then three hit planes, which the several-hit step writes at 32 and 44 for a
     * one-cell move.
     */
    Packet moved(int seat, int plane, int state, int flags, int target, int hitMask, int... cells) {
        Packet p = TestSupport.packet(94211, 52 + 4 * cells.length);
        p.writeInt(8, seat);
        p.writeShort(12, (short) plane);
        p.writeShort(14, (short) cells.length);
        p.writeShort(16, (short) state);
        p.writeShort(18, (short) 4);
        p.writeShort(20, (short) flags);
        p.writeShort(22, (short) target);
        p.writeByte(24, (byte) hitMask);
        p.writeShort(26, (short) ((seat + 1) % 4));
        for (int i = 0; i < cells.length; i++) {
            p.writeInt(28 + 4 * i, cells[i]);
        }
        return p;
    }

    /**
     * Only x and y are compared; widths and heights are not checked.
     */
    static void assertAt(Rect place, Rect sprite) {
        assertEquals(place.x, sprite.x);
        assertEquals(place.y, sprite.y);
    }

    /**
     * The setup already fed "35 4", its players and the money packet. Here the room data is read
     * again by readPlayerList to check a lone number and an oversized length.
     */
    @Test
    public void theRoomDataSetsTheTurnTimeAndTheSeats() {
        assertEquals(35, room.timeout);
        assertEquals("p3", room.seats[0].userName);
        assertEquals(100, room.seats[3].money);
        // a text that is one number alone
        app.roomData = roomData(ME, "40");
        room.readPlayerList(new RoomInfo(ME, 0));
        assertEquals(40, room.timeout);
        // a text length past the packet is refused
        app.roomData = roomData(ME, "35");
        // The packet is 30 bytes with 2 text bytes from 24, so a length of 99 runs past the end
        // and readPlayerList gives 0.
        app.roomData.writeInt(20, 99);
        assertEquals(0, room.readPlayerList(new RoomInfo(ME, 0)));
    }

    @Test
    public void aMoveIsShownCellByCellOnTheCellsTheServerNamed() throws Exception {
        // Seat ME's plane 1 takes off with state 1 and the single cell 76 + ME = 78. It shows up
        // on side 3 because the local seat is the last players entry.
        move(ME, 1, 1, 1, -1, 0, 76 + ME);
        // the local player's take-off spot is next to its hangar, bottom right
        assertEquals(1, view.cells[3][1].state);
        assertEquals(11 * 15 + 14, view.cells[3][1].mapIndex);
        // The three cells are 26, 27 and 28 (13 * ME + 0..2). The plane ends on the last one, 28,
        // held as a local map index, and is the only piece at that step.
        move(ME, 1, 2, 1, -1, 0, 13 * ME, 13 * ME + 1, 13 * ME + 2);
        assertEquals(BoardLayout.standardIdxToLocal((short) (13 * ME + 2)), view.cells[3][1].mapIndex);
        assertSame(view.pieceCellImages[ME][1], view.targetImage);
        assertEquals(1, view.board.stepAt(view.cells[3][1].mapIndex).pieceCount);
        // the next seat lands there and sends the plane home
        int next = (ME + 1) % 4;
        // Seat 3 ends on cell 28 with target ME and hit mask 1 << 1, which picks ME's plane 1.
        // That plane's state drops to 0, its map index to -1 and its sprite to its hangar
        // rectangle, while seat 3's plane 0 (side 0) takes cell 28.
        move(next, 0, 2, 1, ME, 1 << 1, 13 * ME + 2);
        assertEquals(0, view.cells[3][1].state);
        assertEquals(-1, view.cells[3][1].mapIndex);
        assertSame(view.pieceCellImages[ME][1], view.targetImage);
        assertEquals(BoardLayout.standardIdxToLocal((short) (13 * ME + 2)), view.cells[0][0].mapIndex);
        assertAt(BoardLayout.cellRect(view.cells[0][0].mapIndex), view.cells[0][0].sprite);
        assertAt(BoardLayout.planeRect(3, 1), view.cells[3][1].sprite);
        // planes of several seats hit at once (target 5) each go to their own hangar place
        int last = (ME + 3) % 4;
        int[][] hits = {{ME, 1}, {next, 0}, {(ME + 2) % 4, 0}};
        Packet several = moved(last, 0, 2, 1, 5, 0, 13 * ME + 2);
        for (int k = 0; k < 3; k++) {
            several.writeInt(32 + 4 * k, hits[k][0]);
            several.writeInt(44 + 4 * k, hits[k][1]);
        }
        room.dispatchMessage(94211, several);
        assertAt(BoardLayout.cellRect(view.cells[2][0].mapIndex), view.cells[2][0].sprite);
        for (int k = 0; k < 3; k++) {
            // seatIndexOf turns a seat into its side, so seat 2 is checked at cells[3][1], seat 3
            // at cells[0][0] and seat 0 at cells[1][0].
            int side = room.seatIndexOf(hits[k][0]);
            assertAt(BoardLayout.planeRect(side, hits[k][1]), view.cells[side][hits[k][1]].sprite);
        }
        // a plane that arrives goes back to its hangar place
        move(next, 0, 0, 0x8, -1, 0, 52 + 6 * next + 5);
        assertEquals(-1, view.cells[0][0].mapIndex);
        assertEquals(BoardLayout.planeRect(0, 0).x, view.cells[0][0].sprite.x);
    }

    /**
     * The dice packet allows only plane 0 (mask 0x01) under schedule 5, and then the turn times
     * out. Each time, the client must send plane 0 on its own.
     */
    @Test
    public void overtimeChoosesOnePlaneEachTime() throws Exception {
        // two runs: both states of the alternating fallback
        for (int i = 0; i < 2; i++) {
            dice(3, 5, 0x01);
            room.onOvertime();
            assertEquals(0, peer.next(94211).readShort(12));
        }
        // Nothing further arrives within 300 ms, so each overtime sent exactly one choice.
        assertNull(peer.received.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * A second GameView and room, started with RoomInfo(ME, 1), replace the ones from enter. The
     * dice packet hands the roll to the local seat, and the 8-byte header-only packet of type
     * -2147483117 must set the view's timer running before the fire key is pressed.
     */
    @Test
    public void aPlayerBackOnTheirOwnTurnRollsOnceTheReplayEnds() throws Exception {
        // entering again while the game runs: the replay comes while paused, and leaves this seat to roll
        view = new GameView(app, app);
        assertTrue(view.startGame(new RoomInfo(ME, 1)));
        room = app.gameState;
        dice(3, 4, 0);
        room.dispatchMessage(-2147483117, TestSupport.packet(-2147483117, 8));
        assertTrue(view.timerRunning);
        view.keyPressed(SpriteGroup.KEY_FIRE);
        // A plain roll sends -1 as the value at 16, where a bought die sends its face (6 in the
        // bought-die test).
        assertEquals(-1, peer.next(-2147389438).readShort(16));
    }

    /**
     * Under schedule 4 the 2 key sends nothing. Under schedule 5 with all four planes movable, the
     * 3 key sends plane 2, and a tap inside local plane 1's hangar rectangle sends plane 1. The
     * first packet read is plane 2, which shows that the earlier key press sent no choice.
     */
    @Test
    public void planeKeysAndTheStylusPickOnlyOnTheLocalTurnToChoose() throws Exception {
        dice(6, 4, 0);
        view.keyReleased(Canvas.KEY_NUM2);
        dice(6, 5, 0x0f);
        view.keyReleased(Canvas.KEY_NUM3);
        assertEquals(2, peer.next(94211).readShort(12));
        Rect place = BoardLayout.planeRect(3, 1);
        view.pointerReleased(place.x + 4, place.y + 4);
        assertEquals(1, peer.next(94211).readShort(12));
        // A tap at 0, 0 must send nothing within 300 ms.
        view.pointerReleased(0, 0);
        assertNull(peer.received.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * With value 0 and schedule 4 the local seat is to roll, and canBuyDice(3) holds with money
     * 100 against the first price 10. sendChoice(6) then asks for a six.
     */
    @Test
    public void aBoughtDieIsChargedAndARefusalIsTold() throws Exception {
        dice(0, 4, 0);
        assertTrue(view.canBuyDice(3));
        room.sendChoice(6);
        assertEquals(6, peer.next(-2147389438).readShort(16));
        Packet used = TestSupport.packet(-2147389431, 20);
        used.writeInt(12, ME);
        // A result of 0 at offset 16 charges the first price: money goes from 100 to 90, wealth
        // from 500 to 490, and one die is used. Setting offset 16 to 1 and dispatching again must
        // bring the alert instead.
        room.dispatchMessage(-2147389431, used);
        assertEquals(90, room.seats[3].money);
        assertEquals(490, room.seats[3].wealth.value);
        assertEquals(1, room.seats[3].diceUsed);
        used.writeInt(16, 1);
        room.dispatchMessage(-2147389431, used);
        TestSupport.showing(Alert.class, "您的财富值不够");
    }

    /**
     * Seat 0 asks to leave with request id 7. Pressing 确定 on the form sends an answer with this
     * seat at 8, the same id 7 at 12 and 1 at 16, and the game view comes back. The refusal packet
     * from seat 0 leaves offset 16 at zero and must bring an alert naming p0.
     */
    @Test
    public void aLeaveRequestIsAnsweredWithTheRequestId() throws Exception {
        Packet request = TestSupport.packet(526, 16);
        request.writeInt(8, 0);
        request.writeInt(12, 7);
        room.dispatchMessage(526, request);
        TestSupport.press(TestSupport.screen(Form.class, "请求退出:"), "确定");
        Packet answer = peer.next(527);
        assertEquals(ME, answer.readInt(8));
        assertEquals(7, answer.readInt(12));
        assertEquals(1, answer.readInt(16));
        assertSame(view, TestSupport.screen(GameView.class, null));
        // a refusal names the player who refused
        Packet refused = TestSupport.packet(527, 20);
        refused.writeInt(8, 0);
        refused.writeInt(12, 3);
        room.dispatchMessage(527, refused);
        assertEquals("确定退出游戏:", TestSupport.showing(Alert.class, "[p0]不同意").getTitle());
    }

    @Test
    public void aSpectatorIsToldWhenTheLinkIsLost() throws Exception {
        // Seat number 4 + ME, that is 6, read with RoomInfo(6, 1) sets trueWatch. Closing the peer
        // must then bring the lost-link alert while app.gameState stays set.
        app.roomData = roomData(4 + ME, "20");
        room.readPlayerList(new RoomInfo(4 + ME, 1));
        assertTrue(room.trueWatch);
        peer.close();
        TestSupport.showing(Alert.class, "与游戏服务器连接中断");
        assertNotNull(app.gameState);
    }

    /**
     * The name is a 20-byte field at 8, and p0 is room.seats[1]. Dropping sets status bit 4;
     * coming back clears it and sets 0x20.
     */
    @Test
    public void aPlayerWhoDropsIsMarkedUntilTheyComeBack() {
        Packet dropped = TestSupport.packet(553, 28);
        dropped.writeString(8, "p0", 20);
        room.dispatchMessage(553, dropped);
        assertEquals(4, room.seats[1].status & 4);
        Packet back = TestSupport.packet(554, 28);
        back.writeString(8, "p0", 20);
        room.dispatchMessage(554, back);
        assertEquals(0x20, room.seats[1].status & (0x20 | 4));
    }

    /**
     * The round-over packet carries the round count 1 at 8 and seat s's score at 12 + 4s, so ME's
     * 3 sits at offset 20. After the alert the room's schedule is 1, and fire on topButtons[4]
     * opens the score form, whose first StringItem holds the same score.
     */
    @Test
    public void roundOverShowsTheScoreSheet() throws Exception {
        Packet over = TestSupport.packet(533, 28);
        over.writeInt(8, 1);
        over.writeInt(12 + 4 * ME, 3);
        room.dispatchMessage(533, over);
        assertEquals("游戏得分", TestSupport.showing(Alert.class, "本家p2\n得分:3").getTitle());
        assertEquals(1, room.schedule);
        view.onMenuEvent(view.topButtons[4], SpriteGroup.EVENT_FIRE);
        Form scores = TestSupport.screen(Form.class, "游戏得分");
        assertTrue(((javax.microedition.lcdui.StringItem) scores.get(0)).getText().contains("得分:3"));
    }
}
