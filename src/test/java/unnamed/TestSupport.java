/*
 * Launches one MainMidlet for all tests in a headless MicroEmulator, pointed by a temporary JAD at
 * a StandInServer whose output collects in serverLog. start is synchronized and hands back the
 * same MIDlet on every later call. The screen, showing and waitFor helpers poll the display of
 * GameUtils.context every 20 ms for up to 20 s, and on timeout they report what was showing and
 * the tail of the server log. Peer is a one-client server on its own loopback port that reads
 * framed packets into a queue on a background thread, so a test can connect a client to it and act
 * as the game server. join and send use the same framing against the shared server.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import stubserver.StandInServer;

/**
 * Starts the stand-in server and the MIDlet headless once for all tests, and helps them wait,
 * press commands and talk to a client as a server would.
 */
final class TestSupport {
    static StandInServer server;
    /**
     * The server's autoflushed PrintStream fills this one char per byte. StringBuffer's methods
     * are synchronized, so an append and a read never interleave.
     */
    static final StringBuffer serverLog = new StringBuffer();
    static MainMidlet app;

    static synchronized MainMidlet start() throws Exception {
        // Later calls, from any test class, return the MIDlet already running, so the server and
        // the emulator start only once per JVM.
        if (app != null) {
            return app;
        }
        server = new StandInServer(0, 20, 7, new PrintStream(new OutputStream() {
            public void write(int b) {
                serverLog.append((char) b);
            }
        }, true));
        server.start();
        // The JAD names the MIDlet class and passes the server's address (from getPort) and the
        // player name as properties. The file is deleted when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        PrintWriter w = new PrintWriter(jad, "UTF-8");
        w.println("MIDlet-1: Game, , unnamed.MainMidlet");
        w.println("MIDlet-Name: Game");
        w.println("MIDlet-Vendor: unnamed");
        w.println("MIDlet-Version: 1.0");
        w.println("Game-Server: 127.0.0.1:" + server.getPort());
        w.println("Player-Name: tester");
        w.close();
        // The system class loader runs the MIDlet in the test's own class space, so statics such
        // as GameUtils.context read here are the MIDlet's. The memory RMS keeps nothing between
        // runs.
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(),
                "unnamed.MainMidlet"});
        // The MIDlet counts as started once GameUtils.context and its view are set; only then is
        // it kept in app.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameUtils.context != null && GameUtils.context.view != null;
            }
        });
        app = GameUtils.context;
        return app;
    }

    /**
     * A condition that already holds returns at once without sleeping; otherwise the loop sleeps
     * 20 ms between checks until 20 s have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // what was up, and the server's last lines, tell why
                Displayable up = app == null ? null : current();
                String log = serverLog.toString();
                throw new AssertionError("timed out on " + (up instanceof Alert ? ((Alert) up).getString() : up)
                        + "; server log:\n" + log.substring(Math.max(0, log.length() - 3000)));
            }
            Thread.sleep(20);
        }
    }

    /**
     * Each search resumes one character after the last match, so matches may overlap: "aa" is
     * counted twice in "aaa".
     */
    static int logCount(String fragment) {
        String log = serverLog.toString();
        int n = 0;
        for (int i = log.indexOf(fragment); i >= 0; i = log.indexOf(fragment, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * This is the display of whatever MIDlet GameUtils.context holds at the moment, which the
     * screen and showing helpers watch.
     */
    static Displayable current() {
        return GameUtils.context.display.getCurrent();
    }

    /**
     * Waits until the display shows a screen of that type and title, and gives it.
     */
    static <T extends Displayable> T screen(final Class<T> type, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = current();
                // A null title accepts any title.
                return type.isInstance(d) && (title == null || title.equals(d.getTitle()));
            }
        });
        return type.cast(current());
    }

    /**
     * Waits until an alert or a form of that type saying that text is up, and gives it.
     */
    static <T extends Displayable> T showing(final Class<T> type, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = current();
                // The text compared is an Alert's string, or a Form's first item when that item is
                // a StringItem, else "". A Form whose first item is not a StringItem therefore
                // matches only an empty text.
                String said = d instanceof Alert ? ((Alert) d).getString()
                        : d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem
                        ? ((StringItem) ((Form) d).get(0)).getText() : "";
                return type.isInstance(d) && said.contains(text);
            }
        });
        return type.cast(current());
    }

    /**
     * Presses the command of that label on a screen, as the player would.
     */
    static void press(Displayable screen, String label) throws Exception {
        // The commands and the listener are reached with getDeclaredMethod and setAccessible on
        // Displayable. The first command with that label gets commandAction on the calling thread,
        // and no match throws AssertionError.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(screen);
        for (int i = 0; i < list.size(); i++) {
            Command command = (Command) list.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * One client seen from the server's side: the packets it sent, and a way to send it some.
     */
    static final class Peer {
        final ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
        /**
         * Both are set on the reader thread after accept, so send works only once the client has
         * connected.
         */
        Socket socket;
        DataOutputStream out;

        Peer() throws IOException {
            new Thread() {
                public void run() {
                    try {
                        socket = listener.accept();
                        out = new DataOutputStream(socket.getOutputStream());
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        while (true) {
                            // Each frame is a 4-byte length followed by that many bytes, which
                            // become the Packet's data. Any IOException, including end of stream
                            // when either side closes, ends the loop.
                            Packet p = new Packet(in.readInt());
                            in.readFully(p.data);
                            received.add(p);
                        }
                    } catch (IOException e) {
                        // the link ended
                    }
                }
            }.start();
        }

        String address() {
            return "127.0.0.1:" + listener.getLocalPort();
        }

        /**
         * The next packet the client sent of this type, skipping others.
         */
        Packet next(int type) throws InterruptedException {
            while (true) {
                // Each wait lasts up to 10 s for the next packet of any type. Packets of other
                // types are taken off the queue and dropped, so a later next call cannot see them.
                Packet p = received.poll(10, TimeUnit.SECONDS);
                if (p == null) {
                    throw new AssertionError("nothing of type " + type);
                }
                if (p.readInt(0) == type) {
                    return p;
                }
            }
        }

        void send(Packet p) throws IOException {
            out.writeInt(p.data.length);
            out.write(p.data);
            out.flush();
        }

        void close() throws IOException {
            // Closing the listener also ends a reader thread still waiting in accept.
            listener.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Another player's link to the stand-in, as a bare socket that has asked to join.
     */
    static Socket join(String name) throws IOException {
        // Sends only the join, a 28-byte packet with a 20-byte name at 8; nothing is read back
        // here.
        Socket s = new Socket("127.0.0.1", server.getPort());
        Packet join = packet(GameConnection.JOIN, 28);
        join.writeString(8, name, 20);
        send(s, join);
        return s;
    }

    static void send(Socket s, Packet... packets) throws IOException {
        // Every packet is framed as its length and then its bytes, with one flush after the last.
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        for (Packet p : packets) {
            out.writeInt(p.data.length);
            out.write(p.data);
        }
        out.flush();
    }

    static Packet packet(int type, int size) {
        Packet p = new Packet(size);
        p.writeInt(0, type);
        // The length field holds size − 8: packet(type, 28) writes 20 at offset 4.
        p.writeInt(4, size - 8);
        return p;
    }
}
