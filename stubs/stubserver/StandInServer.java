// A stand-in for the game's server, written for local play and tests; it is not the real server.
package stubserver;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A one-room game server for local play and tests: up to four humans, computer players in the
 * empty seats. Binds 127.0.0.1 only. Logs one line per message sent or received and one per
 * connect or disconnect.
 */
public final class StandInServer {
    private static final int MAX_FRAME = 65536;

    private final int port;
    private final PrintStream log;
    private final ScheduledExecutorService timer;
    private final Room room;
    private volatile ServerSocket server;
    private volatile Thread acceptThread;
    private volatile boolean stopped;
    private int nextConnection = 1; // only the accept thread uses it

    /**
     * @param port        0 = a free port
     * @param pauseMillis the computer players' thinking pause
     * @param seed        seed for the dice
     * @param log         where the log lines go
     */
    public StandInServer(int port, long pauseMillis, long seed, PrintStream log) {
        this.port = port;
        this.log = log;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in computer players");
            t.setDaemon(true);
            return t;
        });
        this.room = new Room(pauseMillis, new Random(seed), timer);
    }

    /** Binds 127.0.0.1, accepts in a background thread and returns at once. */
    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + getPort());
        acceptThread = new Thread(this::acceptLoop, "stand-in accept");
        acceptThread.start();
    }

    public int getPort() {
        ServerSocket s = server;
        return s == null ? port : s.getLocalPort();
    }

    /** Sends notice 500 to each client and closes everything. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        room.stop();
        timer.shutdownNow();
        ServerSocket s = server;
        if (s != null) closeQuietly(s);
        // the port is only shut once an accept under way has returned
        Thread t = acceptThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    /** Args: [port (default 7000)] [pauseMillis (default 800)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 800;
        StandInServer s = new StandInServer(port, pause, System.currentTimeMillis(), System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        s.start();
    }

    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) { // closing anyway
        }
    }

    void log(String line) {
        log.println(line);
        log.flush();
    }

    private void acceptLoop() {
        while (!stopped) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (!stopped) log("accept failed: " + e);
                return;
            }
            Client c;
            try {
                c = new Client(this, socket, nextConnection++);
            } catch (IOException e) {
                closeQuietly(socket);
                continue;
            }
            log("connect conn " + c.id + " from " + socket.getRemoteSocketAddress());
            if (!room.add(c)) {
                c.close();
                continue;
            }
            Thread t = new Thread(c::readLoop, "stand-in conn " + c.id);
            t.setDaemon(true);
            t.start();
        }
    }

    /** One client link: a reader thread, and sends synchronized per client. */
    static final class Client {
        final int id; // connection number, 1, 2, 3...; never 0
        private final StandInServer server;
        private final Socket socket;
        private final DataOutputStream out;
        private boolean closed;
        // Room state of this link; changed under the room's lock.
        volatile int seat = -1;          // 0-3 while it holds a seat
        volatile boolean spectator;      // watches seat 0
        boolean joined, inChat;
        String name = "";

        Client(StandInServer server, Socket socket, int id) throws IOException {
            this.server = server;
            this.socket = socket;
            this.id = id;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        boolean inRoom() {
            return seat >= 0 || spectator;
        }

        /** Seat number as the log shows it: 0-3, 4 for a spectator (watching seat 0), - otherwise. */
        String label() {
            int s = seat;
            return s >= 0 ? String.valueOf(s) : spectator ? "4" : "-";
        }

        synchronized void send(Packet p) {
            if (closed) return;
            int type = p.type();
            server.log("send seat " + label() + " type " + type + " (" + Packet.name(type) + ") len " + p.b.length);
            try {
                out.writeInt(p.b.length);
                out.write(p.b);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void close() {
            closed = true;
            closeQuietly(socket);
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int n = in.readInt();
                    if (n < 8 || n > MAX_FRAME) throw new IOException("bad frame length " + n);
                    byte[] bytes = new byte[n];
                    in.readFully(bytes);
                    Packet p = new Packet(bytes);
                    int type = p.type();
                    server.log("recv seat " + label() + " type " + type + " (" + Packet.name(type) + ") len " + n);
                    server.room.onPacket(this, p);
                }
            } catch (IOException e) {
                // link closed
            } finally {
                String was = label();
                close();
                server.room.onClose(this);
                server.log("disconnect conn " + id + " seat " + was);
            }
        }
    }
}
