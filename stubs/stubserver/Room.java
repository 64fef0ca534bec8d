// A stand-in for the game's server, written for local play and tests; it is not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubserver.StandInServer.Client;

/** The one room: seats, board, rules. Every method runs under this object's lock. */
final class Room {
    // ---- Board numbering (the client's BoardLayout uses exactly this) ----
    // A plane's progress p: HANGAR (no cell), TAKEOFF (standard cell 76 + seat), 0..49 ring,
    // 50..55 home column, 55 = goal (arrived, never moves again).
    static final int HANGAR = -2, TAKEOFF = -1, LAST_RING = 49, GOAL = 55, CELLS = 80;

    /** Standard cell (0..79) of seat s's plane at progress p (not HANGAR). */
    static int cell(int s, int p) {
        if (p == TAKEOFF) return 76 + s;
        if (p <= LAST_RING) return (13 * s + p) % 52; // ring cell i has colour i % 4
        return 52 + 6 * s + (p - 50);
    }
    // ----

    static final int ROLL = 4, CHOOSE = 5;     // the client's schedules
    static final int[] PRICES = {10, 20, 40};  // control dice, 1st/2nd/3rd purchase in a round
    static final byte[] TURN_TIME = Packet.utf8("20 "); // the client reads up to the space

    static final class Seat {
        final int id;
        final int[] planes = new int[4];
        String name;
        Client human;      // null: played by the computer
        boolean dropped;   // a human's link closed during the game; the computer plays for it
        boolean ready;
        int money, level, wealth, wins, losses, total, bought;

        Seat(int id) { this.id = id; toComputer(); }

        void toComputer() { set("电脑" + (id + 1), null, 10); }

        void toHuman(Client c) { set(c.name, c, 12); }

        private void set(String n, Client c, int lvl) {
            name = n;
            human = c;
            dropped = false;
            ready = c == null; // computer players are ready at once
            money = 200; level = lvl; wealth = 500; wins = 0; losses = 0;
        }

        int arrived() {
            int n = 0;
            for (int p : planes) if (p == GOAL) n++;
            return n;
        }
    }

    private final long pause;
    private final Random rnd;
    private final ScheduledExecutorService timer;
    private final List<Client> clients = new ArrayList<>();
    private final Seat[] seats = new Seat[4];
    private ScheduledFuture<?> computerMove;
    private boolean stopped;

    private boolean running;          // a round is being played
    private int rounds, first, turn, phase, die, mask;
    private Packet lastDice;
    private int requestCounter, requestId, requester = -1;
    private final Set<Integer> pending = new HashSet<>();

    Room(long pause, Random rnd, ScheduledExecutorService timer) {
        this.pause = pause;
        this.rnd = rnd;
        this.timer = timer;
        for (int i = 0; i < 4; i++) seats[i] = new Seat(i);
        resetRoom();
    }

    synchronized boolean add(Client c) {
        if (stopped) return false;
        clients.add(c);
        return true;
    }

    synchronized void stop() {
        stopped = true;
        if (computerMove != null) computerMove.cancel(false);
        for (Client c : clients) {
            c.send(notice(0, 500, ""));
            c.close();
        }
        clients.clear();
    }

    // ---------------------------------------------------------------- messages in

    synchronized void onPacket(Client c, Packet p) {
        if (stopped) return;
        int type = p.type();
        if (type == Packet.JOIN) {
            if (!c.joined) join(c, p.getName(8));
            return;
        }
        if (!c.joined) return;
        int seat = c.seat; // the server's own idea of the sender's seat
        switch (type) {
            case Packet.LEAVE_ROOM: leaveRoom(c); break;
            case Packet.CHAT_JOIN:
                c.inChat = p.getInt(8) == 1;
                c.send(new Packet(Packet.CHAT_JOINED, 12).putInt(8, c.inChat ? 1 : 0));
                break;
            case Packet.CHAT: chat(c, p.getBytes(36, p.getInt(32))); break;
            default: break; // keep-alive and anything else: logged only
        }
        if (seat < 0) return; // from here on only a seated human's messages count
        switch (type) {
            case Packet.SEAT_READY: ready(seat); break;
            case Packet.DICE: roll(seat, p.getShort(16)); break;
            case Packet.PLANE_MOVED: choose(c, seat, p.getShort(12)); break;
            case Packet.LEAVE_REQUEST: leaveRequest(seat); break;
            case Packet.LEAVE_ANSWER: leaveAnswer(seat, p.getInt(12), p.getInt(16)); break;
            case Packet.LEAVE_ACK: // the seat goes to the computer; the link stays open
                c.seat = -1;
                freeSeat(seat, c.name);
                break;
            default: break;
        }
    }

