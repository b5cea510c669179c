/*
 * Runs one XMPP session on background threads. connectAsync builds a TLS-only Smack connection,
 * whose trust decision is a per-host SHA-256 pin kept in SharedPreferences, then logs in and
 * optionally joins a multi-user chat room. After that, room messages and occupant counts flow out
 * through the Callbacks listener. disconnectAsync and sendAsync each start their own thread and
 * act on the connection and room fields that connect filled in. If the listener declines a changed
 * server certificate, the failed handshake leaves the presented fingerprint in pendingCert, and
 * repinChangedCert can store it so a later connect succeeds.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import talvator.Slate_Chat.PasswordWiper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class XmppClient {

    private static final String LOG_TAG = "SLATE_XMPP";

    /** SharedPreferences file + key prefix for TOFU / cert pinning. */
    private static final String TOFU_PREFS = "slate_xmpp_tofu";
    /**
     * The pin key is this prefix followed by the host string exactly as given, so one server
     * reached under two host spellings gets two separate pins.
     */
    private static final String PINNED_CERT_KEY_PREFIX = "pinned_cert_";

    private final Context context;

    private final String host;
    private final int    port;
    private final String username;
    /**
     * A private copy taken in the constructor; clearPassword overwrites and drops it after each
     * connect or disconnect attempt.
     */
    private volatile char[] password;   // volatile: shared between threads
    private final String roomName;   // room name or full room JID, may be null
    private final String nickname;

    private volatile XMPPTCPConnection connection;   // volatile: shared between threads
    private volatile MultiUserChat     room;
    /**
     * Must be set before connectAsync to receive the early status lines and the certificate
     * question. With it null, statuses are dropped and a changed certificate is always refused.
     */
    private Callbacks              listener;

    /** Non-null = the expected fingerprint (pin mismatch detected). */
    private volatile String pinnedFingerprint = null;
    /** Non-null = the presented fingerprint rejected on a pin mismatch. */
    private volatile String pendingCert = null;

    public interface Callbacks {
        void onMessage(String from, String channel, String body);
        void onOccupantCount(int occupantCount);
        void onStatus(String status);
        /**
         * Called on the TLS handshake thread while connect is blocked; true re-pins and continues,
         * false aborts the connection.
         */
        boolean onCertificateChanged(String hostname, String expectedSha256, String actualSha256);
    }

    public XmppClient(Context ctx, String host, int port,
                      String username, char[] password,
                      String roomName, String nickname) {
        this.context  = ctx;
        this.host     = host;
        this.port     = port;
        this.username = username;
        // Copying means that wiping this array later leaves the caller's array untouched, and the
        // reverse also holds.
        this.password = password != null ? Arrays.copyOf(password, password.length) : null;
        this.roomName = roomName;
        this.nickname = nickname;
    }

    public void setListener(Callbacks cb) {
        this.listener = cb;
    }

    Callbacks getListener() {
        return listener;
    }

    public void clearPassword() {
        // Reads the field once into a local so another thread cannot null it between the check and
        // the wipe.
        char[] pw = password;
        if (pw != null) {
            PasswordWiper.wipe(pw);
            password = null;
        }
    }

    /**
     * Each call starts a fresh thread, with no ordering against threads started by the other async
     * methods.
     */
    public void connectAsync() {
        new Thread(this::connect, "xmpp-connect").start();
    }

    public void disconnectAsync() {
        new Thread(this::disconnect, "xmpp-disconnect").start();
    }

    public void sendAsync(String text) {
        // If room is still null, because connect has not joined yet or no room was given, the text
        // is dropped without notice; send errors are swallowed too.
        new Thread(() -> sendToRoom(text)).start();
    }

    /**
     * Clears the stored SHA-256 fingerprint for this host, forcing
     * Trust-On-First-Use on the next connection.
     */
    public void clearPinnedCert() {
        try {
            context.getSharedPreferences(TOFU_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(PINNED_CERT_KEY_PREFIX + host)
                    .apply();
            Log.i(LOG_TAG, "Cleared pinned cert for " + host);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not clear pinned cert", e);
        }
    }

    public Set<String> getOccupantNicks() {
        if (room == null) return Collections.emptySet();
        try {
            Set<String> out = new HashSet<>();
            for (EntityFullJid occ : room.getOccupants()) {
                // Each occupant's full JID ends in its room nickname, so the resource part is
                // collected; no room or any failure yields an empty set.
                out.add(occ.getResourceOrEmpty().toString());
            }
            return Collections.unmodifiableSet(out);
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    private void connect() {
        // Points this new thread's context class loader at the loader that loaded this class, so
        // class lookups made through the context loader resolve against it.
        Thread.currentThread().setContextClassLoader(XmppClient.class.getClassLoader());
        try {
            postStatus("Connecting to " + host + ":" + port);

            //  Disable the SCRAM-SHA-1 SASL mechanisms
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            // The blacklist is static, so these calls affect every Smack connection in the
            // process, not only this one.
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1-PLUS");

            //  Trust-On-First-Use certificate pinning per host
            X509TrustManager tofuTrustManager = buildTofuTrustManager();
            Log.i(LOG_TAG, "TOFU trust manager built for host=" + host);

            // The XMPP domain is taken from host itself, so host must also be the server's domain;
            // an invalid domain makes JidCreate throw into the catch. SecurityMode.required fails
            // the connection rather than continue without TLS.
            XMPPTCPConnectionConfiguration config =
                    XMPPTCPConnectionConfiguration.builder()
                            .setHost(host)
                            .setPort(port)
                            .setXmppDomain(JidCreate.domainBareFrom(host))
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .setCustomX509TrustManager(tofuTrustManager)
                            .setEnabledSSLProtocols(new String[]{"TLSv1.2", "TLSv1.3"})
                            .build();

            connection = new XMPPTCPConnection(config);
            // Registered before connect() so that the connected and authenticated events of this
            // attempt are reported.
            connection.addConnectionListener(new XmppConnectionListener(this));
            connection.connect();

            // Login
            char[] pw = password;
            // With a null or empty password, the username is sent as the password too.
            if (pw != null && pw.length > 0) {
                String passwordString = new String(pw);
                try {
                    connection.login(username, passwordString);
                } finally {
                    passwordString = null;
                }
            } else {
                connection.login(username, username);
            }
            postStatus("XMPP logged in as " + username);

            // Join room
            if (roomName != null && !roomName.isEmpty()) {
                MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);
                String roomJid = roomName.contains("@") ?
                        roomName : roomName + "@conference." + host;
                room = mucManager.getMultiUserChat(JidCreate.entityBareFrom(roomJid));
                room.join(Resourcepart.from(nickname));
                postStatus("Joined room: " + roomJid);
                room.addMessageListener((Message msg) -> onIncomingMessage(roomJid, msg));
                // Smack lists our own occupant only after join() returns: recount on every presence.
                room.addParticipantListener(p -> {
                    if (listener != null) listener.onOccupantCount(room.getOccupantsCount());
                });
                // Reports the count known once join has returned; the participant listener keeps
                // it current afterwards.
                if (listener != null) listener.onOccupantCount(room.getOccupantsCount());
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "XMPP connect failed", e);
            // pendingCert is set only by the trust manager's rejection path, so it tells a pin
            // mismatch apart from other failures such as a refused login.
            if (pendingCert != null) {
                postStatus("Server certificate changed since last connection — verify with your administrator before reconnecting");
            } else {
                postStatus("XMPP failed: " + e.getMessage());
            }
        } finally {
            // Runs on success and failure alike, so a second connect on the same client finds no
            // password and takes the username-as-password branch.
            clearPassword();
        }
    }

    private void disconnect() {
        try {
            // All three steps share one try, so an exception from leave() skips
            // connection.disconnect() and the zero count.
            if (room != null) room.leave();
            if (connection != null) connection.disconnect();
            if (listener != null) listener.onOccupantCount(0);
        } catch (Exception ignored) {
        } finally {
            clearPassword();
        }
    }

    private void sendToRoom(String text) {
        try {
            if (room != null) {
                Message msg = room.createMessage();
                msg.setBody(text);
                room.sendMessage(msg);
            }
        } catch (Exception ignored) {}
    }

    private void onIncomingMessage(String roomJid, Message msg) {
        String body = msg.getBody();
        // The sender's room nickname is the resource part of the from JID; a missing from becomes
        // unknown.
        String from = msg.getFrom() != null ?
                msg.getFrom().getResourceOrEmpty().toString() : "unknown";

        // Skip own messages echoed back from the room
        if (from.equals(nickname)) return;
        if (body == null) return;

        // The channel passed on is the room JID built in connect, not the name the caller
        // supplied.
        if (listener != null) listener.onMessage(from, roomJid, body);
    }

    private X509TrustManager buildTofuTrustManager() {
        Log.i(LOG_TAG, "buildTofuTrustManager() called for host=" + host);
        final SharedPreferences prefs =
                context.getSharedPreferences(TOFU_PREFS, Context.MODE_PRIVATE);
        // Same key form that clearPinnedCert and repinChangedCert use, so all three act on one
        // stored fingerprint per host.
        final String key = PINNED_CERT_KEY_PREFIX + host;

        return new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // no-op, only server certificates are checked
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                Log.i(LOG_TAG, "checkServerTrusted() invoked, chain length="
                        + (chain == null ? 0 : chain.length));
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No server certificate presented");
                }
                try {
                    // Only the first certificate, the server's own, is fingerprinted; acceptance
                    // below rests solely on comparing it with the stored value.
                    String presented = fingerprintOf(chain[0]);
                    String pinned = prefs.getString(key, null);

                    if (pinned == null) {
                        // First contact, Trust On First Use, pin and continue.
                        prefs.edit().putString(key, presented).apply();
                        Log.i(LOG_TAG, "Pinned new cert for " + host + ": " + presented);
                        return;
                    }

                    if (pinned.equals(presented)) {
                        // Match, continue normally.
                        Log.i(LOG_TAG, "Cert matches pinned fingerprint for " + host);
                        return;
                    }

                    // Mismatch, possible MITM OR a legitimate cert rotation.
                    Log.w(LOG_TAG, "Cert changed for " + host
                            + " expected " + pinned + " got " + presented);
                    // With no listener, the change is refused without asking.
                    boolean allow = (listener != null)
                            && listener.onCertificateChanged(host, pinned, presented);
                    if (!allow) {
                        // Force a reject and leave detail for the caller to surface.
                        pinnedFingerprint = pinned;
                        pendingCert = presented;
                        throw new CertificateException(
                                "Certificate for " + host + " changed since last connection");
                    }
                    // Operator approved, re-pin and continue.
                    prefs.edit().putString(key, presented).apply();
                    Log.w(LOG_TAG, "Re-pinned changed cert for " + host);
                } catch (NoSuchAlgorithmException e) {

                    // Wraps the digest failure into the one checked exception type the interface
                    // allows; a CertificateException from getEncoded passes through directly.
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private static String fingerprintOf(X509Certificate cert)
            throws NoSuchAlgorithmException, CertificateException {
        MessageDigest md =
                MessageDigest.getInstance("SHA-256");
        // Digests the certificate's DER encoding; the 32 SHA-256 bytes print as 64 uppercase hex
        // characters, two per byte.
        byte[] digest = md.digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // For a byte, %02X prints the unsigned value zero-padded, so 10 becomes 0A and -1
            // becomes FF.
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * Package-private so that XmppConnectionListener reports through the same listener.
     */
    void postStatus(String s) {
        if (listener != null) listener.onStatus(s);
    }

    /**
     * Stores the fingerprint that the last rejected handshake presented, so the next connect
     * matches it. Returns false when no mismatch is pending or the write fails; it does not
     * reconnect by itself.
     */
    public boolean repinChangedCert() {
        String newFp = pendingCert;
        if (newFp == null) return false;
        try {
            context.getSharedPreferences(TOFU_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PINNED_CERT_KEY_PREFIX + host, newFp)
                    .apply();
            Log.i(LOG_TAG, "Re-pinned cert for " + host + " = " + newFp);
            pinnedFingerprint = null;
            pendingCert = null;
            return true;
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not re-pin cert", e);
            return false;
        }
    }
}
