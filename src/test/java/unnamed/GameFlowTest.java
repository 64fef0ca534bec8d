/*
 * Drives one MIDlet through a room, with static state shared by all tests. Each test starts where
 * the previous one stopped, so the name order fixed by NAME_ASCENDING is the order of play: a
 * before a round, b during one, c while leaving. Effects come back over the network, so checks
 * poll with waitFor. Server effects are counted in the log by packet type, and reflection reaches
 * private fields the tests must move.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet, headless, in a room of the stand-in server: the jobs in the order a player meets
 * them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Read once in enter. After c1 clears app.gameState, room still holds the old room, so c2
     * reads app.gameState and app.view afresh.
     */
    static MainMidlet app;
    static GameRoom room;
    static GameView view;

    @BeforeClass
    public static void enter() throws Exception {
        app = TestSupport.start();
        room = app.gameState;
        view = app.view;
    }

    @Test
    public void a1_entersTheRoomInSeatThreeWithTheReadyButtonLit() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Phase 1, with the ready button lit and the board on screen, is the state a2
                // starts from.
                return room.schedule == 1 && view.topButtons[0].selected
                        && TestSupport.current() == view;
            }
        });
        assertEquals("tester", room.seats[3].userName);
        // Local seat 0 is the next server seat: with mySeat 3 it holds seat id 0, and with mySeat
        // 1 it holds id 2.
        assertEquals((room.mySeat + 1) % 4, room.seats[0].seatId);
        assertTrue(view.timerRunning);
        // The clock starts on local seat 3, this player.
        assertEquals(3, view.timerIndex);
    }

    @Test
    public void a2_keysMoveBetweenTheButtonRowAndTheMenuLine() throws Exception {
        // phase 1 puts the focus on the ready button
        assertSame(view.topButtons[0], view.boardGroup.getSelected());
        // -4 is RIGHT. The nearest lit button right of the ready button is topButtons[3], and the
        // hint line names it.
        view.keyPressed(-4);
        assertSame(view.topButtons[3], view.boardGroup.getSelected());
        assertEquals("模式", view.hintText);
        // -2 is DOWN, which moves the focus to the menu line, where menuButtons[3] is selected.
        view.keyPressed(-2);
        assertSame(view.menuButtons[3], view.menuGroup.getSelected());
        // -3 is LEFT: one button over in the menu line.
        view.keyPressed(-3);
        assertSame(view.menuButtons[2], view.menuGroup.getSelected());
        // up gives the cursor back to the board, since the button row still holds it
        view.keyPressed(-1);
        assertTrue(view.boardActive);
        // The board takes the keys back with nothing selected in its row.
        assertEquals(null, view.boardGroup.getSelected());
    }

    @Test
    public void a3_menuScreensComeBackToTheBoard() throws Exception {
        // Events are sent straight to the view, bypassing the keys. This button opens the form
        // that lists all four seats.
        view.onMenuEvent(view.menuButtons[2], SpriteGroup.EVENT_FIRE);
        Form info = TestSupport.screen(Form.class, "用户信息");
        String text = ((StringItem) info.get(0)).getText();
        for (int i = 0; i < 4; i++) {
            assertTrue(text.contains(room.seats[i].userName));
        }
        assertTrue(text.contains("财富值:500"));
        // The form's back command must return to the board view.
        TestSupport.press(info, "返回");
        TestSupport.screen(GameView.class, null);

        view.onMenuEvent(view.menuButtons[4], SpriteGroup.EVENT_FIRE);
        TestSupport.press(TestSupport.screen(Form.class, "帮助"), "返回");
        TestSupport.screen(GameView.class, null);

        // settings: sound off and chat blocked, then the chat button says so
        view.onMenuEvent(view.menuButtons[1], SpriteGroup.EVENT_FIRE);
        Form settings = TestSupport.screen(Form.class, "游戏设置");
        ((ChoiceGroup) settings.get(0)).setSelectedFlags(new boolean[] {false, true});
        // With the first choice unchecked and the second checked, the asserts below read sound off
        // and chat blocked.
        TestSupport.press(settings, "确定");
        TestSupport.screen(GameView.class, null);
        assertFalse(Settings.soundOn);
        assertFalse(GameUtils.settings.chatEnabled);
        assertFalse(app.inChatRoom);
        view.onMenuEvent(view.topButtons[5], SpriteGroup.EVENT_FIRE);
        TestSupport.showing(Alert.class, "聊天功能已被屏蔽");
        // The board is made current again before the next key is sent.
        app.display.setCurrent(view);
        TestSupport.screen(GameView.class, null);
        // # lets chat back in; the chat button then asks to join the room's chat again
        view.keyReleased(Canvas.KEY_POUND);
        assertTrue(GameUtils.settings.chatEnabled);
        view.onMenuEvent(view.topButtons[5], SpriteGroup.EVENT_FIRE);
        TestSupport.showing(Alert.class, "没有进入聊天室");
        // inChatRoom turns true some time later, so it is polled.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.inChatRoom;
            }
        });
        // * switches sound back on, undoing the settings change for the later tests.
        view.keyReleased(Canvas.KEY_STAR);
        assertTrue(Settings.soundOn);
        // Ends with the board on screen, which a4 expects.
        app.display.setCurrent(view);
    }

    @Test
    public void a4_aPlayerWhoSitsDownIsShownByNameWithTheReadyMark() throws Exception {
        // A second client joins; its arrival dialog must be confirmed before the board takes keys
        // again.
        Socket bob = TestSupport.join("bob");
        TestSupport.press(TestSupport.showing(Form.class, "[bob] 进入房间"), "确定");
        TestSupport.screen(GameView.class, null);
        // bob takes the next seat
        TestSupport.send(bob, TestSupport.packet(-2147483126, 44));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "bob".equals(room.seats[0].userName) && room.seats[0].status == 2;
            }
        });
        // when he leaves, the computer player has the seat again
        TestSupport.send(bob, TestSupport.packet(GameConnection.LEAVE_ROOM, 12));
        TestSupport.press(TestSupport.showing(Form.class, "[bob] 离开房间"), "确定");
        TestSupport.screen(GameView.class, null);
        bob.close();
        // Only checks that bob is gone from the seat, not whose name replaced his.
        assertFalse("bob".equals(room.seats[0].userName));
    }

    @Test
    public void b1_readyStartsTheGameWithEveryPlaneInItsHangar() throws Exception {
        // 0 on key release is the ready key. The round has begun once ready is cleared and the
        // next seat is active.
        view.keyReleased(Canvas.KEY_NUM0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !room.ready && room.seats[0].active;
            }
        });
        // Exactly one packet of this type came from this seat. Filtering on the seat keeps bob's
        // packet of the same type from a4 out of the count.
        assertEquals(1, TestSupport.logCount("recv seat " + room.mySeat + " type -2147483126"));
        for (int s = 0; s < 4; s++) {
            assertEquals(4, room.seats[s].planeCount);
        }
    }

    // manual play 0, hosted play 2
    static void selectMode(int mode) throws Exception {
        // Opens the mode form directly, then waits for the board to come back.
        view.showModeSelect();
        Form modes = TestSupport.screen(Form.class, "请选择游戏模式");
        ((ChoiceGroup) modes.get(0)).setSelectedIndex(mode, true);
        TestSupport.press(modes, "确定");
        TestSupport.screen(GameView.class, null);
    }

    @Test
    public void b2_hostedModePlaysTheSeatAndTheClockFollowsTheTurn() throws Exception {
        selectMode(2);
        assertEquals(2, view.gameMode);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < 4; i++) {
                    // State 0 is the hangar, so any other value means hosted play has moved one of
                    // this player's planes.
                    if (view.cells[3][i].state != 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(TestSupport.logCount("recv seat " + room.mySeat + " type 94211") > 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // turnSeat and timerIndex are both local indexes. Once the turn has left this
                // player, the clock must be on the seat that has it.
                return view.timerRunning && room.turnSeat != 3 && view.timerIndex == room.turnSeat;
            }
        });
        // back to manual play, so that the round waits for this player and is still on later
        selectMode(0);
    }

    @Test
    public void b3_chatLinesGoRoundTheRoomAndMarkTheButton() throws Exception {
        // 6 opens the chat form, whose last item is the input field.
        view.keyReleased(Canvas.KEY_NUM6);
        final Form chat = TestSupport.screen(Form.class, "聊天室");
        ((TextField) chat.get(chat.size() - 1)).setString("你好");
        TestSupport.press(chat, "发送");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.size() == 2;
            }
        });
        // The line comes back labelled with the sender's name, so it went round the server.
        assertEquals("tester:", ((StringItem) chat.get(0)).getLabel());
        TestSupport.press(chat, "返回");
        TestSupport.screen(GameView.class, null);
        assertFalse(view.chatOpen);

        // a second client, who watches the game, writes a line
        Socket friend = TestSupport.join("friend");
        Packet chatJoin = TestSupport.packet(GameConnection.CHAT_JOIN, 12);
        // The int at 8, the first field after the header, is set to 1.
        chatJoin.writeInt(8, 1);
        byte[] text = "hi".getBytes("UTF-8");
        Packet line = TestSupport.packet(GameConnection.CHAT, 38);
        // Length at 32 and text at 36: 36 plus the 2 bytes of "hi" fill the 38-byte packet
        // exactly.
        line.writeInt(32, text.length);
        line.writeBytes(36, text, text.length);
        TestSupport.send(friend, chatJoin, line);
        // the server's system message says who came in, as a dialog
        TestSupport.press(TestSupport.showing(Form.class, "friend"), "确定");
        TestSupport.screen(GameView.class, null);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // With the chat form closed, an incoming line only marks the chat button.
                return view.chatPending;
            }
        });
        // the friend watches the round: its replay ends with 'resumed', which lets its board go on
        friend.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(friend.getInputStream());
        Packet p;
        do {
            // Each message is an int length followed by that many bytes. The loop reads until the
            // type at offset 0 matches.
            p = new Packet(in.readInt());
            in.readFully(p.data);
        } while (p.readInt(0) != -2147483117);
        friend.close();
        TestSupport.press(TestSupport.showing(Form.class, "[friend] 离开房间"), "确定");
        TestSupport.screen(GameView.class, null);
    }

    @Test
    public void b4_keepAliveGoesOutEveryMinute() throws Exception {
        // Counted first, so only a keep-alive sent after the change satisfies the wait.
        final int before = TestSupport.logCount("type 604");
        // the last keep-alive a minute back: the MIDlet's own timer finds it due (moving the
        // time given to tick instead would run the turn clock out too)
        Field lastTick = GameRoom.class.getDeclaredField("lastTick");
        lastTick.setAccessible(true);
        lastTick.setLong(room, lastTick.getLong(room) - 60000);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.logCount("type 604") > before;
            }
        });
    }

    @Test
    public void b5_theNextRoundLetsThePlayerBuyDiceAgain() throws Exception {
        // three dice bought in this round, which then is played out for the player
        room.seats[3].diceUsed = 3;
        // Money before the purchase, to check the price at the end.
        final int money = room.seats[3].money;
        selectMode(2);
        // the score sheet, and no plane left drawn moving
        TestSupport.showing(Alert.class, "合计:");
        // The round is over, so no plane animation may still be running.
        assertFalse(view.pieceMoving);
        selectMode(0);
        view.keyReleased(Canvas.KEY_NUM0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Phase 4, with this player to move and topButtons[2] lit, is the point where dice
                // can be bought.
                return room.schedule == 4 && room.turnSeat == 3 && view.topButtons[2].selected;
            }
        });
        view.onMenuEvent(view.topButtons[2], SpriteGroup.EVENT_FIRE);
        TestSupport.press(TestSupport.screen(Form.class, "买色子"), "确定");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 1 after the 3 set above means the new round restarted the count and this
                // purchase added one.
                return room.seats[3].diceUsed == 1;
            }
        });
        // One die costs 10: a balance of 500 before would be 490 after.
        assertEquals(money - 10, room.seats[3].money);
    }

    @Test
    public void c1_leavingDuringARoundAsksTheOthersThenLeavesTheRoom() throws Exception {
        view.onMenuEvent(view.menuButtons[0], SpriteGroup.EVENT_FIRE);
        TestSupport.press(TestSupport.showing(Form.class, "其它玩家同意"), "取消");
        TestSupport.screen(GameView.class, null);
        // Cancelling must send nothing: there is no packet of this type from any seat.
        assertEquals(0, TestSupport.logCount("type 526"));

        view.onMenuEvent(view.menuButtons[0], SpriteGroup.EVENT_FIRE);
        TestSupport.press(TestSupport.showing(Form.class, "其它玩家同意"), "确定");
        // the computer players agree, and the exit confirmation comes up
        Displayable confirm = TestSupport.screen(Form.class, "确定退出游戏:");
        // Exactly one request came from this seat: the confirmed one.
        assertEquals(1, TestSupport.logCount("recv seat " + room.mySeat + " type 526"));
        // Counted before confirming, so the wait sees a new packet of this type.
        final int left = TestSupport.logCount("type 605");
        TestSupport.press(confirm, "确定");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.logCount("type 605") > left;
            }
        });
        assertEquals(1, TestSupport.logCount("recv seat " + room.mySeat + " type 529"));
        // Leaving drops the room object and the shared game images.
        assertEquals(null, app.gameState);
        assertEquals(null, GameView.gameImages);
        TestSupport.screen(Form.class, "游戏房间");
    }

    @Test
    public void c2_aSeatedPlayerWhoseLinkDiesEndsOnTheStart() throws Exception {
        // Enters again from the room form. c2 then waits for a new room and its view.
        TestSupport.press(TestSupport.screen(Form.class, "游戏房间"), "进入房间");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.gameState != null && TestSupport.current() == app.view;
            }
        });
        // the link dies under the game, as when the network goes
        Field socket = GameConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((javax.microedition.io.StreamConnection) socket.get(app.connection)).close();
        // The loss is reported with an alert, and the room is already dropped before the alert is
        // dismissed.
        Alert lost = TestSupport.showing(Alert.class, "与游戏服务器连接中断");
        assertEquals(null, app.gameState);
        // Dismissing the alert leads back to the room form.
        TestSupport.press(lost, Alert.DISMISS_COMMAND.getLabel());
        TestSupport.screen(Form.class, "游戏房间");
    }

    @Test
    public void c3_aServerThatCannotBeReachedIsToldOf() throws Exception {
        // With the server stopped, the next entry attempt cannot connect. By name order, no test
        // runs after this one.
        TestSupport.server.stop();
        TestSupport.press(TestSupport.screen(Form.class, "游戏房间"), "进入房间");
        TestSupport.showing(Alert.class, "无法连接游戏服务器");
    }
}
