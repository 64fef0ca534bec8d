/*
 * Keeps the client-side state of a four-seat board game table and turns the server's binary
 * packets into changes to that state and to the host GameView. dispatchMessage routes each message
 * type to a handler that reads fields at fixed byte offsets and updates the Seat records and the
 * host's plane cells, then usually moves the turn on through setSchedule. setSchedule also drives
 * the turn timer and reports each phase to the host. Outgoing actions build small Packets and send
 * them through host.app.connection. readPlayerList must run first, because it fills the seats and
 * mySeat that every other method relies on. Seat index 3 is the one the local player acts from,
 * and most handlers synchronize on the room.
 */
package unnamed;

import java.util.Random;

public final class GameRoom implements GameHandler
{
    /**
     * The view that every handler draws into, and also the route to app-level data: the player
     * list, the room data packet and the connection.
     */
    private GameView host;
    /**
     * Set when the seat number passed to readPlayerList is above 3; while true, ready, clicks,
     * overtime moves and most notices are skipped.
     */
    public boolean trueWatch;
    /**
     * Only readPlayerList sets this, when the room reports a game already under way; it tells it
     * to read the round and scores from the extra block. reset leaves it as it is.
     */
    public boolean hasExtra;

    /**
     * Fixed at 4 by the constructor, matching the many loops that hard-code four seats.
     */
    public int seatCount;
    public Seat[] seats;

    private int round;
    /**
     * Indexed by local seat index, not seat id. onSeatReady sets entries, and when all four are
     * true the schedule moves to 2; reset and setSchedule(1) clear them.
     */
    private boolean[] seatReady;

    /**
     * A local seat index from 0 to 3, always derived from a packet's seat id through seatIndexOf.
     * Index 3 is the seat where the local player may act.
     */
    public int turnSeat;

    public int dealerValue;

    /**
     * Three cost tiers filled by readDiceMoney and indexed by how many times a seat has already
     * used the dice (see getDiceMoney).
     */
    public int[] controlDiceCounts;

    /**
     * The seat number from RoomInfo, reduced by 4 for spectators. It is written into every
     * outgoing packet and compared with the player ids in incoming ones; resumeGame replaces it
     * with the seat id at index 3.
     */
    public int mySeat;
    public int diceValue;
    /**
     * The move mask from the last dice roll. Bit i marks plane i as movable, and the upper nibble,
     * when non-zero, holds a forced plane number plus one (see onOvertime).
     */
    public byte flags;

    /**
     * Time of the last keep-alive; readPlayerList starts it and tick sends a new keep-alive once
     * 59000 ms have passed since.
     */
    private long lastTick;

    /**
     * The phase of play. 1 waits for ready, 4 is the turn answered by sendConfirm, 5 is the plane
     * choice, and 8 ends the round; 2 is set once all seats are ready.
     */
    public int schedule;

    /**
     * While true, setTimerMode does nothing and animations and signals are skipped, so replayed
     * events apply silently. It is set for spectators and for joining a running game, and
     * onResumed clears it.
     */
    public boolean paused;
    public boolean closing;

    /**
     * Flipped on each automatic plane choice in onOvertime, so the fallback alternates between the
     * first and the last movable plane.
     */
    public boolean alternate;

    /**
     * The last score summary built by onGameOver; readPlayerList empties it, and showScoreDialog
     * falls back to totals when it is empty.
     */
    private String scoreText;

    public boolean ready;
    /**
     * showForceExitWarning only asks while this is at most 3; reset puts it back to 0.
     */
    public int retries;

    /**
     * Turn timer length in seconds: 20 by default, and replaced in readPlayerList by the first
     * number of the room text.
     */
    public int timeout;

    /**
     * A 20-byte reply prepared by onLeaveNotice or onLeaveRequest. It waits here until
     * sendLeaveReply or sendPendingMessage sends it and sets the field back to null.
     */
    private Packet pendingMessage;

    /**
     * Leaves seats, seatReady and controlDiceCounts null, so the packet handlers need an instance
     * built with a GameView.
     */
    public GameRoom()
    {
        this.scoreText = "";
    }

    /**
     * Allocates four empty Seats and the per-seat arrays; the real player identities arrive later
     * through readPlayerList.
     */
    public GameRoom(GameView client)
    {
        this.scoreText = "";
        this.host = client;
        this.trueWatch = false;
        this.hasExtra = false;
        this.seatCount = 4;
        this.seats = new Seat[this.seatCount];
        for (int seatIndex = 0; seatIndex < this.seatCount; ++seatIndex)
            this.seats[seatIndex] = new Seat();
        this.round = 0;
        this.seatReady = new boolean[4];
        this.dealerValue = 0;
        this.controlDiceCounts = new int[3];
        for (int diceTier = 0; diceTier < 3; ++diceTier)
            this.controlDiceCounts[diceTier] = 0;
        this.flags = 0;
        this.paused = false;
        this.alternate = true;
        this.ready = true;
        this.retries = 0;
        this.timeout = 20;
    }

    /**
     * Clears per-round turn state while keeping seat identities and scores; resumeGame and
     * resetAll both start with it.
     */
    public final void reset()
    {
        for (int i = 0; i < 4; ++i)
        {
            this.seatReady[i] = false;
        }
        this.clearSeatFlags();
        this.turnSeat = 0;
        this.schedule = 0;
        this.diceValue = 0;
        this.flags = 0;
        this.closing = false;
        this.ready = true;
        this.retries = 0;
        this.alternate = true;
        this.dealerValue = 0;
    }