    synchronized void onClose(Client c) {
        if (clients.remove(c) && !stopped) leave(c, true);
    }

    private void leaveRoom(Client c) {
        clients.remove(c);
        leave(c, false);
        c.close();
    }

    /** 605, or the link closed (dropped): during a game a dropped human's seat waits for it to come back. */
    private void leave(Client c, boolean dropped) {
        int seat = c.seat;
        c.seat = -1;
        if (seat >= 0 && dropped && running) { // the computer plays on under the same name
            Seat s = seats[seat];
            s.human = null;
            s.dropped = true;
            broadcast(new Packet(Packet.DROPPED, 28).putName(8, s.name));
            forgetLeaveVote(seat);
            kick();
        } else if (seat >= 0) {
            freeSeat(seat, c.name);
        } else if (c.spectator) {
            c.spectator = false;
            systemLine("[" + c.name + "] 离开房间");
        }
    }

    // ---------------------------------------------------------------- joining and leaving

    private void join(Client c, String name) {
        c.joined = true;
        c.name = name;
        if (running) {
            for (Seat s : seats) {
                if (s.dropped && s.name.equals(name)) {
                    comeBack(c, s);
                    return;
                }
            }
        } else {
            for (Seat s : seats) {
                if (s.human == null) {
                    takeSeat(c, s);
                    return;
                }
            }
        }
        // a spectator: watches seat 0
        systemLine("[" + name + "] 进入房间");
        c.spectator = true;
        c.send(roomData(4));
        c.send(playerList());
        if (running) replay(c);
        c.send(new Packet(Packet.RESUMED, 8));
    }

    private void takeSeat(Client c, Seat s) {
        systemLine("[" + c.name + "] 进入房间");
        s.toHuman(c);
        c.seat = s.id;
        c.send(roomData(s.id));
        broadcast(playerList()); // the others' boards take the newcomer's name
        c.send(statusList()); // the prices and the seats' money come with each game start
        c.send(freeToLeave(1));
    }

    private void comeBack(Client c, Seat s) {
        broadcast(new Packet(Packet.CAME_BACK, 28).putName(8, s.name));
        s.human = c;
        s.dropped = false;
        c.seat = s.id;
        c.send(roomData(s.id));
        c.send(playerList());
        c.send(prices());
        for (Seat t : seats) c.send(seatMoney(t));
        replay(c);
        c.send(new Packet(Packet.RESUMED, 8));
    }

    /** A human leaves its seat (605, 529, or its link closes between rounds): a computer takes it. */
    private void freeSeat(int seat, String name) {
        seats[seat].toComputer();
        systemLine("[" + name + "] 离开房间");
        broadcast(playerList());
        forgetLeaveVote(seat);
        boolean humans = false;
        for (Seat s : seats) humans |= s.human != null || s.dropped;
        if (!humans) resetRoom(); // (also stops a game nobody plays in any more)
        else {
            maybeStart();
            kick();
        }
    }

    /** No humans left: scores, rounds and board back to the start. */
    private void resetRoom() {
        running = false;
        rounds = 0;
        first = 0;
        requester = -1;
        pending.clear();
        for (Seat s : seats) {
            s.toComputer();
            s.total = 0;
            Arrays.fill(s.planes, HANGAR);
        }
        if (computerMove != null) computerMove.cancel(false);
    }

    // ---------------------------------------------------------------- a round

    private void ready(int seat) {
        if (running) return;
        seats[seat].ready = true;
        broadcast(statusList());
        maybeStart();
    }

    private void maybeStart() {
        if (running) return;
        boolean anyHuman = false;
        for (Seat s : seats) {
            if (s.human == null) continue;
            anyHuman = true;
            if (!s.ready) return;
        }
        if (!anyHuman) return;
        running = true;
        for (Seat s : seats) {
            Arrays.fill(s.planes, HANGAR);
            s.bought = 0;
        }
        turn = first;
        phase = ROLL;
        lastDice = null;
        for (Seat s : seats) broadcast(seatReady(s.id));
        // the client forgets the prices between rounds, and counts the bought dice again from 0
        broadcast(prices());
        for (Seat s : seats) broadcast(seatMoney(s));
        broadcast(freeToLeave(0));
        broadcast(gameStart());
        kick();
    }

