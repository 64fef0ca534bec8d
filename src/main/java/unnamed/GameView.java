/*
 * Draws and drives a four-seat board game screen on a 240x320 canvas, and forwards the player's
 * choices to GameRoom (gameState). startGame must run first: it reads the player list, loads the
 * image sheet into gameImages and calls initBoard, which slices the images and builds the round
 * button row, the bottom menu, the seat sprites and the timer rects once per view. Keys, pointer
 * releases, sprite-group events, form commands and dialog results are turned into gameState calls.
 * GameRoom reports back through onStepEvent, animateDice, animateMove and the timer methods, which
 * update shared fields that paint reads. Seconds reach timerTick through onTimer, which uses the
 * lock object to share timeLeft, timeUp and the millisecond bookkeeping with startTimer, stopTimer
 * and setTimerIndex.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implementing the listener interfaces lets GameRoom, the sprite groups, the timer source and the
 * LCDUI forms all report to this one object.
 */
public final class GameView extends Canvas
        implements GameEventListener, TimerListener, CommandListener {
    // repaint regions used by repaintRegion()
    private static final int REGION_BTN_SLOT0 = 0;
    private static final int REGION_BTN_SLOT1 = 1;
    private static final int REGION_BTN_SLOT2 = 2;
    private static final int REGION_BTN_SLOT3 = 3;
    /**
     * Codes 0 to 3 are passed on to BoardLayout.buttonRect after subtracting REGION_BTN_SLOT0, and
     * 20 to 23 index seatRects after subtracting REGION_AVATAR_0. The gaps between the ranges keep
     * that arithmetic in repaintRegion apart from the single-region codes.
     */
    private static final int REGION_BTN_CENTER = 10;
    private static final int REGION_BTN_ROW = 11;
    static final int REGION_SCREEN = 12;
    private static final int REGION_BTN_CHAT = 13;
    static final int REGION_AVATAR_0 = 20;
    private static final int REGION_AVATAR_1 = 21;
    private static final int REGION_AVATAR_2 = 22;
    private static final int REGION_AVATAR_3 = 23;
    static final int REGION_TIMER = 30;
    private static final int REGION_EVENT_HINT = 31;

    public MainMidlet app;
    private Display display;

    public ChatRoom chatRoom;
    public BoardLayout board;
    private GameRoom gameState;
    public Image[] diceImages;
    private Image[][] menuButtonImages;
    public Image[][] pieceCellImages;
    private Image[] arrowImages;
    private Image[] pawnImages;
    private Image[] specialImages;
    private Image[][] buttonImages;
    private Image[] chatIcons;
    /**
     * Monitor shared by onTimer, startTimer, stopTimer and setTimerIndex, so a tick never runs
     * while the countdown or the timer seat is being reset.
     */
    private Object lock;
    /**
     * lastTime is the now value of the previous onTimer call, and 0 means there has been none
     * since startTimer. accumTime holds the milliseconds below one whole second that carry over to
     * the next call.
     */
    private long lastTime;
    private long accumTime;
    private Image[] digitImages;
    private Image[] timerImages;
    private Image[] dieFaces;
    private Image[] statusIcons;

    /**
     * Filled by startGame from the packed sheet; loadImages reads fixed positions in it, so their
     * order is a precondition of slicing.
     */
    public static Image[] gameImages;
    /**
     * Used to clear the whole screen in paint and restored as the drawing color after every step
     * that changes it. It also fills the copies of the chat and timer icons behind their
     * transparent parts.
     */
    public static int backgroundColor = 6528512;
    /**
     * Static, but the constructor sets it back to false, so each new view builds its sprites again
     * on its first initBoard call.
     */
    private static boolean initialized = false;
    private int cursorRow;       // cursor row
    private int cursorCol;       // cursor column
    /**
     * subIndex and subColumn each take only 0 or 1 in handleKey, which selects one of four
     * pieceRect cells in the base area.
     */
    private int subIndex;        // sub-cell row (base area)
    private int subColumn;       // sub-cell column (base area)
    private boolean inSelectMode;    // cursor is inside the base area
    private Rect cursorRect;     // current cursor rect
    private Rect prevCursorRect; // previous cursor rect
    public Stage stage;
    public SpriteGroup boardGroup;  // button row group
    public SpriteGroup menuGroup;   // menu group
    public Sprite[] topButtons;//6 buttons in the button row above the menu
    public Sprite[] menuButtons;//5 buttons in the bottom menu line
    private Rect[] seatRects;    // 4 seat status icon rects
    public Sprite[] seatButtons;//four avatar
    public Rect[] timerRects; // 4 timer rects
    private Command okCommand;
    private Command cancelCommand;

    /**
     * The layout sizes are public and static, so the constructor assigns them again; any value
     * changed earlier does not carry over into a new view.
     */
    public static int cellSize = 14;             // 15 x 15 board cell size
    public static int pieceStep = 15;
    public static int pieceWidth = 30;           // rolling dice width
    public static int pieceHeight = 30;          // rolling dice height
    public static int cursorWidth = 16;          // moving piece width
    public static int cursorHeight = 16;             // moving piece height
    public static int seatStride = 48;          // menu button width and x interval
    public static int menuHeight = 19;           // menu button/group height
    public static int buttonWidth = 25;          // round icon button width
    public static int buttonHeight = 25;          // round icon button height
    public static int bottomRowY = 240;         // bottom round button row Y
    public static int seatWidth = 16;           // seat icon width
    public static int seatHeight = 16;           // seat icon height
    public static int timerWidth = 18;           // timer background width
    public static int timerHeight = 18;           // timer background height
    public static int digitSpacing = 7;            // digit horizontal spacing
    public static int bottomEdgeMargin = 34;    // cursor distance that reaches the button row

    public boolean boardActive;  // cursor active flag
    public boolean buttonsFocused; // button row focused flag
    /**
     * Indexed [side][piece]. drawPieces and findPieceUnderCursor read state, mapIndex, lane, frame
     * and order from each entry.
     */
    public PlaneCell[][] cells;// planes of each side
    public Rect diceRect;  // position of the rolling dice
    public boolean diceVisible;  // dice visible flag
    /**
     * Values below 100 index pawnImages for the rolling frames. 100 and above index specialImages
     * at diceFrame - 100 for the result (see drawDice).
     */
    public int diceFrame; // dice image index
    public Rect movingRect; // position of the moving piece
    public Image targetImage;   // moving piece image
    public boolean pieceMoving; // piece moving flag

    /**
     * Only builds model objects and placeholder rects; no image is loaded here, so nothing can be
     * drawn before startGame.
     */
    public GameView(MIDlet midlet, MainMidlet mainMidlet) {
        app = mainMidlet;
        display = Display.getDisplay(midlet);
        gameState = new GameRoom(this);
        board = new BoardLayout();
        initialized = false;
        cursorRect = new Rect(0, 0, cellSize, cellSize);
        prevCursorRect = new Rect(0, 0, cellSize, cellSize);
        // Four sides of four pieces each, all allocated here so drawPieces never meets a null
        // cell.
        cells = new PlaneCell[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                cells[i][j] = new PlaneCell();
            }
        }
        diceRect = new Rect(0, 0, pieceWidth, pieceHeight);
        movingRect = new Rect(0, 0, cursorWidth, cursorHeight);
        pieceMoving = false;
        menuButtons = new Sprite[5];
        topButtons = new Sprite[6];
        chatIcons = new Image[3];
        timerImages = new Image[3];
        stage = new Stage(this);
        Resources.attach(this, true);
        gameMode = 0;
        lock = new Object();
        // reset the layout constants
        cellSize = 14;
        pieceStep = 15;
        pieceWidth = 30;
        pieceHeight = 30;
        cursorWidth = 16;
        cursorHeight = 16;
        seatStride = 48;
        menuHeight = 19;
        buttonWidth = 25;
        buttonHeight = 25;
        bottomRowY = 240;
        seatWidth = 16;
        seatHeight = 16;
        timerWidth = 18;
        timerHeight = 18;
        digitSpacing = 7;
        bottomEdgeMargin = 34;
    }

    /**
     * Clears the full screen on every call, even for a clipped repaint, then draws the stage and
     * board. While paused only the loading notice is added. Later draws land on top, so the cursor
     * lies over the pieces, the dice and moving piece over both, and the hint bubble over
     * everything.
     */
    public final void paint(Graphics g) {
        g.setColor(backgroundColor);//erase the screen using game screen's background color
        g.fillRect(0, 0, 240, 320);
        stage.paint(g);
        board.paint(g);

        if (gameState.paused) {
            drawLoadingText(g);
            return;
        }

        // planes
        drawPieces(g);
        // cursor
        drawCursor(g);
        // dice
        drawDice(g);
        // moving piece
        drawMovingTarget(g);
        // seat status icons
        drawSeatIcons(g);
        // timer
        drawTimer(g);
        // message text
        drawHint(g);
    }

    /**
     * The notice box is the text width plus 4, centred across the 240-pixel width at y 160, and
     * lineHeight plus 10 tall.
     */
    private final void drawLoadingText(Graphics g) {
        if (gameState.paused) {
            g.setColor(0xe0e0f0);
            int w = Resources.font.stringWidth("正在接收历史数据...") + 4;
            g.fillRect((240 - w) / 2, 160, w, Resources.lineHeight + 10);
            g.setColor(0x000000);
            g.drawString("正在接收历史数据...", (240 - w) / 2 + 2, 162,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(backgroundColor);//restore the default background color for next painting
        }
    }

    /**
     * Holds gameState's monitor while the player list is read and the board is built, so other
     * code that synchronizes on gameState waits until the view is ready. Returns false on a bad
     * player count or when initBoard reports a load failure. The chat room is created after the
     * lock is released, and only when chat is enabled.
     */
    public final boolean startGame(RoomInfo playerInfo) {
        app.gameState = gameState;
        System.out.println("Enter StartGame");
        synchronized (gameState) {
            int nPlayerNum;
            // readPlayerList must report 0 to 4 players, otherwise the game does not start.
            if ((nPlayerNum = gameState.readPlayerList(playerInfo)) < 0 || nPlayerNum > 4) {
                System.out.println("Error nPlayerNum !");
                return false;
            }
            // board style follows the bottom player's color
            BoardLayout.setStyle((int) gameState.seats[3].seatId);
            // load game images
            InputStream is = this.getClass().getResourceAsStream("/gameres.png");
            // gameImages must be filled before initBoard, because loadImages slices it by index.
            gameImages = GameUtils.readImageSheet(is);

            // The board layout is reset and computed before initBoard, because initBoard reads
            // BoardLayout.origin and the area rects to place the cursor, seat icons and timers.
            board.reset();
            BoardLayout.layout();
            // initialize game screen
            if (!initBoard()) {
                return false;
            }
            // start game
            gameState.resumeGame();
        }
        if (GameUtils.settings.chatEnabled)
            chatRoom = new ChatRoom(this, GameUtils.context.display, app);
        return true;
    }

    /**
     * Each sheet is cut into equal frames by dividing its size by the frame count. A
     * 120-pixel-wide sheet with 4 columns gives four 30-pixel frames. The chat and timer sheets
     * are stacked in three vertical bands and copied by hand instead. It returns true whenever it
     * returns normally.
     */
    private final boolean loadImages() throws IOException {
        int i, j, w, h, cw, ch;
        Graphics g;

        Image imgDiceSheet = gameImages[9];
        w = imgDiceSheet.getWidth() / 4;
        h = imgDiceSheet.getHeight();
        diceImages = GameUtils.sliceImages(imgDiceSheet, w, h, 4, 0);

        Image imgMenuSheet = gameImages[8];
        w = imgMenuSheet.getWidth() / 5;
        h = imgMenuSheet.getHeight() / 2;
        // initBoard gives menu button i the frames [i][0] and [i][1] as its two looks.
        menuButtonImages = GameUtils.sliceImageGrid(imgMenuSheet, w, h, 5, 2);

        Image imgPiecesSheet = gameImages[14];
        w = imgPiecesSheet.getWidth() / 4;
        h = imgPiecesSheet.getHeight() / 6;
        // drawPieces indexes this as [color][img], with color taken from the seat and img from the
        // lane or the piece's frame.
        pieceCellImages = GameUtils.sliceImageGrid(imgPiecesSheet, w, h, 4, 6);

        Image imgArrowSheet = gameImages[7];
        w = imgArrowSheet.getWidth() / 2;
        h = imgArrowSheet.getHeight();
        arrowImages = GameUtils.sliceImages(imgArrowSheet, w, h, 2, 0);

        Image imgAvatarSheet = gameImages[3];
        w = imgAvatarSheet.getWidth() / 4;
        h = imgAvatarSheet.getHeight();
        pawnImages = GameUtils.sliceImages(imgAvatarSheet, w, h, 4, 0);

        Image imgSpecialSheet = gameImages[4];
        w = imgSpecialSheet.getWidth() / 6;
        h = imgSpecialSheet.getHeight();
        specialImages = GameUtils.sliceImages(imgSpecialSheet, w, h, 6, 0);

        Image imgButtonSheet = gameImages[5];
        w = imgButtonSheet.getWidth() / 5;
        h = imgButtonSheet.getHeight() / 2;
        buttonImages = GameUtils.sliceImageGrid(imgButtonSheet, w, h, 5, 2);

        Image imgChatIcons = gameImages[2];
        cw = imgChatIcons.getWidth();
        ch = imgChatIcons.getHeight() / 3;
        // Band j is drawn at y offset -j*ch, so only that band falls inside the new image. The
        // background fill first makes transparent pixels match the screen. With ch of 20, band 2
        // is drawn from y -40.
        for (j = 0; j < 3; j++) {
            chatIcons[j] = Image.createImage(cw, ch);
            g = chatIcons[j].getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, cw, ch);
            g.drawImage(imgChatIcons, 0, -j * ch, Graphics.LEFT | Graphics.TOP);
        }

        Image imgDiceFacesSheet = gameImages[1];
        w = imgDiceFacesSheet.getWidth() / 6;
        h = imgDiceFacesSheet.getHeight();
        dieFaces = GameUtils.sliceImages(imgDiceFacesSheet, w, h, 6, 0);

        Image imgStatusSheet = gameImages[16];
        w = imgStatusSheet.getWidth() / 2;
        h = imgStatusSheet.getHeight();
        statusIcons = GameUtils.sliceImages(imgStatusSheet, w, h, 2, 0);

        Image imgDigitsSheet = gameImages[17];
        w = imgDigitsSheet.getWidth() / 10;
        h = imgDigitsSheet.getHeight();
        digitImages = GameUtils.sliceImages(imgDigitsSheet, w, h, 10, 0);

        Image imgTimerSheet = gameImages[6];
        cw = imgTimerSheet.getWidth();
        ch = imgTimerSheet.getHeight() / 3;
        // Same band copy as the chat icons. drawTimer cycles through these three images for seats
        // whose seconds are not shown as digits.
        for (i = 0; i < 3; i++) {
            timerImages[i] = Image.createImage(cw, ch);
            g = timerImages[i].getGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, cw, ch);
            g.drawImage(imgTimerSheet, 0, -i * ch, Graphics.LEFT | Graphics.TOP);
        }
        return true;
    }

    /**
     * Everything inside the initialized check runs once per view. It loads images, places the
     * cursor and builds the menu group, the button row, the seat sprites and the timer rects. An
     * image load failure only sets ok to false, and building goes on. The last two statements run
     * on every call, resetting the game mode and the mode button for the current watch state.
     */
    private final boolean initBoard() {
        int i;
        boolean ok = true;

        if (!initialized) {
            try {
                loadImages();
            } catch (IOException ioe) {
                ok = false;
               System.out.println("GameView loadImage Error !");
               ioe.printStackTrace();
            }

            inSelectMode = false;
            subIndex = 0;
            subColumn = 1;

            // The cursor starts at row 11, column 14, the same cell that UP leaves to from base
            // column 1. Both rects are set to it so the first erase in repaintRect covers the
            // cursor itself.
            cursorCol = 14;
            cursorRow = 11;
            cursorRect.moveTo(BoardLayout.origin.x + (cursorCol * cellSize), BoardLayout.origin.y + (cursorRow * cellSize));
            prevCursorRect.moveTo(BoardLayout.origin.x + (cursorCol * cellSize), BoardLayout.origin.y + (cursorRow * cellSize));

            stage.setBounds(0, 0, 240, 320);

            int bx = 0;
            int gap = 3;
            // Right cluster start: 240 - 3*25 - 6 = 159. Buttons 3, 4 and 5 then sit at x 159, 187
            // and 215, and the last ends exactly at 240.
            int startX = 240 - buttonWidth * 3 - 6;

            Rect tmp = new Rect(0, 0, 0, 0);

            // menu group
            tmp.set(0, 320 - menuHeight, 240, menuHeight);
            menuGroup = new SpriteGroup(tmp);
            menuGroup.visible = false;
            menuGroup.setListener(this);
            for (i = 0; i < menuButtons.length; i++) {
                // Five buttons of seatStride 48 fill the 240-pixel width along the bottom 19
                // pixels, starting at y 301.
                tmp.set(i * seatStride, 320 - menuHeight, seatStride, menuHeight);
                menuButtons[i] = new Sprite(tmp);
                menuButtons[i].setImages(menuButtonImages[i][0], menuButtonImages[i][1], null, null);
                menuButtons[i].selected = true;
                menuGroup.add(menuButtons[i]);
            }

            // button row group
            tmp.set(0, bottomRowY, 240, buttonHeight);
            boardGroup = new SpriteGroup(tmp);
            boardGroup.visible = false;
            boardGroup.setListener(this);

            for (i = 3; i < topButtons.length; i++) {
                int startXX = startX + (i - 3) * buttonWidth + (i - 3) * gap;
                tmp.set(startXX, bottomRowY, buttonWidth, buttonHeight);
                topButtons[i] = new Sprite(tmp);
                // Button 5 is the chat button. It has a single image, which updateChatButton later
                // swaps among the three chat icons.
                if (i != 5)
                    topButtons[i].setImages(buttonImages[i][1], buttonImages[i][0], null, null);
                else
                    topButtons[i].setImages(chatIcons[0], null, null, null);
                // The mode button is disabled for pure watchers. The last line of initBoard sets
                // it again on every call.
                if (i == 3)
                    topButtons[i].selected = !gameState.trueWatch;
                else
                    topButtons[i].selected = true;
                boardGroup.add(topButtons[i]);
            }

            // roll button in the middle
            bx = (240 - buttonWidth) / 2;
            tmp.set(bx, bottomRowY, buttonWidth, buttonHeight);
            topButtons[0] = new Sprite(tmp);
            topButtons[0].setImages(buttonImages[0][1], buttonImages[0][0], null, null);
            topButtons[0].selected = false;
            boardGroup.add(topButtons[0]);

            // Buttons 1 and 2 form a centred pair: (240 - 53) / 2 = 93, and the second at 93 + 28
            // = 121. They share the centre area with the roll button; onStepEvent selects which
            // ones are active.
            for (i = 0; i < 2; i++) {
                bx = (240 - (buttonWidth * 2 + gap)) / 2;
                if (i == 1) {
                    bx += buttonWidth + gap;
                }
                tmp.set(bx, bottomRowY, buttonWidth, buttonHeight);
                topButtons[i + 1] = new Sprite(tmp);
                topButtons[i + 1].setImages(buttonImages[i + 1][1], buttonImages[i + 1][0], null, null);
                topButtons[i + 1].selected = false;
                boardGroup.add(topButtons[i + 1]);
            }

            // add both groups to stage
            stage.add(boardGroup);
            stage.add(menuGroup);

            // reset state
            resetBoardState();

            // create commands
            okCommand = new Command("确定", Command.SCREEN, 1);
            cancelCommand = new Command("取消", Command.SCREEN, 2);

            // create seat icon rects
            seatRects = new Rect[4];
            for (i = 0; i < seatRects.length; i++) {
                seatRects[i] = new Rect(0, 0, seatWidth, seatHeight);
            }
            Rect rcAvatar1 = BoardLayout.areaRect(20);
            seatRects[1].setLocation(rcAvatar1.x + 3, rcAvatar1.y + 3);
            Rect rcAvatar2 = BoardLayout.areaRect(23);
            seatRects[2].setLocation(rcAvatar2.x + 3, rcAvatar2.y + 3);
            Rect rcAvatar3 = BoardLayout.areaRect(185);
            seatRects[0].setLocation(rcAvatar3.x + 3, rcAvatar3.y + 3);

            Rect rcAvatar4 = BoardLayout.areaRect(188);
            seatRects[3].setLocation(rcAvatar4.x + 3, rcAvatar4.y + 3);
            //create four Sprites to represent the avatar
            seatButtons = new Sprite[4];
            // The seat sprites are disabled, so they only show an image. That image is chosen by
            // the seat's imageIndex modulo 2, which keeps the index to 0 or 1.
            for (i = 0; i < seatButtons.length; i++) {
                seatButtons[i] = new Sprite(seatRects[i]);
                seatButtons[i].enabled = false;
                seatButtons[i].setImage(diceImages[gameState.seats[i].imageIndex % 2]);
                stage.add(seatButtons[i]);
            }

            // create timer background rects
            timerRects = new Rect[4];
            // Timer backgrounds are placed in BoardLayout areas like the seat icons, with a
            // 2-pixel downward shift and, for seats 2 and 3, a 2-pixel shift to the right.
            for (i = 0; i < timerRects.length; i++) {
                timerRects[i] = new Rect(0, 0, timerWidth, timerHeight);
            }
            Rect rcTimerBg1 = BoardLayout.areaRect(47);
            timerRects[1].setLocation(rcTimerBg1.x, rcTimerBg1.y + 2);
            Rect rcTimerBg2 = BoardLayout.areaRect(56);
            timerRects[2].setLocation(rcTimerBg2.x + 2, rcTimerBg2.y + 2);
            Rect rcTimerBg3 = BoardLayout.areaRect(167);
            timerRects[0].setLocation(rcTimerBg3.x, rcTimerBg3.y + 2);

            Rect rcTimerBg4 = BoardLayout.areaRect(176);
            timerRects[3].setLocation(rcTimerBg4.x + 2, rcTimerBg4.y + 2);
            initialized = true;
        }
        gameMode = 0; // 还原游戏模式
        topButtons[3].selected = !gameState.trueWatch;
        return ok;
    }

    /**
     * Returns the first of buttons 0 to 4 whose selected flag is set, or -1 when there is none.
     * The chat button 5 is never chosen.
     */
    private final int findSelectedIndex() {
        int i;
        for (i = 0; i < 5; i++) {
            if (topButtons[i].selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any of buttons 0 to 4 is both selected and pressable. keyPressed requires this
     * before UP may leave the button row.
     */
    private final boolean canMoveSelected() {
        for (int i = 0; i < 5; i++) {
            if (topButtons[i].selected && topButtons[i].isPressable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Touch input is not hit-tested here; gameState.handleClick receives the raw coordinates.
     */
    public final void pointerReleased(int x, int y) {
        gameState.handleClick(x, y);
    }

    /**
     * The local player's movable plane under a screen point, as findPieceUnderCursor does for the
     * cursor, or -1.
     */
    public final int planeAt(int x, int y) {
        // A point rect used with containsPoint. The bit test below is the same as in
        // findPieceUnderCursor: with flags 0x05, only pieces 0 and 2 are checked.
        Rect point = new Rect(x, y);
        for (int i = 0; i < gameState.seats[3].planeCount; i++) {
            if (0 == (gameState.flags & (byte) (1 << i))) {
                continue;
            }
            Rect rcPos;
            // State 0 is a base slot, state 1 the side's start area, and any other state a board
            // cell found through mapIndex.
            if (cells[3][i].state == 0) {
                rcPos = BoardLayout.planeRect(3, i);
            } else if (cells[3][i].state == 1) {
                rcPos = BoardLayout.sideRect(3);
            } else {
                rcPos = BoardLayout.cellRect(cells[3][i].mapIndex);
            }
            if (containsPoint(point, rcPos)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pound toggles chat and star toggles sound, with playSignal as feedback; 6 acts like choosing
     * menu button 3. These work for watchers too. The number keys below act only for players: 0
     * presses ready only in schedule 1 while the roll button is selected, and 1 to 4 choose pieces
     * 0 to 3.
     */
    public final void keyReleased(int keyCode) {
        int gameKey = GameUtils.toGameKey(keyCode);
        switch (gameKey) {
            case Canvas.KEY_POUND:
                GameUtils.settings.chatEnabled = !GameUtils.settings.chatEnabled;
                // The button image is updated before connectChat, so the new icon reflects the
                // setting whatever the connection does.
                updateChatButton();
                app.connectChat(GameUtils.settings.chatEnabled);
                repaintRegion(REGION_BTN_CHAT);
                break;
            case Canvas.KEY_STAR:
                Settings.soundOn = !Settings.soundOn;
                gameState.playSignal();
                break;
            case Canvas.KEY_NUM6:
                menuGroup.select(menuButtons[3]);
                onMenuEvent(menuButtons[3], SpriteGroup.EVENT_FIRE);
                break;
        }
        if (!gameState.trueWatch) {
            switch (gameKey) {
                case Canvas.KEY_NUM0:
                    // roll the dice
                    if (gameState.schedule == 1
                            && topButtons[0].selected) {
                        gameState.pressReady();
                    }
                    break;
                case Canvas.KEY_NUM1:// select a piece
                    gameState.selectPiece(0);
                    break;
                case Canvas.KEY_NUM2:
                    gameState.selectPiece(1);
                    break;
                case Canvas.KEY_NUM3:
                    gameState.selectPiece(2);
                    break;
                case Canvas.KEY_NUM4:
                    gameState.selectPiece(3);
                    break;
            }
        }
    }
    /**
     * Index into the mode choice list. 0 means the player acts by hand. Above 0, onStepEvent sends
     * confirmations automatically, and at 2 it also picks pieces; applyGameMode calls onOvertime
     * for modes 1 and 2.
     */
    public int gameMode;
    /**
     * Checked in priority order: the board-to-row move, then the row-to-board move, then the
     * cursor keys while the board is active. Any other key goes to the stage, which drives
     * whichever group has focus.
     */
    public final void keyPressed(int keyCode) {
        int gameKey=GameUtils.toGameKey(keyCode);
            // moving down from the bottom of the board focuses the button row
            if (boardActive && gameKey == getKeyCode(Canvas.DOWN)
                    && cursorRect.y + bottomEdgeMargin >= bottomRowY) {
                boardActive = false;
                buttonsFocused = true;
                repaintRect(cursorRect);

                stage.focus(boardGroup);
                int i = findSelectedIndex();
                boardGroup.select(topButtons[i]);

                // Two timer ticks, so the hint stays for about two seconds before timerTick counts
                // it out.
                hintTicks = 2;

                if (i == 3)
                    hintText = "模式";
                else if (i == 4)
                    hintText = "查分";
                else {
                    hintText = null;
                    hintTicks = 0;
                }
                repaintRegion(REGION_EVENT_HINT);
                return;
            }

            // moving up from the button row returns to the board
            if (buttonsFocused && gameKey == getKeyCode(Canvas.UP)
                    && canMoveSelected()) {
                boardActive = true;
                buttonsFocused = false;
                boardGroup.clearSelection();
                repaintRect(cursorRect);
                hintText = null;
                hintTicks = 0;
                repaintRegion(REGION_EVENT_HINT);
                return;
            }
        // handle cursor and piece selection.
        if (boardActive) {
            // FIRE picks the movable plane under the cursor while the cursor is on the board.
            if (gameKey == SpriteGroup.KEY_FIRE) {
                gameState.handleClickAuto();
                return;
            }
            handleKey(gameKey);
            return;
        }
        // Reached only when the board is not active, so menu and button row navigation never moves
        // the cursor.
        stage.dispatchKey(gameKey);
    }

    /**
     * The cursor walks a 15x15 grid with cell index row*15 + column, so row 3, column 6 is 51.
     * Cells whose Step kind is -1 are skipped in the direction of travel. The base area is a
     * separate 2x2 grid of pieceRect(subIndex, subColumn), entered and left only at the fixed
     * cells tested below. Each move stores the new rect and repaints at once.
     */
    private final void handleKey(int k) {
        if (k == getKeyCode(Canvas.DOWN)) {
            if (inSelectMode) {
                subIndex++;
                // In the base area DOWN wraps subIndex from 1 back to 0.
                if (subIndex == 2) subIndex = 0;
                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            cursorRow++;

            // enter the base area
            if ((cursorRow == 11 && cursorCol == 11)
                    || (cursorRow == 11 && cursorCol == 12)
                    || (cursorRow == 11 && cursorCol == 13)
                    || (cursorRow == 12 && cursorCol == 14)) {
                inSelectMode = true;
                subIndex = 0;

                if (cursorCol == 12 || cursorCol == 11) {
                    subColumn = 0;
                } else if (cursorCol == 13 || cursorCol == 14) {
                    subColumn = 1;
                }

                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            // The bottom row is a hard stop: the cursor stays where it was.
            if (cursorRow > 14) {
                cursorRow = 14;
                return;
            }

            int idx = cursorRow * 15 + cursorCol;
            Step step = board.stepAt(idx);
            // Keeps stepping down past unused cells until one with a real Step is found.
            while (step.kind == -1) {
                cursorRow++;
                if (cursorRow > 14) {
                    cursorRow = 10;
                    return;
                }
                idx = cursorRow * 15 + cursorCol;
                step = board.stepAt(idx);
            }

            idx = cursorRow * 15 + cursorCol;
            Rect rc = BoardLayout.cellRect(idx);
            moveCursorTo(rc);
            repaintRect(rc);
        } else if (k == getKeyCode(Canvas.UP)) { // UP
            // UP from base row 0 leaves the area. Column 0 returns to row 10, column 12, and
            // column 1 to row 11, column 14, which are cells the DOWN entry accepts.
            if (inSelectMode) {
                if (subIndex == 0) {
                    // leave the base area
                    inSelectMode = false;
                    if (subColumn == 0) {
                        cursorRow = 10;
                        cursorCol = 12;
                    } else if (subColumn == 1) {
                        cursorRow = 11;
                        cursorCol = 14;
                    } else {
                        System.out.println("Key Up no exec here !! m_nBaseBlockColIndex =" + subColumn);
                    }
                    int idx = cursorRow * 15 + cursorCol;
                    Rect rc = BoardLayout.cellRect(idx);
                    moveCursorTo(rc);
                    repaintRect(rc);
                    return;
                }

                subIndex--;
                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            cursorRow--;

            // The top row is a hard stop: the cursor stays where it was.
            if (cursorRow < 0) {
                cursorRow = 0;
                return;
            }

            int idx = cursorRow * 15 + cursorCol;
            Step s = board.stepAt(idx);
            while (s.kind == -1) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 4;
                    return;
                }
                idx = cursorRow * 15 + cursorCol;
                s = board.stepAt(idx);
            }

            idx = cursorRow * 15 + cursorCol;
            Rect rc = BoardLayout.cellRect(idx);
            moveCursorTo(rc);
            repaintRect(rc);
        } else if (k == getKeyCode(Canvas.LEFT)) { // LEFT
            // LEFT outside the base area mirrors RIGHT: it steps left and skips unused cells.
            if (!inSelectMode) {
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 0;
                    return;
                }

                int idx = cursorRow * 15 + cursorCol;
                Step s = board.stepAt(idx);
                while (s.kind == -1) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 4;
                        return;
                    }
                    idx = cursorRow * 15 + cursorCol;
                    s = board.stepAt(idx);
                }

                idx = cursorRow * 15 + cursorCol;
                Rect rc = BoardLayout.cellRect(idx);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            // LEFT from base column 0 exits to column 10, at row 12 for sub-row 0 and row 14 for
            // sub-row 1.
            if (subColumn == 0) {
                // leave the base area
                inSelectMode = false;
                if (subIndex == 0) {
                    cursorRow = 12;
                    cursorCol = 10;
                } else if (subIndex == 1) {
                    cursorRow = 14;
                    cursorCol = 10;
                }
                int idx = cursorRow * 15 + cursorCol;
                Rect rc = BoardLayout.cellRect(idx);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            if (subColumn == 1) {
                subColumn--;
                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
            }
        } else if (k == getKeyCode(Canvas.RIGHT)) {
            // RIGHT inside the base area toggles between the two columns and wraps from 1 back to
            // 0.
            if (inSelectMode) {
                if (subColumn == 1)
                    subColumn = 0;
                else
                    subColumn++;

                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            // Entering from column 10: rows 12 and 13 both land on sub-cell (0, 0), and row 14 on
            // (1, 0), matching where LEFT exits.
            if ((cursorRow == 12 && cursorCol == 10)
                    || (cursorRow == 13 && cursorCol == 10)) {
                inSelectMode = true;
                subIndex = 0;
                subColumn = 0;
                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            if (cursorRow == 14 && cursorCol == 10) {
                inSelectMode = true;
                subIndex = 1;
                subColumn = 0;
                Rect rc = BoardLayout.pieceRect(subIndex, subColumn);
                moveCursorTo(rc);
                repaintRect(rc);
                return;
            }

            cursorCol++;
            if (cursorCol > 14) {
                cursorCol = 14;
                return;
            }

            int idx = cursorRow * 15 + cursorCol;
            Step s = board.stepAt(idx);
            while (s.kind == -1) {
                cursorCol++;
                if (cursorCol > 14) {
                    cursorCol = 10;
                    return;
                }
                idx = cursorRow * 15 + cursorCol;
                s = board.stepAt(idx);
            }

            idx = cursorRow * 15 + cursorCol;
            Rect rc = BoardLayout.cellRect(idx);
            moveCursorTo(rc);
            repaintRect(rc);
        }
    }

    /**
     * Copies the values so cursorRect stays this view's own object. prevCursorRect keeps the old
     * area for repaintRect to erase.
     */
    private final void moveCursorTo(Rect rc) {
        prevCursorRect.x = cursorRect.x;
        prevCursorRect.y = cursorRect.y;
        prevCursorRect.w = cursorRect.w;
        prevCursorRect.h = cursorRect.h;
        cursorRect.x = rc.x;
        cursorRect.y = rc.y;
        cursorRect.w = rc.w;
        cursorRect.h = rc.h;
    }

    /**
     * Repaints the old cursor area with a 2-pixel margin, which covers the 16-pixel outline drawn
     * around a 14-pixel cell. It then repaints the new rect, and serviceRepaints makes both paints
     * finish before returning. Nothing happens while paused.
     */
    private final void repaintRect(Rect rc) {
        if (gameState.paused) {
            return;
        }
        repaint(prevCursorRect.x - 2, prevCursorRect.y - 2, prevCursorRect.w + 4, prevCursorRect.h + 4);
        repaint(rc.x, rc.y, rc.w, rc.h);
        serviceRepaints();
    }

    /**
     * On the board the cursor is an arrow image; in the base area it is a red outline spanning 16
     * pixels. Nothing is drawn when the board is not active.
     */
    private final void drawCursor(Graphics g) {
        g.setColor(255, 0, 0);
        if (boardActive) {
            if (!inSelectMode)
                g.drawImage(arrowImages[1], cursorRect.x, cursorRect.y, Graphics.LEFT | Graphics.TOP);
            else g.drawRect(cursorRect.x, cursorRect.y, 15, 15);
        }
        g.setColor(backgroundColor);
    }

    /**
     * Maps a region code to a screen rect and only queues a repaint, with no serviceRepaints, so
     * the paint happens later. REGION_BTN_CENTER gives x = 120 - 25 - 2 = 93 and width 54, which
     * covers the roll button and the pair at 93 to 146. REGION_BTN_CHAT gives x 210 and width 35,
     * which covers the chat button at 215.
     */
    public final void repaintRegion(int nRegion) {
        if (gameState.paused) {
            return;
        }
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        switch (nRegion) {
            case REGION_BTN_SLOT0:
            case REGION_BTN_SLOT1:
            case REGION_BTN_SLOT2:
            case REGION_BTN_SLOT3:
                Rect rc = BoardLayout.buttonRect(nRegion - REGION_BTN_SLOT0);
                x = rc.x;
                y = rc.y;
                w = rc.w;
                h = rc.h;
                break;
            case REGION_BTN_CENTER:
                x = 120 - buttonWidth - 2;
                y = bottomRowY - 2;
                w = buttonWidth * 2 + 4;
                h = buttonHeight + 4;
                break;
            case REGION_BTN_ROW:
                x = 0;
                y = bottomRowY - 2;
                w = 240;
                h = buttonHeight + 4;
                break;
            case REGION_SCREEN:
                x = 0;
                y = 0;
                w = 240;
                h = 320;
                break;
            case REGION_BTN_CHAT:
                x = 240 - buttonWidth - 5;
                y = bottomRowY - 2;
                w = buttonWidth + 10;
                h = buttonHeight + 4;
                break;
            case REGION_AVATAR_0:
            case REGION_AVATAR_1:
            case REGION_AVATAR_2:
            case REGION_AVATAR_3:
                x = seatRects[nRegion - REGION_AVATAR_0].x - 2;
                y = seatRects[nRegion - REGION_AVATAR_0].y - 2;
                w = seatRects[nRegion - REGION_AVATAR_0].w + 4;
                h = seatRects[nRegion - REGION_AVATAR_0].h + 4;
                break;
            case REGION_TIMER:
                // The timer region exists only for seats 0 to 3, so any other index repaints
                // nothing.
                if (timerIndex < 0 || timerIndex > 3) {
                    System.out.println("!Error Timer m_nTimerIndex =" + timerIndex);
                    return;
                }
                x = timerRects[timerIndex].x - 2;
                y = timerRects[timerIndex].y - 2;
                w = timerWidth + 4;
                h = timerHeight + 4;
                break;
            case REGION_EVENT_HINT:
                x = 120;
                y = bottomRowY - 40;
                w = 120;
                h = 50;
                break;
        }
        repaint(x, y, w, h);
    }

    /**
     * chatPending marks chat activity that arrived while the chat room was closed;
     * updateChatButton shows it with the third chat icon.
     */
    public boolean chatOpen;
    public boolean chatPending;

    /**
     * Opening clears the pending mark and redraws the chat button. Closing only clears the flag
     * and leaves the icon as it is.
     */
    public final void setChatOpen(boolean open) {
        this.chatOpen = open;
        if (open) {
            this.chatPending = false;
            updateChatButton();
            repaintRegion(REGION_BTN_CHAT);
        }
    }

    /**
     * Icon 1 when chat is disabled; otherwise icon 2 while something is pending, else icon 0.
     * Needs topButtons[5], so it can only run after initBoard.
     */
    public final void updateChatButton() {
        if (GameUtils.settings.chatEnabled) {
            topButtons[5].setImages(chatPending ? chatIcons[2] : chatIcons[0], null, null, null);
        } else {
            topButtons[5].setImages(chatIcons[1], null, null, null);
        }
    }

    public final void showNotify() {
    }

    /**
     * Event 1 sets the pending mark only while the chat room is closed. Event 2 records that the
     * chat room has closed.
     */
    public final void onChatEvent(int e) {
        switch (e) {
            case 1:
                if (!chatOpen) {
                    chatPending = true;
                    updateChatButton();
                    repaintRegion(REGION_BTN_CHAT);
                }
                break;
            case 2:
                chatOpen = false;
                break;
        }
    }

    /**
     * Pieces are drawn for active seats only. Each seat's seatId is copied into
     * cells[side][0].color and used as the color for all its pieces. State 0 pieces sit in base
     * slots, state 1 pieces in the side's start area, and states 2 to 8 on board cells. Pieces
     * that share a mapIndex with an earlier piece of the same side are nudged so the stack stays
     * visible. The local seat's pieces carry their order + 1 in white.
     */
    private final void drawPieces(Graphics g) {
        int idx = 0;
        int img = 0;
        for (int side = 0; side < 4; side++) {
            if (gameState.seats[side].active) {
                cells[side][0].color = gameState.seats[side].seatId;
                int color = cells[side][0].color;
                for (int i = 0; i < gameState.seats[side].planeCount; i++) {
                    int baseIdx = 0;
                    switch (cells[side][i].state) {
                        case 0:
                            Rect rcPos = BoardLayout.planeRect(side, i);
                            // The sprite is moved on every paint, so its rect follows the drawn
                            // position.
                            cells[side][i].sprite.setLocation(rcPos.x, rcPos.y);
                            switch (side) {
                                case 0:
                                    switch (cells[side][i].lane) {
                                        case 0:
                                            img = 1;
                                            break;
                                        case 3:
                                            img = 4;
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (cells[side][i].lane) {
                                        case 0:
                                            img = 3;
                                            break;
                                        case 3:
                                            img = 5;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (cells[side][i].lane) {
                                        case 0:
                                            img = 3;
                                            break;
                                        case 3:
                                            img = 5;
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (cells[side][i].lane) {
                                        case 0:
                                            img = 1;
                                            break;
                                        case 3:
                                            img = 4;
                                            break;
                                    }
                                    break;
                            }

                            Rect rcHD = insetRect(rcPos);
                            g.drawImage(pieceCellImages[color][img], rcHD.x, rcHD.y, Graphics.LEFT | Graphics.TOP);

                            if (side == 3) {
                                g.setColor(255, 255, 255);
                                g.drawString(String.valueOf(cells[3][i].order + 1), rcHD.x - 3, rcHD.y - 3, Graphics.LEFT | Graphics.TOP);
                                g.setColor(backgroundColor);
                            }
                            break;
                        case 1:
                            Rect rcPos2 = BoardLayout.sideRect(side);
                            cells[side][i].sprite.setLocation(rcPos2.x, rcPos2.y);
                            img = cells[side][i].frame;
                            if (cells[side][i].mapIndex > 0) {
                                // compute stack position slightly offset
                                baseIdx = 0;
                                for (idx = 0; idx < i; idx++) {
                                    if (cells[side][idx].mapIndex == cells[side][i].mapIndex) {
                                        baseIdx++;
                                    }
                                }
                                // In the start area each earlier piece on the same spot shifts
                                // this one 3 pixels along a direction fixed by the side. For side
                                // 1 with two such pieces, the second is drawn 3 pixels to the
                                // right.
                                if (baseIdx > 0) {
                                    switch (side) {
                                        case 0:
                                            rcPos2.y -= baseIdx * 3;
                                            break;
                                        case 1:
                                            rcPos2.x += baseIdx * 3;
                                            break;
                                        case 2:
                                            rcPos2.y += baseIdx * 3;
                                            break;
                                        case 3:
                                            rcPos2.x -= baseIdx * 3;
                                            break;
                                    }
                                }
                            }
                            g.drawImage(pieceCellImages[color][img], rcPos2.x, rcPos2.y, Graphics.LEFT | Graphics.TOP);
                            if (side == 3) {
                                g.setColor(255, 255, 255);
                                g.drawString(String.valueOf(cells[3][i].order + 1), rcPos2.x - 3, rcPos2.y - 3, Graphics.LEFT | Graphics.TOP);
                                g.setColor(backgroundColor);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (cells[side][i].mapIndex == -1) {
                                System.out.println("m_Plane[nSide][i].nMapIdx == -1 : nSide =" + side + " i =" + i);
                                System.out.println("m_Plane[nSide][i].nMapState" + cells[side][i].state);
                            }
                            Rect rcPos3 = BoardLayout.cellRect(cells[side][i].mapIndex);
                            cells[side][i].sprite.setLocation(rcPos3.x, rcPos3.y);
                            img = cells[side][i].frame;
                            Rect rcHD2 = insetRect(rcPos3);

                            if (cells[side][i].mapIndex > 0) {
                                baseIdx = 0;
                                for (idx = 0; idx < i; idx++) {
                                    if (cells[side][idx].mapIndex == cells[side][i].mapIndex) {
                                        baseIdx++;
                                    }
                                }

                                // On board cells each earlier piece on the same cell moves this
                                // one 2 pixels down and right. With the inset of 2 and the -3 draw
                                // offset, three stacked pieces land at cell -1, +1 and +3.
                                if (baseIdx > 0) {
                                    // offset stacked pieces
                                    rcHD2.x += 2 * baseIdx;
                                    rcHD2.y += 2 * baseIdx;
                                }
                            }

                            g.drawImage(pieceCellImages[color][img], rcHD2.x - 3, rcHD2.y - 3, Graphics.LEFT | Graphics.TOP);
                            if (side == 3) {
                                g.setColor(255, 255, 255);
                                g.drawString(String.valueOf(cells[3][i].order + 1), rcHD2.x - 3, rcHD2.y - 3, Graphics.LEFT | Graphics.TOP);
                                g.setColor(backgroundColor);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns a new rect moved 2 pixels right and down with the same size; the argument is left
     * unchanged.
     */
    private final Rect insetRect(Rect rc) {
        Rect result = new Rect(rc.x, rc.y, rc.w, rc.h);
        result.x = rc.x + 2;
        result.y = rc.y + 2;
        return result;
    }

    /**
     * Step events from GameRoom. On event 1 a watcher's roll button is only cleared, while a
     * player gets roll and mode enabled and confirm and buy disabled. Roll is enabled before
     * focusButtons so that findSelectedIndex lands on it. Event 4 offers confirm, and buy when
     * allowed, in manual mode, or confirms at once in the automatic modes. Event 5 hands the
     * cursor to the player, or in mode 2 picks a piece.
     */
    public final void onStepEvent(int nEvent) {
        switch (nEvent) {
            case 1:
                if (gameState.trueWatch) {
                    if (topButtons[0].selected) {
                        topButtons[0].selected = false;
                        repaintRegion(REGION_BTN_CENTER);
                        return;
                    }
                    break;
                }
                setSlot0Enabled(true);
                focusButtons();
                setSlot3Enabled(true);
                setSlot1Enabled(false);
                setSlot2Enabled(false);
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                // setSlot1Enabled runs before focusButtons so the confirm button is already
                // selectable when the row takes focus.
                if (gameMode == 0 && gameState.turnSeat == 3 && !gameState.trueWatch && !gameState.paused) {
                    setSlot1Enabled(true);
                    focusButtons();
                    // Buying dice is offered only when canBuyDice allows it for the player whose
                    // turn it is.
                    if (canBuyDice(gameState.turnSeat))
                        setSlot2Enabled(true);
                    else setSlot2Enabled(false);
                }
                if (gameMode > 0 && gameState.turnSeat == 3 && !gameState.trueWatch) {
                    gameState.sendConfirm();
                    return;
                }
                break;
            case 5:
                if (!gameState.trueWatch && !gameState.paused
                        && gameState.turnSeat == 3 && gameMode == 0) {
                    focusBoard();
                }
                // Pick order: a forced piece from the high nibble, then the random piece if its
                // bit is set, then the fallback scan. With flags 0x06 and a random pick of 0,
                // alternate set chooses piece 1 and alternate clear chooses piece 2.
                if (gameMode > 1 && gameState.turnSeat == 3 && !gameState.trueWatch && gameState.flags != 0) {
                    int pieceIndex = 0;
                    int bestIndex = -1;

                    Random random = new Random();
                    // The random start index is taken modulo planeCount, so it always names one of
                    // the local player's pieces.
                    pieceIndex = Math.abs((random.nextInt())) % gameState.seats[3].planeCount;
                    for (int i = 0; i < gameState.seats[3].planeCount; i++) {
                        // A nonzero high nibble of flags names a forced piece, numbered from
                        // 1. For example, mask 0x25 forces piece 1.
                        int n = gameState.flags >> 4;
                        if (n != 0) {
                            gameState.sendSeatChoice(n - 1);
                            return;
                        }
                        if (0 != (gameState.flags & (byte) (1 << pieceIndex))) {
                            gameState.sendSeatChoice(pieceIndex);
                            return;
                        }
                        if (0 != (gameState.flags & (byte) (1 << i))) {
                            bestIndex = i;
                            // With alternate set, the fallback is the first movable piece; with it
                            // clear, the last. Flipping alternate after each call alternates between
                            // the two.
                            if (gameState.alternate)
                                break;
                        }
                    }
                    // Flipped after every pick, including those that took the forced or random
                    // branch.
                    gameState.alternate = !gameState.alternate;
                    if (bestIndex != -1)
                        gameState.sendSeatChoice(bestIndex);
                }
                break;
        }
    }

    public final boolean canBuyDice(int idx) {
        // The local called players holds how many buys this seat has made. getDiceMoney turns that
        // count into the price of the next buy, as showBuyDice also does.
        int players = gameState.seats[idx].diceUsed;
        int mark = gameState.getDiceMoney(players);
        // Buying needs all of the following: a positive dealerValue, level 10 or more, money
        // covering the cost of the next buy, and fewer than three buys so far.
        if (gameState.dealerValue > 0 && gameState.seats[idx].level >= 10 && gameState.seats[idx].money >= mark && players < 3)
            return true;
        return false;
    }

    /**
     * Repaints the dice rect with a 2-pixel margin and waits for the paint to finish.
     */
    private final void repaintDice() {
        if (gameState.paused) {
            return;
        }
        repaint(diceRect.x - 2, diceRect.y - 2, diceRect.w + 4, diceRect.h + 4);
        serviceRepaints();
    }

    private final void repaintRectMargin(Rect rc) {
        if (gameState.paused) {
            return;
        }
        repaint(rc.x - 2, rc.y - 2, rc.w + 4, rc.h + 4);
        serviceRepaints();
    }

    /**
     * Runs synchronously on the caller's thread. Each frame erases the last position and paints
     * the next with serviceRepaints, with no delay of its own. From the seat's start rect the dice
     * moves away by either (15, 5) or (5, 15) pixels on each of up to five positions, with signs
     * fixed by seat, showing random frames 0 to 3. It stops with the result frame at the fifth
     * position, or at the fourth if a random frame happens to equal steps - 1.
     */
    public final void animateDice(int seat, int steps) {
        int randVal, i;
        int stepSize = 5;

        Random rnd = new Random();
        Rect moveRect = new Rect(0, 0, pieceWidth, pieceHeight);

        // A dice left from the previous roll is hidden and its old area repainted before the new
        // animation starts.
        if (diceVisible) {
            diceVisible = false;
            repaintDice();
        }

        Rect rcStart = BoardLayout.startRect(seat);

        moveRect.moveTo(rcStart.x, rcStart.y);
        for (i = 0; ; i++) {
            // moveRect still holds the previous position here, so this repaint erases the last
            // frame before the rect moves.
            if (i > 0) {
                diceVisible = false;
                repaintRectMargin(moveRect);
            }

            randVal = Math.abs(rnd.nextInt());
            // Odd values take the long x step. For seat 0 that is x + 15 and y - 5; the even
            // branch gives x + 5 and y - 15.
            if ((randVal % 2) == 1) {
                switch (seat) {
                    case 0:
                        moveRect.x += stepSize * 3;
                        moveRect.y -= stepSize;
                        break;
                    case 1:
                        moveRect.x += stepSize * 3;
                        moveRect.y += stepSize;
                        break;
                    case 2:
                        moveRect.x -= stepSize * 3;
                        moveRect.y += stepSize;
                        break;
                    case 3:
                        moveRect.x -= stepSize * 3;
                        moveRect.y -= stepSize;
                        break;
                }
            } else {
                switch (seat) {
                    case 0:
                        moveRect.x += stepSize;
                        moveRect.y -= stepSize * 3;
                        break;
                    case 1:
                        moveRect.x += stepSize;
                        moveRect.y += stepSize * 3;
                        break;
                    case 2:
                        moveRect.x -= stepSize;
                        moveRect.y += stepSize * 3;
                        break;
                    case 3:
                        moveRect.x -= stepSize;
                        moveRect.y -= stepSize * 3;
                        break;
                }
            }

            // The fifth position always shows the real result. diceFrame 100 + (steps - 1)
            // selects specialImages[steps - 1], so steps must be 1..6.
            if (i >= 4) {
                diceFrame = 100 + (steps - 1);
                diceRect.x = moveRect.x;
                diceRect.y = moveRect.y;
                diceVisible = true;
                repaintRectMargin(moveRect);
                return;
            }

            int nTarget = Math.abs(rnd.nextInt() % 4);
            // nTarget is only 0 to 3, so a result of 5 or 6 (steps - 1 of 4 or 5) never stops
            // early and always travels all five positions.
            if (i >= 3 && steps - 1 == nTarget) {
                diceFrame = 100 + (steps - 1);
                diceRect.x = moveRect.x;
                diceRect.y = moveRect.y;
                diceVisible = true;
                repaintRectMargin(moveRect);
                return;
            } else {
                diceFrame = nTarget;
                diceRect.x = moveRect.x;
                diceRect.y = moveRect.y;
                diceVisible = true;
                repaintRectMargin(moveRect);
            }
        }
    }

    private final void drawDice(Graphics g) {
        if (diceVisible) {
            Image img = diceFrame >= 100 ? specialImages[diceFrame - 100] : pawnImages[diceFrame];
            g.drawImage(img, diceRect.x, diceRect.y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Only queues a repaint of one cell with a 2-pixel margin around (x, y), without waiting for
     * it.
     */
    public final void repaintCell(int x, int y) {
        if (gameState.paused) {
            return;
        }
        repaint(x - 2, y - 2, cellSize + 4, cellSize + 4);
    }

    /**
     * Repaints the rect with a 2-pixel margin and waits for the paint to finish.
     */
    public final void repaintRectFast(Rect rc) {
        if (gameState.paused) {
            return;
        }
        repaint(rc.x - 2, rc.y - 2, rc.w + 4, rc.h + 4);
        serviceRepaints();
    }

    /**
     * Moves movingRect one cellSize per frame along the longer axis, computing the other
     * coordinate by linear interpolation in hundredths. Each frame erases the previous rect and
     * paints the new one at once; the last frame snaps to end. From (10, 20) to (52, 34): the
     * slope is 1400/42 = 33, giving y 24 at x 24, y 29 at x 38, y 33 at x 52, and then the snap to
     * (52, 34). Identical start and end draw nothing.
     */
    public final void animateMove(Rect start, Rect end) {
        int i, stepX, stepY, xCur, yCur;
        Rect current, prev;
        int currentX = start.x;
        int currentY = start.y;
        int deltaX = end.x - currentX;
        int deltaY = end.y - currentY;
        xCur = 0;
        yCur = 0;
        i = 0;

        current = new Rect(0, 0, cellSize, cellSize);
        prev = new Rect(0, 0, cellSize, cellSize);

        if (Math.abs(deltaX) >= Math.abs(deltaY) && deltaX != 0) {
            stepX = end.x >= start.x ? cellSize : -cellSize;
            for (i = start.x; ; i = i + stepX) {
                pieceMoving = false;
                repaintRectBorder(prev);

                try {
                    yCur = currentY + (((deltaY * 100) / deltaX) * (i - currentX) / 100);
                } catch (ArithmeticException arithError) {
                    GameUtils.log("error", "has a error 1 dx =" + deltaX + "dy" + deltaY);
                }
                current.setLocation(i, yCur);
                movingRect.x = current.x;
                movingRect.y = current.y;
                pieceMoving = true;
                repaintRectBorder(current);
                prev.setLocation(current.x, current.y);

                // Stops once x is within one step of end; the snap after the loop covers the
                // remainder.
                if (Math.abs(i - end.x) < Math.abs(stepX)) {
                    break;
                }
                // If the walk leaves the 0 to 240 range, the piece jumps straight to end and the
                // animation finishes.
                if (i < 0 || i > 240) {
                    pieceMoving = false;
                    repaintRectBorder(prev);
                    current.setLocation(end.x, end.y);
                    movingRect.x = current.x;
                    movingRect.y = current.y;
                    pieceMoving = true;
                    repaintRectBorder(current);
                    return;
                }
            }
            pieceMoving = false;
            repaintRectBorder(prev);
            current.setLocation(end.x, end.y);
            movingRect.x = current.x;
            movingRect.y = current.y;
            pieceMoving = true;
            repaintRectBorder(current);
            return;
        } else if (Math.abs(deltaY) > Math.abs(deltaX) && deltaY != 0) {
            stepY = end.y >= start.y ? cellSize : -cellSize;
            for (i = start.y; ; i = i + stepY) {
                pieceMoving = false;
                repaintRectBorder(prev);

                try {
                    xCur = currentX + (((deltaX * 100) / deltaY) * (i - currentY) / 100);
                } catch (ArithmeticException arithError) {
                    GameUtils.log("error", "has a error 2 dx =" + deltaX + "dy" + deltaY);
                }
                current.setLocation(xCur, i);
                movingRect.x = current.x;
                movingRect.y = current.y;
                pieceMoving = true;
                repaintRectBorder(current);
                prev.setLocation(current.x, current.y);

                if (Math.abs(i - end.y) < Math.abs(stepY)) {
                    break;
                }
                if (i < 0 || i > 240) {
                    pieceMoving = false;
                    repaintRectBorder(prev);
                    current.setLocation(end.x, end.y);
                    movingRect.x = current.x;
                    movingRect.y = current.y;
                    pieceMoving = true;
                    repaintRectBorder(current);
                    return;
                }
            }
            pieceMoving = false;
            repaintRectBorder(prev);
            current.setLocation(end.x, end.y);
            movingRect.x = current.x;
            movingRect.y = current.y;
            pieceMoving = true;
            repaintRectBorder(current);
            return;
        } else {
            return;
        }

    }

    /**
     * Repaints the rect with a 2-pixel margin and waits for the paint to finish; nothing happens
     * while paused.
     */
    private final void repaintRectBorder(Rect rc) {
        if (gameState.paused) {
            return;
        }
        repaint(rc.x - 2, rc.y - 2, rc.w + 4, rc.h + 4);
        serviceRepaints();
    }

    /**
     * targetImage is not set here; nothing is drawn until other code supplies one.
     */
    private final void drawMovingTarget(Graphics g) {
        if (pieceMoving && targetImage != null) {
            g.drawImage(targetImage, movingRect.x, movingRect.y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Event 1002 is ignored. Sprite events run the button's action: roll, confirm, buy, mode,
     * score, chat, or one of the menu's exit, settings, user, chat and help entries. Group events
     * move focus between the menu and the button row and set the mode or score hint for the
     * selected button.
     */
    public final void onMenuEvent(Object source, int event) {
        if (1002 == event) {
            return;
        }

        if (source instanceof Sprite) {
            // gameState.playSignal() runs before any button action.
            gameState.playSignal();

            if (source == topButtons[0]) {
                gameState.pressReady();
                return;
            }
            if (source == topButtons[1]) {
                gameState.sendConfirm();
                return;
            }
            if (source == topButtons[2]) {
                showBuyDice();
                return;
            }
            if (source == topButtons[3]) {
                showModeSelect();
                return;
            }
            if (source == topButtons[4]) {
                gameState.showScoreDialog();
                return;
            }
            if (source == topButtons[5]) {
                // The chat room opens only when chat is enabled and app.inChatRoom holds; the
                // ChatRoom is created on first use. Otherwise a message dialog explains why, and
                // when the room was not joined a connection is requested.
                if (GameUtils.settings.chatEnabled && app.inChatRoom) {
                    // already in the chat room, open it
                    chatOpen = true;
                    chatPending = false;
                    repaintRegion(REGION_BTN_CHAT);
                    if (null == chatRoom)//incase that the chatRoom wasn't initialized yet.
                        chatRoom = new ChatRoom(this, GameUtils.context.display, app);
                    chatRoom.open(true);
                    return;
                }
                Dialog dialog = new Dialog();
                if (!GameUtils.settings.chatEnabled) {
                    dialog.showMessage("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
                    return;
                }
                if (!app.inChatRoom) {
                    dialog.showMessage("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                    app.connectChat(true);
                    return;
                }
            } else {
                if (source == menuButtons[0]) {
                    // Watchers leave at once. Players get a warning dialog, which is the
                    // forced-exit one if gameState.ready is false.
                    if (gameState.trueWatch) {
                        exitToMenu(true);
                        return;
                    }
                    if (!gameState.ready) {
                        gameState.showForceExitWarning();
                        return;
                    }
                    gameState.showLeaveWarning();
                    return;
                }
                if (source == menuButtons[1]) {
                    showSettings();
                    return;
                }
                if (source == menuButtons[2]) {
                    showUserInfo();
                    return;
                }
                if (source == menuButtons[3]) {
                    if (GameUtils.settings.chatEnabled && app.inChatRoom) {
                        chatOpen = true;
                        chatPending = false;
                        repaintRegion(REGION_BTN_CHAT);
                        if (null == chatRoom)
                            chatRoom = new ChatRoom(this, GameUtils.context.display, app);
                        chatRoom.open(true);
                        return;
                    }
                    Dialog dialog = new Dialog();
                    if (!GameUtils.settings.chatEnabled) {
                        dialog.showMessage("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
                        return;
                    }
                    if (!app.inChatRoom) {
                        dialog.showMessage("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                        app.connectChat(true);
                        return;
                    }
                } else if (source == menuButtons[4]) {
                    Dialog dialog = new Dialog();
                    // Uses the same dialog id as showUserInfo, which onDialogResult answers by
                    // returning to this canvas.
                    dialog.show("帮助",
                            "游戏规则：\n游戏者通过掷骰子数，决定自己棋子在棋盘上的行进步数，以全部棋子最先到达终点的游戏者为最后胜利者。\n\n功能选项：\n\n退出：退出游戏，返回游戏大厅。\n设置：游戏设置。\n帮助：游戏帮助。\n聊天室：与游戏中的玩家聊天。\n用户：查看用户信息。\n\n示例客服电话：000-00000000。\n\n示例客服信箱：\nservice@mail.example。\n\n示例手机游戏主页：\nhttp://game.example。"
                                    + " ", this, 20060814, "返回", 1);
                    return;
                }
            }
        } else if (source == menuGroup) {
            // Pressing in the menu moves focus up to the first selected button of the row, if
            // there is one, and shows a two-second hint for the mode or score button.
            if (event == SelectableSprite.EVENT_PRESS) {
                int idx = findSelectedIndex();
                if (idx != -1) {
                    stage.focus(boardGroup);
                    boardGroup.select(topButtons[idx]);
                    buttonsFocused = true;
                }
                hintTicks = 2;
                if (topButtons[3] == boardGroup.getSelected()) {
                    hintText = "模式";
                } else if (topButtons[4] == boardGroup.getSelected()) {
                    hintText = "查分";
                } else {
                    hintText = null;
                    hintTicks = 0;
                }
                repaintRegion(REGION_EVENT_HINT);
                return;
            }
        } else if (source == boardGroup) {
            // Cancel in the button row returns focus to the menu with menu button 3 selected and
            // clears the hint.
            if (event == SelectableSprite.EVENT_CANCEL) {
                stage.focus(menuGroup);
                menuGroup.select(menuButtons[3]);
                hintText = null;
                hintTicks = 0;
                repaintRegion(REGION_EVENT_HINT);
                return;
            }
            hintTicks = 2;
            if (topButtons[3] == boardGroup.getSelected()) {
                hintText = "模式";
            } else if (topButtons[4] == boardGroup.getSelected()) {
                hintText = "查分";
            } else {
                hintTicks = 0;
                hintText = null;
            }
            repaintRegion(REGION_EVENT_HINT);
        }
    }

    public final void onToggleEvent(Object source, boolean on) {
    }

    /**
     * Lists seats 2, 0, 1 and 3, each with formatted wealth and its raw value. Only seat 3 passes
     * true to formatWealth, and only when not watching.
     */
    public final void showUserInfo() {
        String str = new StringBuffer()
                .append("右：\n")
                .append(GameUtils.formatWealth(gameState.seats[2].wealth, false))
                .append("财富值:")
                .append(gameState.seats[2].wealth.value)
                .append("\n")
                .append("\n左：\n")
                .append(GameUtils.formatWealth(gameState.seats[0].wealth, false))
                .append("财富值:")
                .append(gameState.seats[0].wealth.value)
                .append("\n")
                .append("\n上：\n")
                .append(GameUtils.formatWealth(gameState.seats[1].wealth, false))
                .append("财富值:")
                .append(gameState.seats[1].wealth.value)
                .append("\n")
                .append("\n下：\n")
                .append(GameUtils.formatWealth(gameState.seats[3].wealth, !gameState.trueWatch))
                .append("财富值:")
                .append(gameState.seats[3].wealth.value)
                .append("\n")
                .append(" ")
                .append("\n")
                .toString();
        Dialog dialog = new Dialog();
        dialog.show("用户信息", str + " ",
                this, 20060814, "返回", 1);
    }

    /**
     * The forms and choice groups are built on first use and reused afterwards; okCommand and
     * cancelCommand route back to commandAction.
     */
    private Form settingsForm;
    private ChoiceGroup settingsGroup;
    private Form buyForm;
    private ChoiceGroup buyGroup;
    private Form modeForm;
    private ChoiceGroup modeGroup;

    /**
     * OK applies the shown form and Cancel discards it; every handled path returns the display to
     * this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (displayable == settingsForm) {
                applySettings();
                display.setCurrent(this);
                return;
            }
            if (displayable == buyForm) {
                confirmBuyDice();
                display.setCurrent(this);
                return;
            }
            if (displayable == modeForm) {
                int selectedIndex = modeGroup.getSelectedIndex();
                // Choosing the current mode again changes nothing. A new mode always takes effect
                // at once through applyGameMode, but only for a player on their own turn.
                if (selectedIndex != gameMode) {
                    gameMode = selectedIndex;
                    if (!gameState.trueWatch && gameState.turnSeat == 3) {
                        applyGameMode();
                    }
                }
                display.setCurrent(this);
                return;
            }
        } else if (command == cancelCommand) {
            display.setCurrent(this);
        }
    }

    /**
     * The slot setters do nothing for watchers or while paused. Slots 0 to 2 repaint the centre
     * region that covers buttons 0 to 2.
     */
    public final void setSlot0Enabled(boolean f) {
        if (!gameState.trueWatch && !gameState.paused) {
            topButtons[0].selected = f;
            repaintRegion(REGION_BTN_CENTER);
        }
    }
    public final void setSlot1Enabled(boolean f) {
        if (!gameState.trueWatch && !gameState.paused) {
            topButtons[1].selected = f;
            repaintRegion(REGION_BTN_CENTER);
        }
    }

    public final void setSlot2Enabled(boolean f) {
        if (!gameState.trueWatch && !gameState.paused) {
            topButtons[2].selected = f;
            repaintRegion(REGION_BTN_CENTER);
            return;
        }
    }

    public final void setSlot3Enabled(boolean f) {
      if (!gameState.trueWatch && !gameState.paused) {
            topButtons[3].selected = f;
          // Button 3 sits at x 159, outside the centre region (93 to 147), so the whole row is
          // repainted.
          repaintRegion(REGION_BTN_ROW);
        }
    }
    /**
     * Watchers start with the board cursor off and the menu focused on its first entry; players
     * start with the cursor on the board. Chat flags are cleared and the chat icon reset in both
     * cases.
     */
    public final void resetBoardState() {
        if (gameState.trueWatch) {
            boardActive = false;
            stage.focus(menuGroup);
            menuGroup.select(menuButtons[0]);
        } else
            boardActive = true;
        chatOpen = false;
        chatPending = false;
        updateChatButton();
    }

    /**
     * Returns a piece only in schedule 5 on the local player's turn, and never for watchers or
     * while closing. The side loop only ever checks side 3. The cursor's centre point is tested
     * against each movable piece's rect, and the first hit wins.
     */
    public final int findPieceUnderCursor() {
        if (gameState.schedule != 5
                || gameState.trueWatch
                || gameState.closing) {
            return -1;
        }

        if (gameState.turnSeat != 3) {
            return -1;
        }

        int i;
        Rect rcPos = new Rect(0, 0);
        Rect cursorCenter = cursorCenter();
        int side = 0, pos = 0;
        for (side = 0; side < 4; side++) {
            if (side != 3) {
                continue;
            }
            for (i = 0; i < gameState.seats[side].planeCount; i++) {
                // Pieces whose bit is clear in flags are not candidates. The first matching
                // movable piece wins.
                if (0 == (gameState.flags & (byte) (1 << i))) {
                    continue;
                }

                switch (cells[side][i].state) {
                    case 0:
                        rcPos = BoardLayout.planeRect(side, i);
                        if (containsPoint(cursorCenter, rcPos)) {
                            pos = i;
                            return pos;
                        }
                        break;
                    case 1:
                        rcPos = BoardLayout.sideRect(side);
                        if (containsPoint(cursorCenter, rcPos)) {
                            pos = i;
                            return pos;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        rcPos = BoardLayout.cellRect(cells[side][i].mapIndex);
                        if (containsPoint(cursorCenter, rcPos)) {
                            pos = i;
                            return pos;
                        }
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * The point at the middle of the cursor; for a cursor rect at (50, 60) of size 14 it is (57,
     * 67).
     */
    private final Rect cursorCenter() {
        Rect rc = new Rect(0, 0);
        rc.x = cursorRect.x + (cursorRect.w / 2);
        rc.y = cursorRect.y + (cursorRect.h / 2);
        return rc;
    }

    /**
     * Edges are inclusive on all sides, so a region at x 10 of width 14 accepts x from 10 to 24.
     */
    private final boolean containsPoint(Rect rc, Rect region) {
        if (rc.x >= region.x && rc.x <= (region.x + region.w)
                && rc.y >= region.y && rc.y <= (region.y + region.h)) {
            return true;
        }
        return false;
    }

    /**
     * Turns the board cursor off and repaints its area so the arrow disappears, then focuses the
     * row on its first selected button. Callers must select a button first; onStepEvent does this
     * before calling.
     */
    public final void focusButtons() {
        boardActive = false;
        buttonsFocused = true;
        repaintRect(cursorRect);
        stage.focus(boardGroup);
        int idx = findSelectedIndex();
        boardGroup.select(topButtons[idx]);
    }

    /**
     * Clears hintText, so drawHint shows nothing whatever hintTicks still holds; the hint region
     * itself is not repainted here.
     */
    public final void focusBoard() {
        boardActive = true;
        buttonsFocused = false;
        boardGroup.clearSelection();
        repaintRect(cursorRect);
        hintText = null;
    }

    /**
     * Routes answers by dialog id. OK on 1 sends the pending message and exits, and OK on 6 sends
     * the leave ack and exits. Dialog 3 sends a yes or no leave reply. OK on 5 counts a retry and
     * sends a leave request. The shared help and user-info id returns to this canvas on its label
     * result.
     */
    public final void onDialogResult(int command, int dialogId) {
        if (dialogId == 1) {
            if (command == Dialog.OK) {
                gameState.sendPendingMessage();
                exitToMenu(true);
                return;
            }
            if (command == Dialog.CANCEL) {
                GameUtils.context.display.setCurrent(this);
                return;
            }
        } else if (dialogId == 2) {
            if (command == Dialog.OK) {
                return;
            }
        } else if (dialogId == 3) {
            if (command == Dialog.OK) {
                gameState.sendLeaveReply(true);
            } else if (command == Dialog.CANCEL) {
                gameState.sendLeaveReply(false);
            }
            GameUtils.context.display.setCurrent(this);
        } else if (dialogId == 5) {
            if (command == Dialog.OK) {
                // the board goes up before the request, so that the answer's dialog comes after it
                GameUtils.context.display.setCurrent(this);
                gameState.retries++;
                gameState.sendLeaveRequest();
                return;
            }
            if (command == Dialog.CANCEL) {
                GameUtils.context.display.setCurrent(this);
                return;
            }
        } else if (dialogId == 6) {
            if (command == Dialog.OK) {
                gameState.sendLeaveAck();
                exitToMenu(true);
                return;
            }
            if (command == Dialog.CANCEL) {
                GameUtils.context.display.setCurrent(this);
                return;
            }
        } else if (dialogId == 20060814 && command == Dialog.LABEL_RESULT) {
            GameUtils.context.display.setCurrent(this);
        }
    }

    /**
     * The boxes are refreshed from the current settings on every showing. The second box means
     * chat is blocked, so it is set to the inverse of chatEnabled.
     */
    private final void showSettings() {
        String[] items = {"开启声音提示", "屏蔽聊天消息"};
        if (null == settingsForm) {
            settingsForm = new Form("游戏设置");
            settingsGroup = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
            settingsForm.append(settingsGroup);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }
        settingsGroup.setSelectedIndex(0, Settings.soundOn);
        settingsGroup.setSelectedIndex(1, !GameUtils.settings.chatEnabled);
        display.setCurrent(settingsForm);
    }

    /**
     * Sound is applied directly. Chat is touched only when its value changes: disabling it clears
     * the pending mark, and connectChat receives the new state.
     */
    private final void applySettings() {
        Settings.soundOn = settingsGroup.isSelected(0);
        boolean chatEnabled = !settingsGroup.isSelected(1);
        if (GameUtils.settings.chatEnabled != chatEnabled) {
            GameUtils.settings.chatEnabled = chatEnabled;
            if (!chatEnabled) {
                chatPending = false;
            }
            updateChatButton();
            app.connectChat(chatEnabled);
        }
    }

    /**
     * The price is for the next buy of the seat whose turn it is; the first buy shows count 1 and
     * the cost of getDiceMoney(0). On repeat showings the old text and choice group are removed
     * first, so the form never grows. The choice defaults to six.
     */
    public final void showBuyDice() {
        int buyCount = gameState.seats[gameState.turnSeat].diceUsed;
        int cost = gameState.getDiceMoney(buyCount);
        String text = "第 " + (buyCount + 1) + " 次使用控色子需花费 " + cost + " 点财富值";
        if (null == buyForm) {
            buyForm = new Form("买色子");
            buyForm.addCommand(cancelCommand);
            buyForm.addCommand(okCommand);
            buyForm.setCommandListener(this);
        }
        // drop the text and choices of the previous showing
        if (buyForm.size() == 2) {
            buyForm.delete(0);
            buyForm.delete(0);
        }
        buyForm.append(text);
        if (null == buyGroup) {
            String[] items = {"1点", "2点", "3点", "4点", "5点", "6点"};
            buyGroup = new ChoiceGroup("", Choice.EXCLUSIVE, items, dieFaces);
        }
        buyForm.append(buyGroup);
        buyGroup.setSelectedIndex(5, true);
        display.setCurrent(buyForm);
    }

    /**
     * The chosen index 0 to 5 is sent as a face value of 1 to 6. Confirm and buy are disabled only
     * when sendChoice reports success.
     */
    private final void confirmBuyDice() {
        int selectedIndex = buyGroup.getSelectedIndex();
        if (gameState.sendChoice(selectedIndex + 1)) {
            setSlot1Enabled(false);
            setSlot2Enabled(false);
        }
    }

    /**
     * The mode group is appended once and only has its selection set to the current gameMode on
     * later showings.
     */
    public final void showModeSelect() {
        if (null == modeForm) {
            modeForm = new Form("请选择游戏模式");
            modeForm.addCommand(okCommand);
            modeForm.addCommand(cancelCommand);
            modeForm.setCommandListener(this);
        }
        if (null == modeGroup) {
            String[] items = {"接管模式", "自动掷点", "托管游戏"};
            modeGroup = new ChoiceGroup("游戏模式", Choice.EXCLUSIVE, items, null);
            modeForm.append(modeGroup);
        }
        modeGroup.setSelectedIndex(gameMode, true);
        display.setCurrent(modeForm);
    }

    /**
     * Mode 0 does nothing. Mode 1 calls onOvertime only in schedule 4, and mode 2 calls it in any
     * schedule.
     */
    private final void applyGameMode() {
        switch (gameMode) {
            case 0:
                return;
            case 1:
                if (gameState.schedule == 4) {
                    gameState.onOvertime();
                    return;
                }
                break;
            case 2:
                gameState.onOvertime();
                break;
            default:
                break;
        }
    }

    /**
     * Status exactly 2 during schedule 1 or 2 shows the first icon; otherwise status bit 4 shows
     * the second. Status 6 is not 2 but has bit 4 set, so it shows the second icon.
     */
    private final void drawSeatIcons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (2 == gameState.seats[i].status && (gameState.schedule == 1 || gameState.schedule == 2)) {
                g.drawImage(statusIcons[0], seatRects[i].x, seatRects[i].y, Graphics.LEFT | Graphics.TOP);
            } else if (4 == (gameState.seats[i].status & 4)) {
                g.drawImage(statusIcons[1], seatRects[i].x, seatRects[i].y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Adds the time since the last call to the leftover milliseconds and runs one tick per whole
     * second. The first call after startTimer only sets lastTime. Calls at 0, 600 and 1500 ms
     * store 600, then reach 1500 and give one tick with 500 left over.
     */
    public final void onTimer(long now) {
        synchronized (lock) {
            if (lastTime == 0L) {
                lastTime = now;
            }
            long elapsed = now - lastTime + accumTime;
            lastTime = now;
            if (elapsed < 1000L) {
                accumTime = elapsed;
                return;
            }
            // one tick per elapsed second
            int seconds = (int) (elapsed / 1000L);
            accumTime = elapsed % 1000L;
            for (int i = 0; i < seconds; i++) {
                timerTick();
            }
        }
    }

    /**
     * The hint countdown runs on every tick, even after the turn timer has stopped. When the local
     * seat's time reaches 0, forceEndTurn switches the game to automatic play.
     */
    private final void timerTick() {
        if (hintTicks > 0) {
            hintTicks--;
            repaintRegion(REGION_EVENT_HINT);
        }
        if (timeUp) {
            return;
        }
        timeLeft--;
        // Once less than half of timeout remains on the local seat, gameState.playSignal() runs on
        // every remaining second, not only once.
        if (timeLeft < gameState.timeout / 2 && timerIndex == 3) {
            gameState.playSignal();
        }
        if (timerRunning) {
            repaintRegion(REGION_TIMER);
        }
        if (timeLeft == 0) {
            if (timerIndex == 3) {
                forceEndTurn();
            }
            timeLeft = 0;
            timeUp = true;
        }
    }

    /**
     * Zeroing lastTime makes the next onTimer start a fresh second instead of counting time from
     * before the reset.
     */
    public final void startTimer(int seconds) {
        synchronized (lock) {
            lastTime = 0L;
            accumTime = 0L;
            timeLeft = seconds;
            timeUp = false;
        }
    }

    /**
     * Sets the value that stays on display and stops the countdown.
     */
    public final void stopTimer(int seconds) {
        synchronized (lock) {
            timeLeft = seconds;
            timeUp = true;
        }
    }

    /**
     * The seat whose timer is drawn, 0 to 3, where 3 is the local seat. timerRunning switches the
     * drawing on, and timeUp stops the counting.
     */
    public int timerIndex;
    private boolean timeUp;
    public boolean timerRunning;
    private int timeLeft;

    /**
     * Out-of-range seats are ignored, and nothing changes while paused. When running, the old
     * region is queued for repaint before the index changes; drawTimer only draws at the current
     * index, so the later paint leaves the old area empty.
     */
    public final void setTimerIndex(int seat) {
        if (seat < 0 || seat > 3) {
            return;
        }
        if (gameState.paused) {
            return;
        }
        boolean prev = timerRunning;
        synchronized (lock) {
            if (prev) {
                timerRunning = false;
                repaintRegion(REGION_TIMER);
            }
            timerIndex = seat;
            if (prev) {
                timerRunning = true;
                repaintRegion(REGION_TIMER);
            }
        }
    }

    /**
     * The local player sees the seconds as digit images, adding a hundreds digit above 99: 125
     * draws 1, then 2 and 5, each digitSpacing apart. Other seats, and seat 3 for watchers, show
     * one of three icons chosen by the seconds modulo 3, so it changes each second.
     */
    private final void drawTimer(Graphics g) {
        if (!timerRunning) {
            return;
        }

        if (timerIndex < 0 || timerIndex > 3) {
            return;
        }

        int x = timerRects[timerIndex].x;
        int val = timeLeft;

        if (timerIndex == 3 && !gameState.trueWatch) {
            if (val < 0) {
                val = 0;
            }

            if (timeLeft > 99) {
                g.drawImage(digitImages[val / 100], x, timerRects[timerIndex].y, Graphics.LEFT | Graphics.TOP);
                val = val % 100;
                x = x + digitSpacing;
            }
            g.drawImage(digitImages[val / 10], x, timerRects[timerIndex].y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(digitImages[val % 10], x + digitSpacing, timerRects[timerIndex].y, Graphics.LEFT | Graphics.TOP);
        } else {
            if (val < 0) {
                val = -val;
            }
            g.drawImage(timerImages[val % 3], x, timerRects[timerIndex].y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Switches to mode 2 and applies it; gameMode stays 2 until resetTurn or initBoard sets it
     * back to 0.
     */
    public final void forceEndTurn() {
        if (gameState.trueWatch || gameState.paused)
            return;
        gameMode = 2;
        applyGameMode();
    }

    /**
     * The closing flag is set before resetAll so the reset sees it; findPieceUnderCursor also
     * refuses while it is set.
     */
    public final void exitToMenu(boolean saveBoard) {
        app.releaseBuffers();
        gameState.closing = saveBoard;
        gameState.resetAll(false);
        System.gc();
    }

    /**
     * Clears the per-turn state: the dice, the mode back to manual, and the chat pending mark with
     * its icon.
     */
    public final void resetTurn() {
        diceVisible = false;
        gameMode = 0;
        chatPending = false;
        updateChatButton();
    }

    /**
     * hintText is shown only while hintTicks is above 0; timerTick lowers hintTicks once a second
     * and repaints the hint region.
     */
    public String hintText;
    public int hintTicks;

    /**
     * The bubble is the text width plus 5 wide and the font height plus 4 tall, right-aligned 20
     * pixels from the screen edge with its bottom on bottomRowY. Text 40 pixels wide gives a
     * 45-pixel box at x 175. Resources.font is restored afterwards for the rest of the paint.
     */
    private final void drawHint(Graphics g) {
        if (hintText == null) {
            return;
        }

        if (hintTicks <= 0) {
            return;
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int textW = font.stringWidth(hintText) + 5;
        int boxW = textW;
        int boxH = font.getHeight() + 4;
        int boxX = 240 - boxW - 20;
        int boxY = bottomRowY - boxH;

        g.setFont(font);
        g.setColor(0x000000);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 5, 20);
        g.setColor(0x69ea);
        g.fillRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 5, 20);
        g.setColor(0xffffff);
        g.drawString(hintText, boxX + 3, boxY + 1, Graphics.LEFT | Graphics.TOP);
        g.setFont(Resources.font);
    }

}