    /**
     * Parses host.app.roomData: the total length is an int at 4, the text length nLen is an int at
     * 20, the text starts at 24, and an optional extra block has its length at 24+nLen and its
     * data from 28+nLen. It returns seatCount on success and 0 when a length falls outside the
     * packet.
     */
    public final synchronized int readPlayerList(final RoomInfo roomInfo)
    {
        this.round = 0;
        this.scoreText = "";
        Packet p = this.host.app.roomData;
        this.lastTick = System.currentTimeMillis();
        // For example, a seat number of 6 gives mySeat 2 with trueWatch and paused both set.
        int seatNumber = roomInfo.seatNumber;
        this.paused = false;
        // seat numbers above 3 mark a spectator
        if (seatNumber > 3)
        {
            this.trueWatch = true;
            seatNumber -= 4;
            this.paused = true;
        }
        else
        {
            this.trueWatch = false;
        }
        this.mySeat = seatNumber;
        boolean[] bSeatPresent = new boolean[4];
        for (int i = 0; i < bSeatPresent.length; ++i)
        {
            bSeatPresent[i] = false;
        }

        // Copies each seat's identity from host.app.players at the same index and zeroes the
        // score. update() is called after each copy so the Seat can refresh from the new values.
        for (int i = 0; i < this.seatCount; ++i)
        {
            this.seats[i].seatId = this.host.app.players[i].seatId;
            this.seats[i].userName = this.host.app.players[i].userName;
            this.seats[i].player = this.host.app.players[i];
            this.seats[i].imageIndex = this.host.app.players[i].imageIndex;
            this.seats[i].score = 0;
            this.seats[i].update();
            bSeatPresent[i] = true;
        }
        for (int i = 0; i < bSeatPresent.length; ++i)
        {
            if (!bSeatPresent[i])
            {
                System.out.println(new StringBuffer().append("Error ReadPlayerList bSeatPresent: ").append(i).toString());
                return 0;
            }
        }
        // A game already in progress keeps the room paused, so its replayed events neither animate
        // nor start timers until onResumed.
        if (roomInfo.gameState > 0)
        {
            this.hasExtra = true;
            this.paused = true;
        }
        int nDataLen = p.readInt(4);
        int nLen = p.readInt(20);
        // The text must fit after the 24-byte header. For a 100-byte packet nLen may be at most
        // 76.
        if (nLen < 0 || nLen > p.data.length - 24)
        {
            return 0;
        }
        if (nLen > 0)
        {
            byte[] arr = new byte[nLen];
            p.readBytes(24, arr, nLen);
            // parseNthInt with nCount 1 returns the first number. For example, the text "25 8"
            // sets a 25-second timeout.
            this.timeout = this.parseNthInt(arr, nLen, 1);
        }
        int nExtraLen;
        // The extra block is read only when the declared length reaches past the text, four bytes
        // remain for its length, and that length is positive.
        if (nDataLen > 24 + nLen && nLen <= p.data.length - 28 && (nExtraLen = p.readInt(24 + nLen)) > 0)
        {
            // With a 100-byte packet and nLen 10, the extra block may hold at most 62 bytes.
            if (nExtraLen > p.data.length - 28 - nLen)
            {
                return 0;
            }
            byte[] arr = new byte[nExtraLen];
            p.readBytes(24 + nLen + 4, arr, nExtraLen);
            // Copying into a fresh Packet lets the reads below use offsets counted from 0.
            final Packet packet = new Packet(nExtraLen);
            packet.writeBytes(0, arr, nExtraLen);
            if (this.hasExtra)
            {
                // The round is an int at 0 and the scores are ints at 8 plus seatId times 4. Seat
                // id 3 reads bytes 20 to 23, which is why 24 bytes are required.
                if (nExtraLen < 24)
                {
                    return 0;
                }
                this.round = packet.readInt(0);
                for (int i = 0; i < this.seatCount; ++i)
                {
                    final short seatId = this.seats[i].seatId;
                    this.seats[i].score = packet.readInt(8 + seatId * 4);
                    this.seats[i].update();
                }
            }
        }
        return this.seatCount;
    }

    // returns the nCount-th space- or zero-separated number of the text
    private final int parseNthInt(final byte[] array, final int nLen, final int nCount)
    {
        // start and end bound the token that ends at the latest separator; found counts the
        // separators seen so far.
        int start = 0;
        int end = 0;
        int found = 0;
        int pos;
        for (pos = 0; pos < nLen; ++pos)
        {
            if (array[pos] == 32 || array[pos] == 0)
            {
                start = end;
                if (found != 0)
                {
                    ++start;
                }
                end = pos;
                ++found;
            }
            if (found == nCount)
            {
                break;
            }
        }
        // When the loop runs off the end, the last token runs from just after the final separator
        // to nLen. For example, "20 30" with nCount 2 has one separator at 2, so this gives start
        // 3 and end 5, which parses as 30.
        if (pos >= nLen)
        {
            start = found != 0 ? end + 1 : end;
            end = nLen;
            ++found;
        }
        // When the text has fewer tokens than asked for, -1 is returned instead of a number.
        if (nCount > found)
        {
            return -1;
        }
        return Integer.parseInt(new String(array, start, end - start));
    }

    /**
     * Unknown message types are ignored, and true is returned in every case, so the handlers' own
     * boolean results are discarded.
     */
    @Override
    public final boolean dispatchMessage(final int msgType, final Packet packet)
    {
        switch (msgType)
        {
            default:
            {
                return true;
            }
            case -2147389439:
            {
                this.onGameStart(packet);
                break;
            }
            case -2147483126:
            {
                this.onSeatReady(packet);
                break;
            }
            case -2147389438:
            {
                this.onDiceRolled(packet);
                break;
            }
            case -2147389431:
            {
                this.onUseDice(packet);
                break;
            }
            case -2147389432:
            {
                this.onSeatUpdate(packet);
                break;
            }
            case -2147389424:
            {
                this.readDiceMoney(packet);
                break;
            }
            case -2147483117:
            {
                this.onResumed(packet);
                break;
            }
            case 94211:
            {
                this.onPlaneMoved(packet);
                break;
            }
            case 553:
            {
                this.onBreakRequest(packet);
                break;
            }
            case 554:
            {
                this.onReenter(packet);
                break;
            }
            case GameConnection.CHAT:
            {
                this.onChatMessage(packet);
                break;
            }
            case 533:
            {
                this.onGameOver(packet);
                break;
            }
            case 527:
            {
                this.onLeaveNotice(packet);
                break;
            }
            case 526:
            {
                this.onLeaveRequest(packet);
                break;
            }
            case 535:
            {
                this.onReadyFlag(packet);
                break;
            }
            case -2147483118:
            {
                this.onServerNotice(packet);
                break;
            }
            case -2147483093:
            {
                this.onSeatStatusList(packet);
                break;
            }
        }
        return true;
    }