    private static boolean movable(int p, int d) {
        if (p == HANGAR) return d == 6;
        return p == TAKEOFF || p + d <= GOAL;
    }

    /** Progress values the plane passes, in order; the last is where it ends (after a jump). */
    private static List<Integer> path(int p, int d) {
        if (p == HANGAR) return Collections.singletonList(TAKEOFF);
        List<Integer> steps = new ArrayList<>();
        int start = p == TAKEOFF ? -1 : p; // from the take-off spot the first step is p = 0
        for (int q = start + 1; q <= start + d; q++) steps.add(q);
        int end = start + d;
        if (end > 0 && end % 4 == 0 && end + 4 <= LAST_RING) steps.add(end + 4); // own colour: jump
        return steps;
    }

    /** Other seats' planes on the ring cell where seat's plane ends at progress to: {seat, plane}. */
    private List<int[]> hits(int seat, int to) {
        List<int[]> hits = new ArrayList<>();
        if (to < 0 || to > LAST_RING) return hits;
        int c = cell(seat, to);
        for (Seat o : seats) {
            if (o.id == seat) continue;
            for (int j = 0; j < 4; j++) {
                int p = o.planes[j];
                if (p >= 0 && p <= LAST_RING && cell(o.id, p) == c) hits.add(new int[] {o.id, j});
            }
        }
        return hits;
    }

    private void roll(int seat, int v) {
        if (!running || phase != ROLL || seat != turn) return;
        Seat s = seats[seat];
        int d;
        if (v >= 1 && v <= 6) { // a bought control die
            int k = s.bought;
            if (k >= 3 || s.money < PRICES[k]) {
                broadcast(controlUsed(seat, 1));
                return;
            }
            s.money -= PRICES[k];
            s.wealth -= PRICES[k];
            s.bought++;
            broadcast(controlUsed(seat, 0));
            d = v;
        } else d = 1 + rnd.nextInt(6);
        die = d;
        mask = 0;
        for (int i = 0; i < 4; i++) if (movable(s.planes[i], d)) mask |= 1 << i;
        if (mask != 0) {
            phase = CHOOSE;
            lastDice = dice(seat, d, CHOOSE, seat, mask);
        } else {
            turn = d == 6 ? seat : (seat + 1) % 4;
            lastDice = dice(seat, d, ROLL, turn, 0);
        }
        broadcast(lastDice);
        kick();
    }

    private void choose(Client c, int seat, int plane) {
        if (!running || phase != CHOOSE || seat != turn || plane < 0 || plane > 3 || (mask & 1 << plane) == 0) {
            c.send(notice(seat, 1, "这架飞机不能走"));
            return;
        }
        move(seat, plane);
    }

    private void move(int seat, int plane) {
        Seat s = seats[seat];
        int from = s.planes[plane];
        List<Integer> steps = path(from, die);
        int to = steps.get(steps.size() - 1);
        int flags = 0x1;
        if (from != HANGAR && steps.size() > die) flags |= 0x2;
        int state = to == TAKEOFF ? 1 : 2;
        if (to == GOAL) { flags |= 0x8; state = 0; } // arrived: drawn back in its hangar place
        s.planes[plane] = to;

        List<int[]> hits = hits(seat, to);
        int target = -1, hitMask = 0;
        for (int[] h : hits) {
            seats[h[0]].planes[h[1]] = HANGAR;
            if (target == -1 || target == h[0]) {
                target = h[0];
                hitMask |= 1 << h[1];
            } else {
                target = 5;
            }
        }
        if (target == 5) hitMask = 0;

        boolean over = s.arrived() == 4;
        int next = die == 6 ? seat : (seat + 1) % 4;
        Packet p = new Packet(Packet.PLANE_MOVED, 52 + 4 * steps.size())
                .putInt(8, seat).putShort(12, plane).putShort(14, steps.size()).putShort(16, state)
                .putShort(18, over ? 0 : ROLL).putShort(20, flags).putShort(22, target)
                .putByte(24, hitMask).putShort(26, next);
        for (int i = 0; i < steps.size(); i++) p.putInt(28 + 4 * i, cell(seat, steps.get(i)));
        int off = 28 + 4 * steps.size();
        for (int k = 0; k < 3; k++) { // the three hit slots, used with target 5
            boolean used = target == 5 && k < hits.size();
            p.putInt(off + 4 * k, used ? hits.get(k)[0] : 0);
            p.putInt(off + 12 + 4 * k, used ? hits.get(k)[1] : -1);
        }
        broadcast(p);
        if (over) roundOver(seat);
        else {
            turn = next;
            phase = ROLL;
            kick();
        }
    }

