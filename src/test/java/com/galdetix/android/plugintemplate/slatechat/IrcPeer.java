package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second IRC client in #ops on the local ngircd, for the tests. */
class IrcPeer implements AutoCloseable {
    final String nick;
    private final Socket socket;
    private final PrintWriter out;
    /**
     * Filled only by the reader thread and drained by await and quietAbout; unbounded.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    IrcPeer(String nick) throws IOException {
        this.nick = nick;
        socket = new Socket("127.0.0.1", 6667);
        out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Reading runs on its own thread, so PINGs are answered while a test blocks elsewhere.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // "PING :x" becomes "PONG :x" by swapping the first four characters; the PING
                    // line is still queued.
                    if (line.startsWith("PING")) send("PONG" + line.substring(4));
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader blocked on the socket cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        send("NICK " + nick);
        send("USER " + nick + " 0 * :peer");
        send("JOIN #ops");
        // 366 is the IRC numeric that ends the names reply after a JOIN, so on return the peer is
        // in #ops.
        await(" 366 ");
    }

    void send(String line) {
        // IRC lines end in CRLF; print plus an explicit flush is used because autoflush only acts
        // on println.
        out.print(line + "\r\n");
        out.flush();
    }

    void say(String text) {
        send("PRIVMSG #ops :" + text);
    }

    /** The next line that holds part, within 10 s. */
    String await(String part) {
        try {
            // Non-matching lines are discarded, and the 10 s wait restarts with every line
            // received.
            for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(part)) return line;
            }
        } catch (InterruptedException ignored) {
        }
        // Reached after a 10 s gap or an interrupt; fail throws AssertionError, so the null return
        // is never reached.
        fail(nick + " saw no line with " + part);
        return null;
    }

    /** True when no line holding part arrives within the given milliseconds. */
    boolean quietAbout(String part, long millis) throws InterruptedException {
        // Example: 500 ms sets a deadline 500 000 000 ns ahead; each poll waits only for the time
        // left, never less than zero.
        long end = System.nanoTime() + millis * 1_000_000;
        for (String line; (line = lines.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
            // Lines taken before a match are dropped from the queue.
            if (line.contains(part)) return false;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // Sends QUIT first so the server sees a normal leave before the socket closes.
        send("QUIT");
        socket.close();
    }
}