    /**
     * Maps a seat id to its local index by scanning the seats. An id that matches no seat gives 0,
     * so such packets act on seat index 0.
     */
    public final int seatIndexOf(final int seatId)
    {
        for (int i = 0; i < 4; ++i)
        {
            if (this.seats[i].seatId == seatId)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads the seat id at 12 and the plane count at 40, and rejects counts larger than that
     * seat's row in host.cells. Each plane is then put back off the board: mapIndex -1, state 0,
     * order 0, with frame 0 for seat indices 0 and 1 and frame 1 for 2 and 3.
     */
    private final synchronized boolean onSeatReady(final Packet packet)
    {
        final int seat = this.seatIndexOf(packet.readInt(12));
        final int planeCount = packet.readInt(40);
        if (planeCount < 0 || planeCount > this.host.cells[seat].length)
        {
            return false;
        }
        this.seatReady[seat] = true;
        this.seats[seat].planeCount = planeCount;
        for (int i = 0; i < planeCount; ++i)
        {
            // active is set only inside the loop, so a seat that reports zero planes stays
            // inactive.
            this.seats[seat].active = true;
            this.host.cells[seat][i].color = this.seats[seat].seatId;
            if (seat == 0 || seat == 1)
            {
                this.host.cells[seat][i].frame = 0;
            }
            else
            {
                this.host.cells[seat][i].frame = 1;
            }
            this.host.cells[seat][i].lane = 0;
            this.host.cells[seat][i].state = 0;
            this.host.cells[seat][i].mapIndex = -1;
            this.host.cells[seat][i].order = 0;
        }
        this.host.repaintRegion(seat);
        this.seats[seat].status = 2;
        this.host.repaintRegion(GameView.REGION_AVATAR_0 + seat);
        int readyCount = 0;
        for (int j = 0; j < 4; ++j)
        {
            if (this.seatReady[j])
            {
                ++readyCount;
            }
        }
        // The fourth seat to report ready moves the schedule to 2.
        if (readyCount == 4)
        {
            this.setSchedule(2);
        }
        return true;
    }

    public final void clearSeatFlags()
    {
        for (int i = 0; i < 4; ++i)
        {
            this.seats[i].active = false;
        }
    }

    /**
     * Reads the first player's seat id at 12 and a cell count at 20, followed by 4-byte records
     * from 40. Each record's first short must map to a local cell, and any miss aborts before any
     * state changes.
     */
    private final synchronized boolean onGameStart(final Packet packet)
    {
        final int firstId = packet.readInt(12);
        final int cellCount = packet.readInt(20);
        int offset = 40;
        for (int j = 0; j < cellCount; ++j)
        {
            final short localIdx = BoardLayout.standardIdxToLocal(packet.readShort(offset));
            if (localIdx == -1)
            {
                System.out.println("!!!Error :FlyMap.standardIdxToLocal");
                return false;
            }
            offset += 2;
            offset += 2;
        }
        this.turnSeat = this.seatIndexOf(firstId);
        // Scores are read as four ints from 24, each stored through seatIndexOf with the loop
        // counter as seat id. The int at 24 therefore goes to whichever seat has id 0, the one at
        // 28 to id 1, and so on.
        int scoreOffset = 24;
        for (int i = 0; i < 4; ++i)
        {
            this.seats[i].status = 0;
            this.host.repaintRegion(GameView.REGION_AVATAR_0 + i);
            final int seatIndex = this.seatIndexOf(i);
            this.seats[seatIndex].score = packet.readInt(scoreOffset);
            scoreOffset += 4;
        }
        // Clearing ready and retries before phase 4 starts the first turn's timer at turnSeat.
        this.ready = false;
        this.retries = 0;
        this.setSchedule(4);
        return true;
    }

    /**
     * The timer is always stopped first, then restarted for phases 1, 4 and 5. Phase 1 shows timer
     * index 3, and phases 4 and 5 show the current turn seat.
     */
    private final void setSchedule(final int nSchedule)
    {
        this.schedule = nSchedule;
        this.setTimerMode(false, this.timeout);
        switch (nSchedule)
        {
            case 1:
            {
                this.host.setTimerIndex(3);
                this.setTimerMode(true, this.timeout);
                for (int i = 0; i < 4; ++i)
                {
                    this.seatReady[i] = false;
                }
                break;
            }
            case 4:
            {
                this.host.setTimerIndex(this.turnSeat);
                this.setTimerMode(true, this.timeout);
                break;
            }
            case 5:
            {
                this.host.setTimerIndex(this.turnSeat);
                this.setTimerMode(true, this.timeout);
                break;
            }
            case 8:
            {
                // finishRound calls setSchedule(1) from here. The host therefore sees
                // onStepEvent(1) first and then onStepEvent(8), while the schedule field ends at
                // 1.
                this.finishRound();
                break;
            }
        }
        this.host.onStepEvent(nSchedule);
    }

    /**
     * Reads the seat id at 12, money at 16 and level as a byte at 20. Zeroing diceUsed makes that
     * seat's next dice use cost tier 0 again.
     */
    private final synchronized boolean onSeatUpdate(final Packet packet)
    {
        final int indexOf = this.seatIndexOf(packet.readInt(12));
        this.seats[indexOf].diceUsed = 0;
        this.seats[indexOf].money = packet.readInt(16);
        this.seats[indexOf].level = packet.readByte(20);
        return true;
    }

    /**
     * Returns the cost for a seat that has used the dice nCount times. Counts outside 0 to 2 cost
     * 0 and are logged.
     */
    public final int getDiceMoney(final int nCount)
    {
        if (nCount >= 0 && nCount <= 2)
        {
            return this.controlDiceCounts[nCount];
        }
        System.out.println(new StringBuffer().append("!!!Error :UseControlDiceMoney bad nCount =").append(nCount).toString());
        return 0;
    }

    /**
     * Fills dealerValue from 12 and the three cost tiers from 16, 20 and 24.
     */
    private final synchronized boolean readDiceMoney(final Packet packet)
    {
        this.dealerValue = packet.readInt(12);
        this.controlDiceCounts[0] = packet.readInt(16);
        this.controlDiceCounts[1] = packet.readInt(20);
        this.controlDiceCounts[2] = packet.readInt(24);
        return true;
    }

    /**
     * A result of 0 charges the cost of the seat's current tier to both money and wealth.value,
     * then moves the seat to the next tier. For example, with costs {10, 20, 40} and diceUsed 1,
     * 20 is deducted and diceUsed becomes 2.
     */
    private final synchronized boolean onUseDice(final Packet packet)
    {
        final int playerId = packet.readInt(12);
        final int indexOf = this.seatIndexOf(playerId);
        final int result = packet.readInt(16);
        boolean used = false;
        String s;
        switch (result)
        {
            case 0:
            {
                this.seats[indexOf].money -= this.getDiceMoney(this.seats[indexOf].diceUsed);
                this.seats[indexOf].wealth.value -= this.getDiceMoney(this.seats[indexOf].diceUsed);
                ++this.seats[indexOf].diceUsed;
                s = new StringBuffer().append(this.seats[indexOf].userName).append("使用遥控色子").toString();
                used = true;
                break;
            }
            case 1:
            {
                s = "您的财富值不够，不能使用遥控色子";
                break;
            }
            case 2:
            {
                s = "网络繁忙，暂时无法购买遥控色子";
                break;
            }
            default:
            {
                return false;
            }
        }
        // A success is announced only to other players, while a refusal (result 1 or 2) is shown
        // only to the player who asked; spectators see neither. Any other result returns false
        // without a notice.
        if (used)
        {
            if (this.mySeat != playerId && !this.trueWatch)
            {
                new Dialog().showNotice("提示", s);
            }
        }
        else if (this.mySeat == playerId && !this.trueWatch)
        {
            new Dialog().showNotice("提示", s);
        }
        return true;
    }

    /**
     * Reads the layout: player id at 12, rolled value as a short at 16, next schedule at 20, next
     * seat id at 22 and move mask as a byte at 24.
     */
    private final synchronized boolean onDiceRolled(final Packet packet)
    {
        final int playerId = packet.readInt(12);
        final short diceValue = packet.readShort(16);
        final short nextSchedule = packet.readShort(20);
        final short nextSeatId = packet.readShort(22);
        final byte moveMask = packet.readByte(24);
        // turnSeat points at the roller only for the animation. It is then moved to the next seat
        // before setSchedule, so the timer follows the next turn.
        this.turnSeat = this.seatIndexOf(playerId);
        this.diceValue = diceValue;
        if (!this.paused)
        {
            this.host.animateDice(this.turnSeat, this.diceValue);
        }
        this.playSignal();
        this.flags = moveMask;
        this.turnSeat = this.seatIndexOf(nextSeatId);
        this.setSchedule(nextSchedule);
        return true;
    }

    /**
     * Sounds only while not paused, so events replayed on joining stay silent.
     */
    public final void playSignal()
    {
        if (!this.paused)
        {
            MessageBox.signal(0);
        }
    }

    /**
     * Reads the layout: player id at 8, plane at 12, step count at 14, new plane state at 16, next
     * schedule at 18, move flags at 20, target id at 22, hit mask byte at 24 and next seat id at
     * 26. The step cells follow as ints from 28, then a 24-byte hit block.
     */
    private final synchronized boolean onPlaneMoved(final Packet packet)
    {
        final int playerId = packet.readInt(8);
        final short planeIdx = packet.readShort(12);
        final short steps = packet.readShort(14);
        final short planeState = packet.readShort(16);
        final short nextSchedule = packet.readShort(18);
        final short moveFlags = packet.readShort(20);
        final short targetId = packet.readShort(22);
        final byte hitMask = packet.readByte(24);
        final short nextSeatId = packet.readShort(26);
        // The step bound leaves room for the hit block. For example, a 100-byte packet allows 12
        // steps, so the steps end at 76 and the hit block fills 76 to 99.
        if (planeIdx < 0 || planeIdx >= this.host.cells[this.seatIndexOf(playerId)].length
                || steps < 0 || steps > (packet.data.length - 52) / 4)
        {
            return false;
        }

        int nLocalSeat = 0;
        int nIndex = 0;
        int[] hitIds = new int[3];
        int[] hitPlanes = new int[3];
        int idx = 0;
        while (idx < 3)
        {
            hitIds[idx] = 0;
            hitPlanes[idx] = 0;
            ++idx;
        }
        int stepOffset = 28;
        int hitOffset = 28 + steps * 4;
        // The hit block holds three seat ids as consecutive ints, with the matching plane numbers
        // 12 bytes after each id.
        for (int i = 0; i < 3; ++i)
        {
            hitIds[i] = packet.readInt(hitOffset);
            hitPlanes[i] = packet.readInt(hitOffset + 12);
            hitOffset += 4;
        }
        // With zero steps this fresh Step takes the pieceCount changes below, so no board cell's
        // count moves.
        Step step = new Step();
        nLocalSeat = this.seatIndexOf(playerId);
        this.host.targetImage = this.host.pieceCellImages[this.seats[nLocalSeat].seatId][1];
        int plane = planeIdx;
        Rect from = this.host.cells[nLocalSeat][plane].sprite;
        final int oldCell = this.host.cells[nLocalSeat][plane].mapIndex;
        // Repaint squares are 1.5 cells wide, so a moving piece's surroundings are redrawn too.
        final int size = 3 * GameView.cellSize / 2;
        final Rect fromRect = new Rect(0, 0, size, size);
        final Rect toRect = new Rect(0, 0, size, size);
        Rect to = new Rect(0, 0);
        if (steps > 0)
        {
            // Each step converts the server's standard cell index to a local one and moves the
            // plane's cell record there: the stacking order, mapIndex, frame from the step kind,
            // sprite rect and lane from step.special. After the first step, from takes the
            // previous destination.
            for (int j = 0; j < steps; ++j)
            {
                final int stdCell = packet.readInt(stepOffset);
                stepOffset += 4;
                if (j != 0)
                {
                    from = to;
                }
                final short cell = BoardLayout.standardIdxToLocal((short) stdCell);
                nIndex = (step = this.host.board.stepAt(cell)).kind;
                to = BoardLayout.cellRect(cell);
                // nextSequence puts the plane on top of any pieces already on that cell.
                this.host.cells[nLocalSeat][plane].order = this.nextSequence(cell);
                this.host.cells[nLocalSeat][plane].mapIndex = cell;
                this.host.cells[nLocalSeat][plane].frame = nIndex;
                this.host.cells[nLocalSeat][plane].sprite = to;
                this.host.cells[nLocalSeat][plane].lane = step.special;
                // A jump is animated on the last step when bit 0x2 is set, or on the fifth step
                // from the end when bit 0x4 is set. For example, 7 steps with 0x4 jump at j == 2.
                if ((moveFlags & 0x2) != 0x0 && j == steps - 1 || (moveFlags & 0x4) != 0x0 && j == steps - 5)
                {
                    fromRect.x = from.x;
                    fromRect.y = from.y;
                    this.host.repaintRectFast(fromRect);
                    // With bit 0x10 the jump pauses at the midpoint so applyFlags can send the
                    // partner's planes home between the two halves.
                    if ((moveFlags & 0x10) != 0x0)
                    {
                        final Rect midpoint = this.midpoint(from, to);
                        if (!this.paused)
                        {
                            this.host.animateMove(from, midpoint);
                        }
                        this.playSignal();
                        this.applyFlags(playerId, moveFlags, hitMask, step, nIndex);
                        if (!this.paused)
                        {
                            this.host.animateMove(midpoint, to);
                        }
                    }
                    else
                    {
                        this.host.animateMove(from, to);
                    }
                    toRect.x = to.x;
                    toRect.y = to.y;
                    this.host.repaintRectFast(toRect);
                }
                else
                {
                    toRect.x = to.x;
                    toRect.y = to.y;
                    // Bit 0x1 animates each ordinary step; without it the piece only repaints at
                    // each cell.
                    if ((moveFlags & 0x1) != 0x0)
                    {
                        if (!this.paused)
                        {
                            this.host.animateMove(from, to);
                        }
                        this.host.repaintRectFast(toRect);
                    }
                    else
                    {
                        this.host.repaintRectFast(toRect);
                    }
                    fromRect.x = from.x;
                    fromRect.y = from.y;
                    this.host.repaintRectFast(fromRect);
                }
            }
            // After the walk, the starting cell loses a piece when it was on the board and its
            // special value is not -1, and the last cell reached gains one.
            if (oldCell != -1 && this.host.board.stepAt(oldCell).special != -1)
            {
                --this.host.board.stepAt(oldCell).pieceCount;
            }
            step.pieceCount++;
        }
        this.host.cells[nLocalSeat][plane].state = planeState;

        // Bit 0x8 with new state 3 or 0 sends the moving plane straight to its home rect from
        // BoardLayout.planeRect and takes back the count just added.
        if ((planeState == 3 && (moveFlags & 0x8) != 0x0) || (planeState == 0 && (moveFlags & 0x8) != 0x0))
        {
            final Rect old = this.host.cells[nLocalSeat][plane].sprite;
            this.host.repaintCell(old.x, old.y);
            final Rect home = BoardLayout.planeRect(nLocalSeat, plane);
            to.x = home.x;
            to.y = home.y;
            this.host.cells[nLocalSeat][plane].order = 0;
            this.host.cells[nLocalSeat][plane].mapIndex = -1;
            this.host.cells[nLocalSeat][plane].frame = nIndex;
            this.host.cells[nLocalSeat][plane].sprite = to;
            this.host.cells[nLocalSeat][plane].lane = 0;
            if (planeState == 0 && (moveFlags & 0x8) != 0x0)
            {
                this.playSignal();
            }
            else
            {
                this.playSignal();
            }
            if (!this.paused)
            {
                this.host.animateMove(old, to);
            }
            toRect.x = to.x;
            toRect.y = to.y;
            this.host.repaintCell(to.x, to.y);
            --step.pieceCount;
        }
        // Target id 5 means up to three hits listed in the hit block. Each listed plane is sent
        // home, and planes out of range for their seat are skipped.
        if (targetId == 5)
        {
            this.playSignal();
            for (int i = 0; i < 3; ++i)
            {
                final int hitId = hitIds[i];
                final int hitPlane = hitPlanes[i];
                nLocalSeat = this.seatIndexOf(hitId);
                this.host.targetImage = this.host.pieceCellImages[this.seats[nLocalSeat].seatId][1];
                if (hitPlane < 0 || hitPlane >= this.host.cells[nLocalSeat].length)
                {
                    continue;
                }
                final Rect old = this.host.cells[nLocalSeat][hitPlane].sprite;
                this.host.repaintCell(old.x, old.y);
                final Rect home = BoardLayout.planeRect(nLocalSeat, hitPlane);
                to = new Rect(0, 0);
                to.x = home.x;
                to.y = home.y;
                --step.pieceCount;
                this.host.cells[nLocalSeat][hitPlane].order = 0;
                this.host.cells[nLocalSeat][hitPlane].mapIndex = -1;
                this.host.cells[nLocalSeat][hitPlane].frame = nIndex;
                this.host.cells[nLocalSeat][hitPlane].sprite = to;
                this.host.cells[nLocalSeat][hitPlane].lane = 0;
                this.host.cells[nLocalSeat][hitPlane].state = 0;
                this.playSignal();
                if (!this.paused)
                {
                    this.host.animateMove(old, to);
                }
                fromRect.x = old.x;
                fromRect.y = old.y;
                toRect.x = to.x;
                toRect.y = to.y;
                this.host.repaintRectFast(toRect);
            }
        }
        else if (targetId != -1 && (hitMask & 0xF) != 0x0)
        {
            if (planeState != 0 || (moveFlags & 0x8) == 0x0)
            {
                this.playSignal();
            }
            nLocalSeat = this.seatIndexOf(targetId);
            this.host.targetImage = this.host.pieceCellImages[this.seats[nLocalSeat].seatId][1];
            for (int j = 0; j < this.seats[nLocalSeat].planeCount; ++j)
            {
                if ((hitMask & (byte) (1 << j)) != 0x0)
                {
                    final Rect old = this.host.cells[nLocalSeat][j].sprite;
                    this.host.repaintCell(old.x, old.y);
                    final Rect home = BoardLayout.planeRect(nLocalSeat, j);
                    to = new Rect(0, 0);
                    to.x = home.x;
                    to.y = home.y;
                    --step.pieceCount;
                    this.host.cells[nLocalSeat][j].order = 0;
                    this.host.cells[nLocalSeat][j].mapIndex = -1;
                    this.host.cells[nLocalSeat][j].frame = nIndex;
                    this.host.cells[nLocalSeat][j].sprite = to;
                    this.host.cells[nLocalSeat][j].lane = 0;
                    this.host.cells[nLocalSeat][j].state = 0;
                    if (!this.paused)
                    {
                        this.host.animateMove(old, to);
                    }
                    fromRect.x = old.x;
                    fromRect.y = old.y;
                    toRect.x = to.x;
                    toRect.y = to.y;
                    this.host.repaintRectFast(toRect);
                }
            }
        }
        // The turn and the next schedule are applied last, so the new timer starts after all the
        // moves above.
        this.turnSeat = this.seatIndexOf(nextSeatId);
        this.setSchedule(nextSchedule);
        return true;
    }

    // sends the partner's planes marked in the upper bits of the mask back home
    private final void applyFlags(final int playerId, final short moveFlags, final byte hitMask, final Step step, final int kind)
    {
        // The partner is seat id (playerId + 2) % 4, mapped to its index; for example, player 1's
        // partner is id 3. Bit 4 + i marks plane i, so a mask of 0x30 sends planes 0 and 1 home.
        if ((moveFlags & 0x10) != 0x0)
        {
            final int partner = this.seatIndexOf((playerId + 2) % 4);
            this.host.targetImage = this.host.pieceCellImages[this.seats[partner].seatId][1];
            for (int i = 0; i < this.seats[partner].planeCount; ++i)
            {
                if ((hitMask & (byte) (1 << i + 4)) != 0x0)
                {
                    final Rect old = this.host.cells[partner][i].sprite;
                    final Rect home = BoardLayout.planeRect(partner, i);
                    final Rect target = new Rect(0, 0);
                    target.x = home.x;
                    target.y = home.y;
                    --step.pieceCount;
                    this.host.cells[partner][i].order = 0;
                    this.host.cells[partner][i].mapIndex = -1;
                    this.host.cells[partner][i].frame = kind;
                    this.host.cells[partner][i].sprite = target;
                    this.host.cells[partner][i].lane = 0;
                    this.host.cells[partner][i].state = 0;
                    if (!this.paused)
                    {
                        this.host.animateMove(old, target);
                    }
                }
            }
        }
    }

    /**
     * Scans all sixteen plane cells for the highest order already on the same cell and returns one
     * more. An empty cell therefore gives 1.
     */
    private final int nextSequence(final int cell)
    {
        int highest = 0;
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                if (this.host.cells[i][j].mapIndex == cell && this.host.cells[i][j].order > highest)
                {
                    highest = this.host.cells[i][j].order;
                }
            }
        }
        return ++highest;
    }