    private void roundOver(int winner) {
        rounds++;
        Packet p = new Packet(Packet.ROUND_OVER, 28).putInt(8, rounds);
        for (Seat s : seats) {
            int points = s.id == winner ? 3 : s.arrived();
            p.putInt(12 + 4 * s.id, points);
            s.total += points;
            if (s.id == winner) s.wins++;
            else s.losses++;
        }
        broadcast(p);
        broadcast(freeToLeave(1));
        running = false;
        first = winner;
        boolean humans = false, changed = false;
        for (Seat s : seats) {
            Arrays.fill(s.planes, HANGAR);
            changed |= s.dropped;
            if (s.dropped) s.toComputer(); // gone for good: a plain computer seat from now on
            s.ready = s.human == null;
            humans |= s.human != null;
        }
        if (changed) broadcast(playerList());
        if (!humans) resetRoom();
    }

    // ---------------------------------------------------------------- computer players

    /** Schedules the computer's next action when the seat to act has no human. */
    private void kick() {
        if (stopped || !running || seats[turn].human != null) return;
        if (computerMove != null && !computerMove.isDone()) return;
        computerMove = timer.schedule(this::computerTurn, pause, TimeUnit.MILLISECONDS);
    }

    private synchronized void computerTurn() {
        computerMove = null;
        if (stopped || !running || seats[turn].human != null) return;
        if (phase == ROLL) roll(turn, -1);
        else move(turn, pick(turn));
    }

    /** First movable plane that captures, else the one furthest along, else one taking off. */
    private int pick(int seat) {
        int[] planes = seats[seat].planes;
        for (int i = 0; i < 4; i++) {
            if ((mask & 1 << i) == 0) continue;
            List<Integer> steps = path(planes[i], die);
            if (!hits(seat, steps.get(steps.size() - 1)).isEmpty()) return i;
        }
        int best = -1;
        for (int i = 0; i < 4; i++)
            if ((mask & 1 << i) != 0 && planes[i] != HANGAR && (best < 0 || planes[i] > planes[best])) best = i;
        return best >= 0 ? best : Integer.numberOfTrailingZeros(mask); // else take off
    }

    // ---------------------------------------------------------------- leaving during a game

    private void leaveRequest(int seat) {
        requestId = ++requestCounter;
        requester = seat;
        pending.clear();
        for (Seat o : seats) {
            if (o.id == seat || o.human == null) continue; // computer players agree at once
            pending.add(o.id);
            o.human.send(new Packet(Packet.LEAVE_REQUEST, 16).putInt(8, seat).putInt(12, requestId));
        }
        finishLeaveVote();
    }

    private void leaveAnswer(int seat, int id, int agree) {
        if (requester < 0 || id != requestId || !pending.contains(seat)) return;
        if (agree == 0) answerRequester(seat, 0);
        else {
            pending.remove(seat);
            finishLeaveVote();
        }
    }

    private void forgetLeaveVote(int seat) {
        if (requester == seat) requester = -1;
        pending.remove(seat);
        finishLeaveVote();
    }

    private void finishLeaveVote() {
        if (requester >= 0 && pending.isEmpty()) answerRequester(requester, 1);
    }

    private void answerRequester(int from, int agreed) {
        Client r = seats[requester].human;
        if (r != null) r.send(new Packet(Packet.LEAVE_ANSWER, 20).putInt(8, from).putInt(12, requestId).putInt(16, agreed));
        requester = -1;
        pending.clear();
    }

    // ---------------------------------------------------------------- chat

    private void chat(Client from, byte[] text) {
        Packet p = new Packet(Packet.CHAT, 36 + text.length).putInt(8, from.id).putName(12, from.name)
                .putInt(32, text.length).putBytes(36, text);
        for (Client c : clients) if (c.inRoom() && c.inChat) c.send(p);
    }

    /** A system line (549 with sender 0) to everyone in the room. */
    private void systemLine(String text) {
        byte[] t = Packet.utf8(text);
        broadcast(new Packet(Packet.CHAT, 36 + t.length).putInt(8, 0).putInt(32, t.length).putBytes(36, t));
    }

    // ---------------------------------------------------------------- messages out

    private void broadcast(Packet p) {
        for (Client c : clients) if (c.inRoom()) c.send(p);
    }

