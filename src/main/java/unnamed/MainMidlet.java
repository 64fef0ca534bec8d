/*
 * Runs the app. startApp builds the start form, starts a 200 ms timer that ticks the current
 * GameRoom, and connects on a worker thread. Packets from the reader thread arrive in receive:
 * room data is kept, the first player list creates the GameView and enters the room, later lists
 * refresh the seats, chat goes to the ChatRoom, and the rest goes to the room. The timer, reader
 * and UI threads all read gameState, view, players and connection, so each user copies the field
 * first. leaveRoom clears all of them and shows the start form again.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It connects to the game server named by its JAD property Game-Server (host:port),
 * joins the room as Player-Name, and shows the board when the room data and the player list
 * come. Every way out of the room ends on its start screen, from where the player can enter
 * again or quit.
 */
public final class MainMidlet extends MIDlet implements CommandListener, Runnable {
    public Display display;
    public GameRoom gameState;
    public Packet roomData;
    // by local seat: 3 this player, 0 the next seat, 1 the opposite one, 2 the previous one
    public UserInfo[] players;
    public GameConnection connection;
    public boolean inChatRoom;
    public GameView view;

    private Form startForm;
    private Command enterCommand;
    private Command exitCommand;
    private Timer timer;

    protected final void startApp() {
        // startApp runs again after a pause; this guard keeps the setup and the connection from
        // being repeated.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        GameUtils.context = this;
        startForm = new Form("游戏房间");
        enterCommand = new Command("进入房间", Command.SCREEN, 1);
        exitCommand = new Command("退出", Command.EXIT, 2);
        startForm.addCommand(enterCommand);
        startForm.addCommand(exitCommand);
        startForm.setCommandListener(this);
        timer = new Timer();
        // drives the turn clock and the keep-alive
        timer.schedule(new TimerTask() {
            public void run() {
                // Copied once, since leaving the room clears gameState from other threads.
                GameRoom room = gameState;
                if (room != null) {
                    room.tick(System.currentTimeMillis());
                }
            }
        }, 200, 200);
        enter();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Stops the ticks first, then sends the leave message with the current seat number.
        timer.cancel();
        GameConnection c = connection;
        connection = null;
        if (c != null) {
            c.close(seatNumber());
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Ignored while a connection exists or is being made, since run sets connection before
        // connecting.
        if (command == enterCommand && connection == null) {
            enter();
        } else if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private void enter() {
        showStart("正在连接游戏服务器...", null);
        // Connects on its own thread, so the blocking socket open does not hold up the UI event
        // thread.
        new Thread(this).start();
    }

    /**
     * Connects and asks to join the room.
     */
    public final void run() {
        String address = getAppProperty("Game-Server");
        GameConnection c = new GameConnection(this);
        // Set before open, so a second enter is refused while the connect is still running.
        connection = c;
        try {
            c.open(address, getAppProperty("Player-Name"));
        } catch (Exception e) {
            GameUtils.log("net", "can't connect to " + address + ": " + e);
            connection = null;
            showStart("无法连接游戏服务器。", "无法连接游戏服务器 " + address + "，请稍后再试。");
        }
    }

    /**
     * A packet from the server: the start's own messages are taken here, the rest go to the room.
     */
    final void receive(int type, Packet packet) {
        // Kept whole: seatNumber reads offset 8 and enterRoom reads the game state at 12, so room
        // data must arrive before the first player list.
        if (type == GameConnection.ROOM_DATA) {
            roomData = packet;
        } else if (type == GameConnection.PLAYER_LIST) {
            readPlayers(packet);
            // The first list after joining enters the room; later ones only refresh the seats.
            if (gameState == null) {
                enterRoom();
            } else {
                refreshSeats(gameState);
            }
        } else if (type == GameConnection.CHAT_JOINED) {
            inChatRoom = packet.readInt(8) != 0;
        } else if (type == GameConnection.CHAT && packet.readInt(8) != 0) {
            chat(packet);
        } else {
            GameRoom room = gameState;
            if (room != null) {
                room.dispatchMessage(type, packet);
            }
        }
    }

    private void readPlayers(Packet list) {
        // A spectator's number is 4 plus the watched seat, so % 4 gives the seat the board is
        // turned for.
        int me = seatNumber() % 4;
        players = new UserInfo[4];
        // At most four entries are read, even when the count is larger.
        for (int i = 0; i < list.readInt(8) && i < 4; i++) {
            int off = 12 + 48 * i;
            UserInfo player = new UserInfo();
            player.seatId = (short) list.readInt(off);
            player.userName = list.readString(off + 4, 20);
            player.imageIndex = list.readInt(off + 24);
            player.money = list.readInt(off + 28);
            player.level = list.readInt(off + 32);
            player.value = list.readInt(off + 36);
            player.wins = list.readInt(off + 40);
            player.losses = list.readInt(off + 44);
            // The local index is (seatId - me + 3) mod 4, and the +7 keeps it positive; with me =
            // 2, seat 2 goes to 3, seat 3 to 0, seat 0 to 1 and seat 1 to 2. Seats missing from
            // the list stay null.
            players[(player.seatId - me + 7) % 4] = player;
        }
    }

    private void enterRoom() {
        GameView gameView = new GameView(this, this);
        // A room that fails to start is left again at once, ending on the start screen.
        if (!gameView.startGame(new RoomInfo(seatNumber(), roomData.readInt(12)))) {
            releaseBuffers();
            return;
        }
        view = gameView;
        display.setCurrent(gameView);
        // The chat is joined only when it is enabled in the settings; the server's reply sets
        // inChatRoom.
        if (GameUtils.settings.chatEnabled) {
            connectChat(true);
        }
    }

    /**
     * A seat changed hands while the room is up: each seat takes its player's name and record, as
     * GameRoom.readPlayerList copies them, and the board and the round go on.
     */
    private void refreshSeats(GameRoom room) {
        // Holds the room's lock while all four seats change, so code that locks the room sees the
        // seats either all old or all new.
        synchronized (room) {
            for (int i = 0; i < 4; i++) {
                room.seats[i].seatId = players[i].seatId;
                room.seats[i].userName = players[i].userName;
                room.seats[i].player = players[i];
                room.seats[i].imageIndex = players[i].imageIndex;
                room.seats[i].update();
            }
        }
        GameView gameView = view;
        if (gameView != null) {
            gameView.repaint();
        }
    }

    private int seatNumber() {
        Packet data = roomData;
        // 0 until the room data has come.
        return data == null ? 0 : data.readInt(8);
    }

    private void chat(Packet packet) {
        GameView gameView = view;
        int len = packet.readInt(32);
        // The line is dropped when the board is not up, when chat is turned off, or when the
        // stated length does not fit in the packet after offset 36.
        if (gameView == null || !GameUtils.settings.chatEnabled || len < 0 || len > packet.data.length - 36) {
            return;
        }
        if (gameView.chatRoom == null) {
            // The chat room is created when the first line arrives.
            gameView.chatRoom = new ChatRoom(gameView, display, this);
        }
        gameView.chatRoom.receive(packet.readString(12, 20), packet.readString(36, len));
    }

    /**
     * Joins the room's chat, or leaves it; inChatRoom turns true when the server confirms.
     */
    public final void connectChat(boolean join) {
        // Leaving clears the flag at once; joining waits for the server's 607.
        if (!join) {
            inChatRoom = false;
        }
        GameConnection c = connection;
        if (c != null) {
            c.joinChat(join);
        }
    }

    /**
     * Leaves the room: tells the server, lets the game and its images go, and shows the start.
     */
    public final void releaseBuffers() {
        leaveRoom("您已离开游戏房间。", null);
    }

    private void leaveRoom(String status, String alert) {
        GameConnection c = connection;
        // Cleared before closing, so later calls such as destroyApp find no connection and do not
        // send the leave twice.
        connection = null;
        if (c != null) {
            c.close(seatNumber());
        }
        gameState = null;
        view = null;
        players = null;
        inChatRoom = false;
        // The image table is static, so it is dropped here together with the room.
        GameView.gameImages = null;
        showStart(status, alert);
    }

    /**
     * The link ended without the player leaving: a spectator is told by the room, anyone else
     * ends on the start.
     */
    final void linkLost() {
        GameRoom room = gameState;
        // A spectator keeps the board and hears of the loss from the room; anyone else goes back
        // to the start with an alert.
        if (room != null && room.trueWatch) {
            room.notifyDisconnect();
        } else {
            leaveRoom("与游戏服务器连接中断。", "与游戏服务器连接中断。");
        }
    }

    private void showStart(String status, String alert) {
        // The form keeps only the latest status line.
        startForm.deleteAll();
        startForm.append(status);
        if (alert == null) {
            display.setCurrent(startForm);
        } else {
            // The start form is set as the alert's next screen, so it appears once the alert is
            // dismissed.
            Dialog.showAlert("提示", alert, AlertType.ERROR, Alert.FOREVER, startForm);
        }
    }
}