    /**
     * Integer division truncates. For example, (10, 20) and (15, 5) give (12, 12).
     */
    private final Rect midpoint(final Rect point, final Rect point2)
    {
        final int x = (point.x + point2.x) / 2;
        final int y = (point.y + point2.y) / 2;
        return new Rect(x, y);
    }

    /**
     * Clears the host's pieceMoving flag before showing the alert, owned by the host.
     */
    public final void showMessage(final int nSplit, final String text)
    {
        this.host.pieceMoving = false;
        final Dialog dialog = new Dialog();
        dialog.showAlert("提示", text, this.host);
    }

    /**
     * Only spectators are told here that the game connection was lost.
     */
    public final void notifyDisconnect()
    {
        if (this.trueWatch)
        {
            this.showMessage(0, "与游戏服务器连接中断,游戏结束!");
        }
    }

    /**
     * A keep-alive is sent when more than 59000 ms have passed since lastTick and a connection
     * exists; the host's timer hook runs on every call.
     */
    public final void tick(final long now)
    {
        if (now - this.lastTick > 59000L)
        {
            if (this.host.app.connection != null)
            {
                this.host.app.connection.keepAlive();
            }
            this.lastTick = now;
        }
        this.host.onTimer(now);
    }

    public final void onTimer(final int id, final long time)
    {
    }