    /** Seat-ready for each seat, game start, every plane out of its hangar, the pending dice. */
    private void replay(Client c) {
        for (Seat s : seats) c.send(seatReady(s.id));
        c.send(gameStart());
        for (Seat s : seats) {
            for (int j = 0; j < 4; j++) {
                int p = s.planes[j];
                if (p == HANGAR) continue;
                // an arrived plane is shown as the client saw it arrive: state 0, flag 0x8
                c.send(new Packet(Packet.PLANE_MOVED, 56).putInt(8, s.id).putShort(12, j).putShort(14, 1)
                        .putShort(16, p == TAKEOFF ? 1 : p == GOAL ? 0 : 2).putShort(18, ROLL)
                        .putShort(20, p == GOAL ? 0x8 : 0).putShort(22, -1).putByte(24, 0).putShort(26, turn)
                        .putInt(28, cell(s.id, p)).putInt(44, -1).putInt(48, -1).putInt(52, -1));
            }
        }
        if (phase == CHOOSE && lastDice != null) c.send(lastDice);
    }

    /** 602: seat number, game state, turn time, and when a game runs the rounds and total scores. */
    private Packet roomData(int seatNumber) {
        int n = TURN_TIME.length, m = running ? 24 : 0, size = 28 + n + m;
        Packet p = new Packet(Packet.ROOM_DATA, size).putInt(4, size).putInt(8, seatNumber)
                .putInt(12, running ? 1 : 0).putInt(20, n).putBytes(24, TURN_TIME).putInt(24 + n, m);
        if (running) {
            p.putInt(28 + n, rounds);
            for (Seat s : seats) p.putInt(28 + n + 8 + 4 * s.id, s.total);
        }
        return p;
    }

    private Packet playerList() {
        Packet p = new Packet(Packet.PLAYER_LIST, 12 + 48 * 4).putInt(8, 4);
        for (Seat s : seats) {
            int o = 12 + 48 * s.id;
            p.putInt(o, s.id).putName(o + 4, s.name).putInt(o + 24, s.id).putInt(o + 28, s.money)
                    .putInt(o + 32, s.level).putInt(o + 36, s.wealth).putInt(o + 40, s.wins).putInt(o + 44, s.losses);
        }
        return p;
    }

    private Packet statusList() {
        Packet p = new Packet(Packet.STATUS_LIST, 20 + 24 * 4).putInt(16, 4);
        for (Seat s : seats) {
            int status = s.dropped ? 4 : s.human != null && s.ready ? 2 : 0;
            p.putName(20 + 24 * s.id, s.name).putInt(40 + 24 * s.id, status);
        }
        return p;
    }

    private static Packet prices() {
        return new Packet(Packet.PRICES, 28).putInt(12, 1).putInt(16, PRICES[0]).putInt(20, PRICES[1])
                .putInt(24, PRICES[2]);
    }

    private static Packet seatMoney(Seat s) {
        return new Packet(Packet.SEAT_MONEY, 24).putInt(12, s.id).putInt(16, s.money).putByte(20, s.level);
    }

    private static Packet seatReady(int seat) {
        return new Packet(Packet.SEAT_READY, 44).putInt(12, seat).putInt(40, 4);
    }

    private static Packet freeToLeave(int flag) {
        return new Packet(Packet.FREE_TO_LEAVE, 12).putInt(8, flag);
    }

    private Packet gameStart() {
        Packet p = new Packet(Packet.GAME_START, 40 + 4 * CELLS).putInt(12, first).putInt(20, CELLS);
        for (Seat s : seats) p.putInt(24 + 4 * s.id, s.total);
        for (int k = 0; k < CELLS; k++) p.putShort(40 + 4 * k, k);
        return p;
    }

    private static Packet dice(int seat, int d, int nextSchedule, int nextSeat, int mask) {
        return new Packet(Packet.DICE, 28).putInt(12, seat).putShort(16, d).putShort(20, nextSchedule)
                .putShort(22, nextSeat).putByte(24, mask);
    }

    private static Packet controlUsed(int seat, int result) {
        return new Packet(Packet.CONTROL_USED, 20).putInt(12, seat).putInt(16, result);
    }

    private static Packet notice(int player, int code, String text) {
        byte[] t = Packet.utf8(text);
        return new Packet(Packet.NOTICE, 20 + t.length).putInt(8, player).putInt(12, code).putInt(16, t.length)
                .putBytes(20, t);
    }
}
