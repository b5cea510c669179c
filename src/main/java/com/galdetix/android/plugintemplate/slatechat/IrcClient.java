/*
 * Runs an IRC client over plain TCP or TLS and keeps each server's certificate pinned on first use
 * in SharedPreferences. connect() queues connectLoop on a single executor thread, which opens the
 * socket, sends PASS/NICK/USER and passes every received line to handleLine. handleLine answers
 * PING, joins the channel after 001, keeps the nick roster current and forwards PRIVMSG to the
 * IrcListener. Other threads send through sendLine and sendSecret, which share one lock and the
 * current writer and socket. disconnect() stops the loop, sends QUIT from a separate thread and
 * wipes the private password copy.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import talvator.Slate_Chat.PasswordWiper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class IrcClient {

    private static final String LOG_TAG = "SLATE_IRC";
    /**
     * Pause between failed attempts; describeError's fallback text says "retrying in 5s", so that
     * text has to change along with this value.
     */
    private static final int RETRY_DELAY_MS = 5000;
    private static final String TOFU_PREFS_NAME = "slate_irc_tofu";
    /**
     * Full key is this prefix plus host, a colon and the port, so two ports on the same host each
     * keep their own pin.
     */
    private static final String PIN_KEY_PREFIX = "pinned_cert_";

    /**
     * Used only to open the pin SharedPreferences.
     */
    private final Context context;
    private final String host;
    private final int port;
    private final String nick;
    private final String channel;
    // Mutable copy of the IRC password so we can wipe it from heap. Public
    // callers pass a char[]; we never log it and we zero this array on
    // disconnect. (Strings are immutable and can linger in the heap.)
    private volatile char[] password;
    private final boolean useTls;

    /**
     * Replaced on every connect attempt by connectLoop and read by closeSocket and sendSecret,
     * which may run on other threads.
     */
    private Socket socket;
    /**
     * Rebuilt per attempt; sendLine skips writing while it is still null, that is, before the
     * first socket opens.
     */
    private BufferedWriter writer;
    /**
     * Set by connect/disconnect on the caller's thread and read by the loop on the executor
     * thread, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * May be null; the notify helpers copy it to a local before calling.
     */
    private IrcListener listener;

    /**
     * connectLoop holds this single thread for the whole session, so any other task queued here
     * waits until the loop returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Live list of online users — populated by IRC NAMES (353 reply on
    // join) and kept current by JOIN / PART / QUIT / NICK / KICK. The
    // 353 lines arrive in chunks terminated by 366, so we accumulate
    // into this set and notify the listener once 366 lands rather than
    // on every chunk. Synchronized because handleLine runs on the
    // executor thread while getNicks() can be called from other threads.
    private final Set<String> nicks = Collections.synchronizedSet(new HashSet<>());
    /**
     * True from the first 353 chunk of a NAMES reply until its 366, so later chunks append instead
     * of clearing.
     */
    private boolean namesInProgress = false;

    // Most recent user-facing error; reported when the retry budget runs out.
    private volatile String lastError = null;

    // Set when TOFU detects a stored-vs-presented cert mismatch. Both null
    // on connections that didn't trip it.
    private volatile String expectedFingerprint = null;
    private volatile String observedFingerprint = null;

    // Connect retry budget. Resets on a successful 001 (handleLine) and
    // increments at the end of each failed connectLoop iteration. Once it
    // hits MAX_RETRIES the loop gives up and reports the last error to the
    // listener.
    private int retryCount = 0;
    /**
     * retryCount grows after every failed attempt, including the first: fail → 1, wait; fail → 2,
     * wait; fail → 3, stop. That is three connection attempts in all, unless a 001 in between
     * resets the count.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * All callbacks are invoked from the executor thread inside connectLoop and handleLine, so any
     * UI work has to be moved to the main thread by the implementer.
     */
    public interface IrcListener {
        void onMessage(String sender, String channel, String text);
        void onUserCountChanged(int count);
        void onStatus(String status);
        // Fired when TOFU detects a stored-vs-presented cert mismatch.
        // The connection has already been refused at this point.
        void onCertificateChanged(String host, String expectedFingerprint, String observedFingerprint);
    }

    public IrcClient(Context context,
                     String host, int port, String nick, String channel,
                     char[] password, boolean useTls) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.nick = nick;
        this.channel = channel;
        // Keeps a private copy, so wiping it leaves the caller's array untouched and the caller
        // can wipe its own array at any time.
        this.password = password != null ? Arrays.copyOf(password, password.length) : null;
        this.useTls = useTls;
    }

    /**
     * Compute a SHA-256 fingerprint of an X.509 certificate's DER encoding,
     * uppercase with no separators.
     */
    private static String fingerprintSha256(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Hashes the DER bytes of the leaf certificate only, so a reissued certificate gets a new
        // fingerprint even when it carries the same key.
        byte[] digest = md.digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // Formatter prints a Byte as unsigned, so (byte) -1 becomes "FF". Thirty-two digest bytes
        // give 64 characters. Locale.US keeps the output plain ASCII hex on any device locale.
        for (byte b : digest) sb.append(String.format(Locale.US, "%02X", b));
        return sb.toString();
    }

    private void sleepMillis(long ms) {
        try {
            // An interrupt only ends the wait early; connectLoop then checks running again.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // Enable TLS 1.3 and 1.2, whichever of them the socket supports;
    // fall back to TLS 1.2 if neither is listed.
    private static String[] pickProtocols(SSLSocket socket) {
        // The result follows this order, not the socket's: supported {TLSv1, TLSv1.2, TLSv1.3}
        // yields [TLSv1.3, TLSv1.2].
        List<String> wanted = Arrays.asList("TLSv1.3", "TLSv1.2");
        List<String> supported = Arrays.asList(socket.getSupportedProtocols());
        List<String> result = new ArrayList<>();
        for (String p : wanted) {
            if (supported.contains(p)) result.add(p);
        }
        if (result.isEmpty()) result.add("TLSv1.2");
        return result.toArray(new String[0]);
    }

    // SSLContext with a trust manager that pins the server certificate on
    // first connect (TOFU). CA chain validation is not performed.
    private SSLContext createTrustContext() throws Exception {
        // The same file and key format are used by repinObservedCert and clearPinnedCert, so the
        // three stay in step.
        final SharedPreferences prefs = context.getSharedPreferences(TOFU_PREFS_NAME, Context.MODE_PRIVATE);
        final String pinKey = PIN_KEY_PREFIX + host + ":" + port;
        X509TrustManager tm = new X509TrustManager() {
            // Only the server-side check matters for this client socket; the client check is left
            // empty.
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No server certificate presented");
                }
                try {
                    // Only chain[0] is compared, so intermediates and the issuer play no part in
                    // the decision.
                    String fingerprint = fingerprintOf(chain[0]);
                    String stored = prefs.getString(pinKey, null);
                    if (stored == null) {
                        // First sighting stores the pin. apply() writes asynchronously, and the
                        // handshake continues with this certificate accepted.
                        prefs.edit().putString(pinKey, fingerprint).apply();
                        Log.i(LOG_TAG, "Pinned new cert for " + host + ":" + port + " = " + fingerprint);
                    } else if (!stored.equals(fingerprint)) {
                        // Mismatch: refuse the connection. connectLoop reports
                        // the stashed fingerprints to the listener.
                        Log.w(LOG_TAG, "Cert changed for " + host + ":" + port
                                + " expected " + stored + " got " + fingerprint);
                        // An exception message cannot carry both values back to connectLoop, so
                        // they are stored on fields; connectLoop tests observedFingerprint to tell
                        // a mismatch apart from other failures.
                        expectedFingerprint = stored;
                        observedFingerprint = fingerprint;
                        // The message is a sentinel that describeError searches for; renaming it
                        // here breaks the specific user message there.
                        throw new CertificateException("PINNED_CERT_CHANGED");
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new CertificateException(e);
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // pickProtocols sets the enabled protocols on each socket.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is offered; null SecureRandom picks the
        // platform default.
        sc.init(null, new TrustManager[] { tm }, null);
        return sc;
    }

    /**
     * Encode a char[] to a freshly allocated UTF-8 byte[] without ever
     * materializing the password as an immutable String. Caller is
     * responsible for zeroing the returned array when done.
     */
    private static byte[] encodeUtf8(char[] chars) {
        CharBuffer cb = CharBuffer.wrap(chars);
        // A fresh encoder reports malformed input, so an unpaired surrogate in the password raises
        // CharacterCodingException, which is rethrown unchecked.
        CharsetEncoder enc = StandardCharsets.UTF_8.newEncoder();
        try {
            ByteBuffer bb = enc.encode(cb);
            // The encoder's buffer can be larger than its content, so exactly remaining() bytes
            // are copied into a right-sized array.
            byte[] out = new byte[bb.remaining()];
            bb.get(out);
            return out;
        } catch (CharacterCodingException e) {
            throw new RuntimeException("Failed to encode credential", e);
        }
    }

    private void closeSocket() {
        try {
            // Reading the field once means a concurrent reassignment cannot swap the socket
            // between the null check and close().
            Socket s = socket;
            if (s != null) s.close();
        } catch (IOException ignored) {}
    }

    /**
     * Each pass of the outer loop is one connection attempt that ends in EOF, an exception or a
     * stop. The finally block always resets the roster and closes the socket, then the retry block
     * decides whether to wait and try again.
     */
    private void connectLoop() {
        while (running) {
            try {
                // Fresh per-attempt state. nicks is what getNicks() hands
                // back; leaving stale entries from a previous drop would
                // surface phantom users until 353 land again.
                // namesInProgress must reset too — otherwise the first 353
                // of the new session finds it true and skips the
                // nicks.clear() branch, appending to last session's set.
                nicks.clear();
                namesInProgress = false;
                notifyStatus("Connecting to " + host + ":" + port);

                if (useTls) {
                    SSLContext sc = createTrustContext();
                    // createSocket connects TCP right away; the handshake, and with it the pin
                    // check, happens in the explicit startHandshake call below, before any IRC
                    // bytes are written.
                    SSLSocket ssl = (SSLSocket) sc.getSocketFactory().createSocket(host, port);
                    // Assigned before the handshake so that closeSocket in finally still closes it
                    // if the handshake throws.
                    socket = ssl;
                    // Enabled protocols only take effect if set before startHandshake.
                    ssl.setEnabledProtocols(pickProtocols(ssl));
                    ssl.startHandshake();
                } else {
                    socket = new Socket(host, port);
                }
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                writer = new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream()));

                // PASS first if the server requires it; password is sent
                // as raw bytes so it never exists as a String.
                // NICK/USER carry no secrets.
                char[] pass = password;
                // pass is the snapshot taken just above, because wipePassword can null the field
                // from another thread. An empty array sends no PASS at all.
                if (pass != null && pass.length > 0) {
                    sendSecret("PASS ", pass);
                }
                // PASS has to come before NICK and USER for IRC registration, which is why
                // sendSecret runs first.
                sendLine("NICK " + nick);
                // USER parameters are username, mode 0, an unused "*", and the real name after the
                // colon.
                sendLine("USER " + nick + " 0 * :ATAK SLATE Chat Plugin");

                String line;
                // readLine blocks. The loop ends on EOF (null) or once running is cleared; a
                // socket closed by disconnect makes readLine throw instead, landing in the catch.
                while ((line = reader.readLine()) != null && running) {
                    handleLine(line);
                }
                // EOF: server closed the socket. Treat as a drop — the
                // retry loop below kicks in.
            } catch (Exception e) {
                Log.e(LOG_TAG, "Connection dropped", e);
                // Every failure overwrites lastError, so retry exhaustion reports only the most
                // recent cause.
                String friendly = describeError(e);
                lastError = friendly;
                // After disconnect() running is false, so the exception raised by closing the
                // socket produces no error status.
                if (running) {
                    notifyStatus(friendly);
                }
                // Cert mismatch: stop and tell the listener. The pinned
                // and observed fingerprints were stashed inside the
                // TrustManager when checkServerTrusted threw.
                if (observedFingerprint != null) {
                    // Also skips the retry block below, so a changed certificate is never retried
                    // automatically.
                    running = false;
                    IrcListener l = listener;
                    if (l != null) {
                        l.onCertificateChanged(host + ":" + port,
                                expectedFingerprint, observedFingerprint);
                    }
                }
            } finally {
                // Runs after EOF as well as after exceptions, so listeners see a count of 0 while
                // disconnected.
                nicks.clear();
                namesInProgress = false;
                notifyUserCount();
                closeSocket();
            }

            if (running) {
                // A clean EOF also counts: a session that reached 001 (count 0) and is then closed
                // by the server moves to 1 and reconnects after the delay.
                retryCount++;
                if (retryCount >= MAX_RETRIES) {
                    // Every retry failed. Stop, surface the most recent
                    // friendly error so the user sees why, and wipe the
                    // password so the in-memory copy dies with this
                    // IrcClient even if disconnect() never gets called.
                    running = false;
                    notifyStatus(lastError != null ? lastError
                            : "Connection failed — check server address and port");
                    wipePassword();
                    return;
                }
                // Blocks the executor thread; a disconnect() during this wait takes effect when
                // the while condition is checked next.
                sleepMillis(RETRY_DELAY_MS);
            }
        }
        // Loop ended (disconnect or cert mismatch): wipe the password.
        wipePassword();
    }

    // Translate raw socket/SSL exceptions into messages a non-network-savvy
    // user can act on. The most common failures (wrong port, wrong TLS mode,
    // typo'd hostname) each have a distinct signature and deserve their own
    // line. Walks the cause chain because SSLHandshakeException often wraps
    // the real reason (cert refusal, peer hangup, etc.).
    private String describeError(Exception e) {
        // Each link in the cause chain is tested in order and the first match wins.
        // SSLHandshakeException extends SSLException, so the certificate branch has to stay ahead
        // of the generic TLS one.
        Throwable t = e;
        while (t != null) {
            String msg = t.getMessage();
            if (t instanceof SSLHandshakeException || t instanceof CertificateException) {
                // Pull out the trust manager's sentinel so the user sees
                // a specific, actionable line on cert mismatch instead of
                // the generic SSL handshake failure.
                if (msg != null && msg.contains("PINNED_CERT_CHANGED")) {
                    return "Server certificate changed since last connection — verify with your administrator before reconnecting";
                }
                return "Server certificate could not be verified";
            }
            if (t instanceof SSLException) {
                return "Secure connection failed — is TLS correct for this port?";
            }
            if (t instanceof UnknownHostException) {
                return "Can't find that server — check the address";
            }
            if (t instanceof SocketTimeoutException) {
                return "Server didn't respond — check the address and port";
            }
            if (t instanceof ConnectException) {
                return "Connection refused — check the port";
            }
            t = t.getCause();
        }
        // No recognised cause: generic retry message, hinting at TLS when
        // it is off.
        return useTls
                ? "Disconnected — retrying in 5s"
                : "Disconnected — retrying in 5s (try enabling TLS)";
    }

    /**
     * Reports the roster's current size, which is 0 after the finally block in connectLoop clears
     * it.
     */
    private void notifyUserCount() {
        IrcListener l = listener;
        if (l != null) l.onUserCountChanged(nicks.size());
    }

    private void handleLine(String line) {
        try {
            if (line.startsWith("PING")) {
                // Echoes everything after the keyword, so "PING :abc" is answered with "PONG
                // :abc"; the server relies on this reply to keep the link open.
                sendLine("PONG" + line.substring(4));
                return;
            }

            if (line.startsWith("ERROR")) {
                // Strip the keyword and any leading colon so the notice
                // shows clean prose.
                String msg = line.length() > 6 ? line.substring(6).trim() : line;
                if (msg.startsWith(":")) msg = msg.substring(1);
                // If the server then closes the socket, that is EOF rather than an exception, so
                // this text survives to be shown when the retries run out.
                lastError = "Server refused: " + msg;
                notifyStatus(lastError);
                return;
            }

            // Parse prefix (2 tokens: ":nick!user@host" "COMMAND")
            // or (3 tokens: ":nick!user@host" "COMMAND" "#channel")
            // Use limit 4 so trailing text with spaces stays in parts[3]
            String[] parts = line.split(" ", 4);
            // A single token has no command field to dispatch on.
            if (parts.length < 2) return;

            // Once the server hands us 001 (Welcome to the IRC Network)
            // we know the password and nick were accepted; clear any
            // stashed error so the user-facing reason on close isn't
            // mistaken for a current one.
            if (parts[1].equals("001")) {
                // Restores the full retry budget, so a drop after a good session again gets three
                // attempts.
                retryCount = 0;
                lastError = null;
                // Wipe roster; the 353 NAMES reply that follows JOIN
                // will repopulate it.
                nicks.clear();
                namesInProgress = false;
                if (channel != null && !channel.isEmpty()) {
                    sendLine("JOIN " + channel);
                }
                // Sent even when channel is empty and no JOIN went out.
                notifyStatus("Connected — joined " + channel);
                return;
            }

            // 353 RPL_NAMREPLY — ":server 353 <me> <symbol> <channel> :list"
            // Initial NAMES reply on join carries the full roster.
            if (parts.length >= 4 && parts[1].equals("353")) {
                // Only the first chunk of a reply clears the set; later chunks add to it until 366
                // arrives.
                if (!namesInProgress) {
                    nicks.clear();
                    namesInProgress = true;
                }
                int colon = parts[3].indexOf(":");
                if (colon != -1) {
                    String trailing = parts[3].substring(colon + 1);
                    // An empty token, for example from a leading space, is dropped by the isEmpty
                    // check below.
                    for (String tok : trailing.split("\\s+")) {
                        // Strip role prefixes (@ op, + voice, % halfop,
                        // & admin, ~ owner).
                        String n = tok.replaceAll("^[@+%&~]+", "");
                        // Some servers list entries as nick!user@host;
                        // keep only the nick.
                        int bang = n.indexOf('!');
                        if (bang != -1) n = n.substring(0, bang);
                        if (!n.isEmpty()) nicks.add(n);
                    }
                }
                return;
            }

            // 366 RPL_ENDOFNAMES — batch terminator.
            if (parts.length >= 3 && parts[1].equals("366")) {
                // The listener hears about the NAMES batch once, after the last chunk.
                namesInProgress = false;
                notifyUserCount();
                return;
            }

            String prefix = parts[0];
            String command = parts[1];
            // Extract the sender nick from the prefix. Prefix is ":nick!user@host"
            // when present, or just ":nick" on bare messages; empty when the
            // line has no prefix.
            String sender;
            // ":alice!a@h" gives "alice"; a server prefix such as ":irc.host" is kept whole.
            if (prefix.startsWith(":") && prefix.contains("!")) {
                sender = prefix.substring(1, prefix.indexOf('!'));
            } else if (prefix.startsWith(":")) {
                sender = prefix.substring(1);
            } else {
                sender = "";
            }

            switch (command) {
                case "JOIN":
                    // Our own JOIN is skipped because our nick already appears in the NAMES list
                    // that follows.
                    if (!sender.equalsIgnoreCase(nick)) {
                        nicks.add(sender);
                        notifyUserCount();
                    }
                    break;

                case "PART":
                case "QUIT":
                    // Matching is case-sensitive; remove returns false for nicks not in the set,
                    // so nothing is reported.
                    if (nicks.remove(sender)) notifyUserCount();
                    break;

                case "NICK":
                    // ":<oldnick>!<user>@<host> NICK :<newnick>"
                    if (nicks.remove(sender) && parts.length >= 3) {
                        String newNick = parts[2].startsWith(":")
                                ? parts[2].substring(1) : parts[2];
                        nicks.add(newNick);
                        notifyUserCount();
                    }
                    break;

                case "KICK":
                    // ":<kicker>!... KICK <channel> <kickedNick> :<reason>"
                    if (parts.length >= 4) {
                        // For ":k!u@h KICK #c bob :spam" parts[3] is "bob :spam", which is cut
                        // down to "bob".
                        String kickTarget = parts[3];
                        // parts[3] also carries the reason; keep only the nick.
                        int space = kickTarget.indexOf(' ');
                        if (space != -1) kickTarget = kickTarget.substring(0, space);
                        String kickedNick = kickTarget.startsWith(":")
                                ? kickTarget.substring(1) : kickTarget;
                        if (nicks.remove(kickedNick)) notifyUserCount();
                    }
                    break;

                case "PRIVMSG":
                    // ":<nick>!<user>@<host> PRIVMSG <target> :<text>"
                    if (parts.length == 4 && listener != null) {
                        int bang = prefix.indexOf('!');
                        if (prefix.startsWith(":") && bang > 0) {
                            String senderInside = prefix.substring(1, bang);
                            String target = parts[2];
                            String text = parts[3].startsWith(":") ? parts[3].substring(1) : parts[3];
                            listener.onMessage(senderInside, target, text);
                        }
                    }
                    break;

                default:
                    // Unknown command (numerics, MODE, TOPIC, etc.) — ignore.
                    break;
            }
        } catch (Exception e) {
            // A bad line is logged and dropped; connectLoop keeps reading.
            Log.e(LOG_TAG, "Failed to parse line: " + line, e);
        }
    }

    private void sendQuit() {
        // Runs on the irc-disconnect thread started by disconnect():
        // send QUIT, then close the socket.
        sendLine("QUIT :ATAK plugin disconnecting");
        // Closing the socket is what unblocks connectLoop's readLine; if no socket exists yet,
        // both calls do nothing.
        closeSocket();
    }

    private void sendPrivmsg(String target, String text) {
        // target is a channel or, for a direct message, a nick.
        sendLine("PRIVMSG " + target + " :" + text);
    }

    private void notifyStatus(String status) {
        IrcListener l = listener;
        if (l != null) l.onStatus(status);
    }

    /**
     * Synchronized on this, like sendSecret, so lines from send threads and the executor never
     * interleave on the wire.
     */
    private synchronized void sendLine(String line) {
        try {
            // SECURITY: strip any CR/LF from the outgoing line before
            // writing, so a single \r\n in a value can't smuggle a
            // second IRC command.
            if (writer != null) {
                // "hi\r\nQUIT" goes out as "hiQUIT".
                String out = line.replaceAll("[\\r\\n]", "");
                writer.write(out + "\r\n");
                writer.flush();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Send failed", e);
        }
    }

    // Send "<command><secret>\r\n" without ever materializing the secret
    // as a String. The prefix is ASCII; the secret goes through encodeUtf8
    // and both the line array and the encoded bytes are zeroed afterwards.
    private synchronized void sendSecret(String command, char[] secret) {
        byte[] line = null;
        byte[] secretBytes = null;
        try {
            // Returns before any allocation; finally still runs, with both arrays null.
            if (writer == null) return;
            Socket s = socket;
            if (s == null) return;
            // Writes straight to the socket stream, bypassing writer. Order is preserved because
            // every sendLine flushes and both methods share this lock.
            OutputStream out = s.getOutputStream();
            byte[] prefixBytes = command.getBytes(StandardCharsets.US_ASCII);
            secretBytes = encodeUtf8(secret);
            byte[] tail = "\r\n".getBytes(StandardCharsets.US_ASCII);
            // "PASS " (5) plus "pässword" (9 UTF-8 bytes, ä takes two) plus CRLF (2) gives a
            // 16-byte line.
            line = new byte[prefixBytes.length + secretBytes.length + tail.length];
            System.arraycopy(prefixBytes, 0, line, 0, prefixBytes.length);
            System.arraycopy(secretBytes, 0, line, prefixBytes.length, secretBytes.length);
            System.arraycopy(tail, 0, line, prefixBytes.length + secretBytes.length, tail.length);
            out.write(line);
            out.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Send failed", e);
        } finally {
            // Zeroing sits in finally, so it also happens when the write fails.
            if (secretBytes != null) Arrays.fill(secretBytes, (byte) 0);
            if (line != null) Arrays.fill(line, (byte) 0);
        }
    }

    public void setListener(IrcListener l) { this.listener = l; }

    /**
     * Re-trust the most recently observed (post-rotation) cert for this
     * server by storing its fingerprint as the pin.
     *
     * @return true if a pending observation existed and was saved.
     */
    public boolean repinObservedCert() {
        // Non-null only after a mismatch that has not yet been re-pinned.
        String fp = observedFingerprint;
        if (fp == null) return false;
        try {
            // Same key as createTrustContext, so the next handshake compares against this
            // fingerprint and accepts it.
            context.getSharedPreferences(TOFU_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PIN_KEY_PREFIX + host + ":" + port, fp)
                    .apply();
            Log.i(LOG_TAG, "Re-pinned cert for " + host + ":" + port + " = " + fp);
            // Reset so the next connect() doesn't immediately re-trip the
            // mismatch listener.
            expectedFingerprint = null;
            observedFingerprint = null;
            return true;
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not re-pin cert", t);
            return false;
        }
    }

    /** SHA-256 fingerprint of an X.509 cert, uppercase no-separator
     *  hex — same format the trust manager stores in SharedPrefs. */
    static String fingerprintOf(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateException {
        // Package-visible entry point to fingerprintSha256, producing the same string format that
        // is stored as the pin.
        return fingerprintSha256(cert);
    }

    /** Wipe the in-memory IRC password from the instance heap. Called on
     *  disconnect; safe to call multiple times. */
    public void wipePassword() {
        // Snapshot of the volatile field; after the first call the field is null and later calls
        // return at once.
        char[] p = password;
        if (p != null) {
            PasswordWiper.wipe(p);
            password = null;
        }
    }

    public void connect() {
        // Run the connect/retry loop on the executor thread.
        running = true;
        executor.execute(this::connectLoop);
    }

    public void disconnect() {
        // Cleared first so the socket exception from the QUIT thread's close is treated as
        // intentional: no error status and no retry.
        running = false;
        // Send QUIT + close from a separate thread so the caller doesn't
        // block on the socket. sendQuit closes the socket, which also ends
        // connectLoop's blocking read.
        new Thread(this::sendQuit, "irc-disconnect").start();
        // shutdown() does not interrupt connectLoop; the loop ends when the socket closes.
        executor.shutdown();
        wipePassword();
    }

    public void clearPinnedCert() {
        try {
            // With the pin removed, the next handshake pins whatever certificate is presented,
            // just like a first connection.
            context.getSharedPreferences(TOFU_PREFS_NAME, Context.MODE_PRIVATE)
                   .edit()
                   .remove(PIN_KEY_PREFIX + host + ":" + port)
                   .apply();
            Log.i(LOG_TAG, "Cleared pinned cert for " + host + ":" + port);
        } catch (Throwable t) {
            // A prefs failure isn't fatal; just log.
            Log.e(LOG_TAG, "Could not clear pinned cert", t);
        }
    }

    // Returns a read-only copy of the current nick set, taken under the
    // set's lock so the reader thread's JOIN / PART / NAMES updates can't
    // break a caller's iteration. Empty before the first 353 of this
    // session arrives, or after a disconnect.
    public Set<String> getNicks() {
        // Iterating a synchronizedSet requires holding its own monitor, which is what the HashSet
        // copy constructor does here.
        synchronized (nicks) {
            return Collections.unmodifiableSet(new HashSet<>(nicks));
        }
    }

    // Sends a PRIVMSG to `target` (channel name or DM nick). A throw-away
    // thread is used because the single-threaded executor is occupied by
    // connectLoop's blocking reads.
    public void sendMessage(String target, String text) {
        // sendLine keeps each line whole, but threads started back to back may take its lock in
        // either order.
        new Thread(() -> sendPrivmsg(target, text), "irc-send").start();
    }
}