    /**
     * Slot 0 is disabled on any press, but the ready packet is sent only during phase 1.
     */
    public final void pressReady()
    {
        if (this.trueWatch)
        {
            return;
        }
        this.host.setSlot0Enabled(false);
        if (this.schedule == 1)
        {
            this.sendReady();
        }
    }

    /**
     * Stops the timer, then sends a 44-byte packet with the message type that onSeatReady handles
     * at 0, the fixed value 32 at 4 and the own seat at 12.
     */
    public final boolean sendReady()
    {
        this.setTimerMode(false, this.timeout);
        final Packet packet = new Packet(44);
        packet.writeInt(0, -2147483126);
        packet.writeInt(4, 32);
        packet.writeInt(12, this.mySeat);
        return this.host.app.connection.send(packet.data, 0, 44);
    }

    /**
     * Uses the message type that onDiceRolled handles, with the chosen value as a short at 16;
     * sendConfirm passes -1.
     */
    public final boolean sendChoice(final int nValue)
    {
        this.setTimerMode(false, this.timeout);
        final Packet packet = new Packet(28);
        packet.writeInt(0, -2147389438);
        packet.writeInt(4, 16);
        packet.writeInt(12, this.mySeat);
        packet.writeShort(16, (short) nValue);
        packet.writeShort(18, (short) 0);
        packet.writeByte(24, (byte) 0);
        return this.host.app.connection.send(packet.data, 0, 28);
    }

    /**
     * Allowed only in phase 4 when the turn is at index 3 and the player is not a spectator. When
     * the send succeeds, slots 1 and 2 are disabled and the board takes focus unless gameMode is
     * 2.
     */
    public final boolean sendConfirm()
    {
        if (this.schedule != 4 || this.turnSeat != 3 || this.trueWatch)
        {
            return false;
        }
        final boolean sent = this.sendChoice(-1);
        if (sent)
        {
            this.host.setSlot1Enabled(false);
            this.host.setSlot2Enabled(false);
            if (this.host.gameMode != 2)
            {
                this.host.focusBoard();
            }
        }
        return sent;
    }

    /**
     * Uses the message type that onPlaneMoved handles, with mySeat at 8 and the plane as a short
     * at 12 as in the incoming layout; the other fields are set to -1.
     */
    public final boolean sendSeatChoice(final int planeIdx)
    {
        this.setTimerMode(false, this.timeout);
        final Packet packet = new Packet(28);
        packet.writeInt(0, 94211);
        packet.writeInt(4, 20);
        packet.writeInt(8, this.mySeat);
        packet.writeShort(12, (short) planeIdx);
        packet.writeShort(16, (short) -1);
        packet.writeShort(18, (short) -1);
        packet.writeShort(22, (short) -1);
        return this.host.app.connection.send(packet.data, 0, 28);
    }

    /**
     * Acts only in phase 5 on the local player's own turn (index 3), when not a spectator and not
     * closing. A miss from planeAt (-1) is ignored, planes 0 to 3 are sent, and any other value is
     * logged.
     */
    public final void handleClick(final int x, final int y)
    {
        if (this.schedule != 5 || this.trueWatch || this.closing)
        {
            return;
        }
        if (this.turnSeat != 3)
        {
            return;
        }
        final int nPlaneIdx = this.host.planeAt(x, y);
        if (nPlaneIdx == -1)
        {
            return;
        }
        if (nPlaneIdx >= 0 && nPlaneIdx <= 3)
        {
            this.sendSeatChoice(nPlaneIdx);
            return;
        }
        System.out.println(new StringBuffer().append("!!! nPlaneIdx exception nPlaneIdx =").append(nPlaneIdx).toString());
    }

    // keys 1 to 4: the plane of that number, guarded like handleClick
    public final void selectPiece(final int planeIdx)
    {
        if (this.schedule != 5 || this.trueWatch || this.closing || this.turnSeat != 3)
        {
            return;
        }
        this.sendSeatChoice(planeIdx);
    }

    /**
     * Uses the same guards as handleClick, but takes the plane from host.findPieceUnderCursor
     * instead of a click position.
     */
    public final void handleClickAuto()
    {
        if (this.schedule != 5 || this.trueWatch || this.closing)
        {
            return;
        }
        if (this.turnSeat != 3)
        {
            return;
        }
        final int nPlaneIdx = this.host.findPieceUnderCursor();
        if (nPlaneIdx == -1)
        {
            return;
        }
        if (nPlaneIdx >= 0 && nPlaneIdx <= 3)
        {
            this.sendSeatChoice(nPlaneIdx);
            return;
        }
        System.out.println(new StringBuffer().append("!!! nPlaneIdx exception nPlaneIdx =").append(nPlaneIdx).toString());
    }

    /**
     * Entered only from setSchedule(8); it resets the table and reopens the ready phase.
     */
    private final void finishRound()
    {
        this.host.pieceMoving = false;
        this.resetAll(true);
        this.setSchedule(1);
    }

    /**
     * The local seat id becomes the one drawn at index 3. Each seat button gets diceImages chosen
     * by the parity of its imageIndex, so 5 picks diceImages[1]. Play then restarts from the ready
     * phase.
     */
    public final void resumeGame()
    {
        this.mySeat = this.seats[3].seatId;
        this.reset();
        this.host.pieceMoving = false;
        this.host.resetBoardState();
        this.host.diceVisible = false;
        for (int i = 0; i < 4; ++i)
        {
            this.host.seatButtons[i].setImage(this.host.diceImages[this.seats[i].imageIndex % 2]);
        }
        this.setSchedule(1);
    }

    /**
     * Codes 500 and 501 mark the room ready and leave it. Any other code shows the text at 20, of
     * the length at 16, to the addressed player, but only when that length fits in the packet.
     */
    private final void onServerNotice(final Packet packet)
    {
        final int playerId = packet.readInt(8);
        final int code = packet.readInt(12);
        final int textLen = packet.readInt(16);
        switch (code)
        {
            default:
            {
                if (playerId == this.mySeat && !this.trueWatch && textLen > 0 && textLen <= packet.data.length - 20)
                {
                    MessageBox.show("提示", packet.readString(20, textLen));
                    return;
                }
                return;
            }
            case 500:
            {
                this.ready = true;
                this.host.app.connection.leaveRoom();
                return;
            }
            case 501:
            {
                this.ready = true;
                this.host.app.connection.leaveRoom();
                return;
            }
        }
    }

    /**
     * Reads the round count at 8 and each seat's points at 12 plus seatId times 4 (seat id 2 reads
     * offset 20), then adds them to the running scores. The summary gives one line per seat index
     * with a fixed label, points and total.
     */
    private final void onGameOver(final Packet packet)
    {
        final int rounds = packet.readInt(8);
        final int[] array = new int[4];
        for (int i = 0; i < 4; ++i)
        {
            array[i] = packet.readInt(12 + this.seats[i].seatId * 4);
            this.seats[i].score += array[i];
        }
        String s = "";
        String sideLabel = null;
        int index = -1;
        for (int j = 0; j < 4; ++j)
        {
            switch (j)
            {
                case 0:
                {
                    index = 0;
                    sideLabel = "下家";
                    break;
                }
                case 1:
                {
                    index = 1;
                    sideLabel = "对家";
                    break;
                }
                case 2:
                {
                    index = 2;
                    sideLabel = "上家";
                    break;
                }
                case 3:
                {
                    index = 3;
                    sideLabel = "本家";
                    break;
                }
            }
            if (index == -1)
            {
                System.out.println("Error OnOver() nIndex=-1 !!!!");
                return;
            }
            final String points = Integer.toString(array[index]);
            final String total = Integer.toString(this.seats[index].score);
            s = new StringBuffer().append(s).append(sideLabel).append(this.seats[index].userName).append("\n得分:").append(points).append("  合计:").append(total).toString();
            s = new StringBuffer().append(s).append("\n").toString();
        }
        System.out.println(new StringBuffer().append("m_bInChat == ").append(this.host.chatOpen).toString());
        s = new StringBuffer().append(s).append(" ").toString();
        // The dialog is skipped while chat is open, but the text is still kept in scoreText for
        // showScoreDialog.
        if (!this.host.chatOpen)
        {
            final Dialog dialog = new Dialog();
            dialog.showNotice("游戏得分", s);
        }
        this.scoreText = s;
        this.round = rounds;
        // Schedule 8 runs finishRound, which resets the table and reopens the ready phase.
        this.setSchedule(8);
        System.gc();
    }

    /**
     * Reads the request id at 12, and a request id of 0 is ignored. When the packet names the own
     * seat with a positive agreement value, a reply is staged in pendingMessage and a confirm
     * dialog with code 1 is shown. An agreement value of 0 instead reports which player refused.
     */
    private final void onLeaveNotice(final Packet packet)
    {
        final int requestId = packet.readInt(12);
        if (requestId == 0)
        {
            return;
        }
        final int playerId = packet.readInt(8);
        final int agreed = packet.readInt(16);
        if (playerId == this.mySeat && agreed > 0)
        {
            (this.pendingMessage = new Packet(20)).writeInt(0, 529);
            this.pendingMessage.writeInt(4, 12);
            this.pendingMessage.writeInt(8, this.mySeat);
            this.pendingMessage.writeInt(12, requestId);
            this.pendingMessage.writeInt(16, 0);
            final Dialog dialog = new Dialog();
            dialog.showConfirm("确定退出游戏:", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？", this.host, 1);
        }
        else if (agreed == 0)
        {
            final int indexOf = this.seatIndexOf((short) playerId);
            final String userName = this.seats[indexOf].userName;
            final String s = new StringBuffer().append("[").append(userName).append("]").append("不同意!").toString();
            final Dialog dialog2 = new Dialog();
            dialog2.showNotice("确定退出游戏:", s);
        }
    }

    /**
     * Stages a reply that carries the request id at 12 and a default of 0 at 16, then shows a
     * confirm dialog with code 3; sendLeaveReply later writes the answer at 16 and sends it.
     */
    public final boolean onLeaveRequest(final Packet packet)
    {
        final int indexOf = this.seatIndexOf((short) packet.readInt(8));
        final int requestId = packet.readInt(12);
        (this.pendingMessage = new Packet(20)).writeInt(0, 527);
        this.pendingMessage.writeInt(4, 12);
        this.pendingMessage.writeInt(8, this.mySeat);
        this.pendingMessage.writeInt(12, requestId);
        this.pendingMessage.writeInt(16, 0);
        final String userName = this.seats[indexOf].userName;
        final String s = new StringBuffer().append("[").append(userName).append("]").append("请求退出游戏，您是否同意?").toString();
        final Dialog dialog = new Dialog();
        dialog.showConfirm("请求退出:", s, this.host, 3);
        return true;
    }

    /**
     * Does nothing when no reply is staged, and sends a staged reply only once.
     */
    public final void sendLeaveReply(final boolean agree)
    {
        if (this.pendingMessage != null)
        {
            this.pendingMessage.writeInt(16, agree ? 1 : 0);
            this.host.app.connection.send(this.pendingMessage.data, 0, 20);
            this.pendingMessage = null;
        }
    }

    /**
     * Sends a standalone message with request id 0 and value 1, without touching pendingMessage.
     */
    public final void sendLeaveAck()
    {
        final Packet packet = new Packet(20);
        packet.writeInt(0, 529);
        packet.writeInt(4, 12);
        packet.writeInt(8, this.mySeat);
        packet.writeInt(12, 0);
        packet.writeInt(16, 1);
        this.host.app.connection.send(packet.data, 0, 20);
    }

    /**
     * Sends the staged reply unchanged, so its value at 16 stays as staged (0).
     */
    public final void sendPendingMessage()
    {
        if (this.pendingMessage != null)
        {
            this.host.app.connection.send(this.pendingMessage.data, 0, 20);
            this.pendingMessage = null;
        }
    }

    private final void onReadyFlag(final Packet packet)
    {
        // Any non-zero int at 8 counts as ready.
        this.ready = (packet.readInt(8) != 0);
    }

    /**
     * Reads a 20-byte name at 8 and sets status bit 0x4 on every seat whose user name matches
     * exactly.
     */
    private final synchronized boolean onBreakRequest(final Packet packet)
    {
        final String strUserName = packet.readString(8, 20);
        if (strUserName == null)
        {
            System.out.println(" !!! ReqBreak strUserName == null...");
            return false;
        }
        for (int i = 0; i < 4; ++i)
        {
            if (strUserName.compareTo(this.seats[i].userName) == 0)
            {
                this.seats[i].status |= 0x4;
                this.host.repaintRegion(GameView.REGION_AVATAR_0 + i);
            }
        }
        return true;
    }

    /**
     * Reads a 20-byte name at 8, clears bit 0x4 and sets bit 0x20 on every matching seat.
     */
    private final synchronized boolean onReenter(final Packet packet)
    {
        final String strUserName = packet.readString(8, 20);
        if (strUserName == null)
        {
            System.out.println(" !!! ReqReEnter strUserName == null...");
            return false;
        }
        for (int i = 0; i < 4; ++i)
        {
            if (strUserName.compareTo(this.seats[i].userName) == 0)
            {
                this.seats[i].status &= ~0x4;
                this.seats[i].status |= 0x20;
                this.host.repaintRegion(GameView.REGION_AVATAR_0 + i);
            }
        }
        return true;
    }

    /**
     * Reads the record count at 16, then 24-byte records from 20: a 20-byte name followed by a
     * status int that replaces the matching seat's whole status. Records are read only while they
     * fit, so a 68-byte packet yields at most two, at 20 and 44.
     */
    public final synchronized void onSeatStatusList(final Packet packet)
    {
        final int count = packet.readInt(16);
        String userName = null;
        int offset = 20;
        byte[] array = new byte[20];
        for (int i = 0; i < count && offset <= packet.data.length - 24; ++i)
        {
            packet.readBytes(offset, array, 20);
            userName = MessageBox.toText(array, 0);
            for (int j = 0; j < 4; ++j)
            {
                if (userName.compareTo(this.seats[j].userName) == 0)
                {
                    this.seats[j].status = packet.readInt(offset + 20);
                    this.host.repaintRegion(GameView.REGION_AVATAR_0 + j);
                }
            }
            offset += 24;
        }
    }

    /**
     * paused is cleared first, so the setSchedule call below can restart the timer.
     */
    public final synchronized void onResumed(final Packet packet)
    {
        this.paused = false;
        // the turn the replay left gets the clock and buttons that were held while paused
        if (this.schedule == 4 || this.schedule == 5)
        {
            this.setSchedule(this.schedule);
        }
        this.host.repaintRegion(GameView.REGION_SCREEN);
    }

    /**
     * When no summary exists yet but the viewer is a spectator or paused and a round number came
     * from the extra block, a totals list with that round count is built. Otherwise the stored
     * scoreText is shown as it is.
     */
    public final void showScoreDialog()
    {
        if (this.scoreText.compareTo("") == 0 && (this.trueWatch || this.paused) && this.round != 0)
        {
            String s = "";
            String sideLabel = null;
            int index = -1;
            for (int i = 0; i < 4; ++i)
            {
                switch (i)
                {
                    case 0:
                    {
                        index = 0;
                        sideLabel = "下家 ";
                        break;
                    }
                    case 1:
                    {
                        index = 1;
                        sideLabel = "对家 ";
                        break;
                    }
                    case 2:
                    {
                        index = 2;
                        sideLabel = "上家 ";
                        break;
                    }
                    case 3:
                    {
                        index = 3;
                        sideLabel = "本家 ";
                        break;
                    }
                }
                if (index == -1)
                {
                    System.out.println("Error OnOver() nIndex=-1 !!!!");
                    return;
                }
                final String total = Integer.toString(this.seats[index].score);
                final String line = new StringBuffer().append(s).append(sideLabel).append(this.seats[index].userName).append("\n前 ").append(this.round).append(" 局  合计:").append(total).toString();
                s = new StringBuffer().append(line).append("\n").toString();
            }
            s = new StringBuffer().append(s).append(" ").toString();
            final Dialog dialog = new Dialog();
            dialog.showText("游戏得分", s);
        }
        else
        {
            final Dialog dialog2 = new Dialog();
            dialog2.showText("游戏得分", this.scoreText);
        }
    }

    /**
     * Asks for confirmation with code 6 on the host.
     */
    public final void showLeaveWarning()
    {
        MessageBox.ask("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？", this.host, 6);
    }

    /**
     * Sends the message type that other clients route to onLeaveRequest, carrying the own seat at
     * 8.
     */
    public final boolean sendLeaveRequest()
    {
        final Packet packet = new Packet(16);
        packet.writeInt(0, 526);
        packet.writeInt(4, 8);
        packet.writeInt(8, this.mySeat);
        return this.host.app.connection.send(packet.data, 0, 16);
    }

    /**
     * Asks with code 5, but only while retries is at most 3.
     */
    public final void showForceExitWarning()
    {
        if (this.retries <= 3)
        {
            MessageBox.ask("提示", "游戏正在进行中,您如果退出游戏,其他玩家将无法继续,您想请\n求其它玩家同意结束游戏吗？", this.host, 5);
        }
    }

    private final synchronized void onChatMessage(final Packet packet)
    {
        final int sender = packet.readInt(8);
        final int textLen = packet.readInt(32);
        String text;
        // Only messages whose sender is 0 are shown, with their length read at 32 and the text at
        // 36, and only when that length fits in the packet.
        if (sender == 0 && textLen > 0 && textLen <= packet.data.length - 36)
        {
            byte[] array = new byte[textLen];
            packet.readBytes(36, array, textLen);
            final String raw = MessageBox.toText(array, 0);
            final StringBuffer sb = new StringBuffer();
            int nEndLine = 0;
            int nStartLine = raw.indexOf('\n', 0);
            // joins the lines, dropping the character before each line break
            for (; nStartLine != -1; nEndLine = nStartLine + 1, nStartLine = raw.indexOf('\n', nEndLine))
            {
                sb.append(raw.substring(nEndLine, nStartLine - 1));
            }
            // The loop always ends with nStartLine at -1, so a newline and the text after the last
            // break are appended. For example, "ab\r\ncd" becomes "ab\ncd", and text with no break
            // becomes a newline followed by the whole text.
            if (nStartLine == -1)
            {
                sb.append("\n");
                sb.append(raw.substring(nEndLine));
            }
            if (sb.length() != 0)
            {
                text = sb.toString();
            }
            else
            {
                text = raw;
            }
            final Dialog dialog = new Dialog();
            dialog.showModalText("提示", text, this.host);
        }
    }

    /**
     * While paused nothing changes, not even the timer region. Otherwise the host's timer is
     * started or stopped, host.timerRunning is set to match, and the timer region is repainted.
     */
    public final void setTimerMode(final boolean bTime, final int seconds)
    {
        if (this.paused)
        {
            return;
        }
        if (bTime)
        {
            this.host.startTimer(seconds);
            this.host.timerRunning = true;
        }
        else
        {
            this.host.stopTimer(seconds);
            this.host.timerRunning = false;
        }
        this.host.repaintRegion(GameView.REGION_TIMER);
    }

    /**
     * When the timer runs out, the pending action is taken for the local player: ready in phase 1,
     * the confirm in phase 4 and a plane choice in phase 5. Spectators are left alone.
     */
    public final void onOvertime()
    {
        System.out.println(new StringBuffer().append("Enter OVERTIME..m_nSchedule ").append(this.schedule).append("m_bTrueWatch =").append(this.trueWatch).toString());
        if (this.trueWatch)
        {
            return;
        }
        if (this.schedule == 1)
        {
            this.pressReady();
            return;
        }
        if (this.schedule == 4)
        {
            this.sendConfirm();
            return;
        }
        if (this.schedule == 5)
        {
            // In phase 5 a forced plane from the upper nibble of flags wins (0x20 gives plane 1).
            // Next comes the randomly picked plane when its bit is set; otherwise the first
            // movable plane is chosen when alternate is true and the last when it is false. For
            // example, with flags 0x0A and an unset random pick, the choice is plane 1 and then
            // plane 3.
            final Random random = new Random();
            final int randomPlane = Math.abs(random.nextInt()) % this.seats[3].planeCount;
            int chosen = -1;
            for (int i = 0; i < this.seats[3].planeCount; ++i)
            {
                final int forced = this.flags >> 4;
                if (forced != 0)
                {
                    this.sendSeatChoice(forced - 1);
                    return;
                }
                if ((this.flags & (byte) (1 << randomPlane)) != 0x0)
                {
                    this.sendSeatChoice(randomPlane);
                    return;
                }
                if ((this.flags & (byte) (1 << i)) != 0x0)
                {
                    chosen = i;
                    if (this.alternate)
                    {
                        break;
                    }
                }
            }
            this.alternate = !this.alternate;
            if (chosen != -1)
            {
                this.sendSeatChoice(chosen);
            }
        }
        System.out.println("Exit overTime...");
    }

    /**
     * Clears the round with reset, zeroes every seat's status and asks the host to reset the turn
     * display.
     */
    public final void resetAll(final boolean full)
    {
        this.reset();
        for (int i = 0; i < this.seats.length; ++i)
        {
            this.seats[i].status = 0;
        }
        this.host.resetTurn();
        System.gc();
    }
}
