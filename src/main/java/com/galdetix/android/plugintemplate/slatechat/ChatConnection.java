/*
 * Bridges the pane to one chat client at a time. Each connect call first drops any current client,
 * then builds the new one and routes every callback through a deliver method. Each deliver method
 * reads its volatile listener once into a local. It drops the event when no listener is set or
 * after shutdown(), so late network callbacks never reach a closed pane. Mentions are decided here
 * by containsNick against the nick of the last connect. The connected flag is only the pane's own
 * record.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.content.Context;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Joins the pane to the active chat client, IrcClient or XmppClient; at most one is active. The
 * listeners may be called on any thread. After shutdown() none of them is called again.
 */
public class ChatConnection {

    public interface OnMessageListener {
        void onMessage(String sender, String text, boolean mentioned);
    }

    public interface OnEchoListener {
        void onEcho(String line, boolean containsNick);
    }

    public interface OnStatusListener {
        void onStatus(String status);
    }

    public interface OnOnlineCountListener {
        void onOnlineCount(int count);
    }

    public interface OnCertificateChangedListener {
        void onCertificateChanged(String host, String oldFingerprint, String newFingerprint);
    }

    /**
     * Volatile because the listeners are read on whatever thread a client calls back on, while the
     * pane may set them from another.
     */
    private volatile OnMessageListener messageListener;
    private volatile OnEchoListener echoListener;
    private volatile OnStatusListener statusListener;
    private volatile OnOnlineCountListener onlineCountListener;
    private volatile OnCertificateChangedListener certificateChangedListener;

    /**
     * At most one of these is non-null, because both connect methods go through disconnect(),
     * which nulls both, before assigning one.
     */
    private IrcClient ircClient;
    private XmppClient xmppClient;
    /**
     * Read only by the IRC send path; connectXmpp leaves it unchanged.
     */
    private String channel;
    /**
     * The nick containsNick matches against; both connect methods set it before the client is
     * built, so the first callback already sees it.
     */
    private String nick;
    private volatile boolean connected = false;
    /**
     * Never cleared once set; only the deliver methods and sendWithEcho check it, and shutdown()
     * does not close a client.
     */
    private volatile boolean shutdown = false;

    public void setOnMessageListener(OnMessageListener l) { this.messageListener = l; }

    public void setOnEchoListener(OnEchoListener l) { this.echoListener = l; }

    public void setOnStatusListener(OnStatusListener l) { this.statusListener = l; }

    public void setOnOnlineCountListener(OnOnlineCountListener l) { this.onlineCountListener = l; }

    public void setOnCertificateChangedListener(OnCertificateChangedListener l) {
        this.certificateChangedListener = l;
    }

    /** IrcClient takes its own copy of the secret, so the caller may wipe it on return. */
    public void connectIrc(Context ctx, String server, int port, String nick, String channel,
                           char[] secret, boolean useTls) {
        // Closing the previous client first keeps the one-client rule and stops its callbacks from
        // mixing with the new link.
        disconnect();
        this.nick = nick;
        this.channel = channel;
        IrcClient client = new IrcClient(ctx, server, port, nick, channel, secret, useTls);
        // The listener is attached before connect() so the client has somewhere to send its first
        // status.
        client.setListener(new IrcClient.IrcListener() {
            @Override
            public void onMessage(String sender, String target, String text) {
                // The target is ignored, so every line is shown as if it came from the joined
                // channel.
                deliverMessage(sender, text);
            }

            @Override
            public void onUserCountChanged(int count) {
                deliverOnlineCount(count);
            }

            @Override
            public void onStatus(String status) {
                deliverStatus(status);
            }

            @Override
            public void onCertificateChanged(String host, String expected, String observed) {
                deliverCertificateChanged(host, expected, observed);
            }
        });
        // Stored before connect() so a disconnect() or sendMessage() made while connecting already
        // finds this client.
        ircClient = client;
        client.connect();
    }

    /**
     * A changed certificate is refused: the pane is told, and acceptPendingCertificate() pins the
     * new one for the next connect.
     */
    public void connectXmpp(Context ctx, String server, int port, String username, char[] secret,
                            String room, String nick) {
        disconnect();
        this.nick = nick;
        XmppClient client = new XmppClient(ctx, server, port, username, secret, room, nick);
        client.setListener(new XmppClient.Callbacks() {
            @Override
            public void onMessage(String from, String roomJid, String body) {
                deliverMessage(from, body);
            }

            @Override
            public void onOccupantCount(int occupantCount) {
                deliverOnlineCount(occupantCount);
            }

            @Override
            public void onStatus(String status) {
                deliverStatus(status);
            }

            @Override
            public boolean onCertificateChanged(String host, String expected, String actual) {
                deliverCertificateChanged(host, expected, actual);
                return false;
            }
        });
        xmppClient = client;
        client.connectAsync();
    }

    /** Sends to the joined channel or room. The pane adds the "ME" row itself. */
    public void sendMessage(String text) {
        // IRC is checked first; with neither client set the text is dropped without notice.
        if (ircClient != null) {
            ircClient.sendMessage(channel, text);
        } else if (xmppClient != null) {
            xmppClient.sendAsync(text);
        }
    }

    /** Sends a line that the plug-in writes for the user and echoes it to the echo listener. */
    public void sendWithEcho(String line) {
        sendMessage(line);
        OnEchoListener l = echoListener;
        // The echo fires even when sendMessage found no client. The mention flag is computed on
        // the user's own line, so a line naming the user is flagged.
        if (l != null && !shutdown) l.onEcho(line, containsNick(line));
    }

    /** The link is down from here on, also for the map share. */
    public void disconnect() {
        // Cleared before the clients are torn down, so isConnected() reads false as soon as the
        // link goes; ChatMapMenuItem refuses to share on this flag.
        connected = false;
        if (ircClient != null) {
            ircClient.disconnect();
            // Nulled so later sends, user lists and acceptPendingCertificate() no longer reach
            // this client.
            ircClient = null;
        }
        if (xmppClient != null) {
            xmppClient.disconnectAsync();
            xmppClient = null;
        }
    }

    public void shutdown() {
        // Only raises the flag; any open client stays up until disconnect() is called.
        shutdown = true;
    }

    /** The nicks in the channel or room; empty without a link. */
    public Set<String> getOnlineUsers() {
        // The set comes straight from the client; this class makes no copy of it.
        if (ircClient != null) return ircClient.getNicks();
        if (xmppClient != null) return xmppClient.getOccupantNicks();
        return Collections.emptySet();
    }

    /** The pane's view of the link. */
    public void setConnected(boolean connected) {
        // Nothing in this class sets it true; the pane sets it from what it sees, and disconnect()
        // clears it.
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Pins the certificate that the last connect refused. */
    public boolean acceptPendingCertificate() {
        // Works only while the refused client is still held, so a disconnect() beforehand makes
        // this return false.
        if (ircClient != null) return ircClient.repinObservedCert();
        if (xmppClient != null) return xmppClient.repinChangedCert();
        return false;
    }

    /** A mention is the user's own nick anywhere in the text, in any case. */
    private boolean containsNick(String text) {
        // Example: nick "Me" and text "hi ME" both lower to "me", so the text is a mention;
        // substring matching also counts "meet". Locale.ROOT keeps case folding independent of the
        // device language.
        return nick != null && !nick.isEmpty() && text != null
                && text.toLowerCase(Locale.ROOT).contains(nick.toLowerCase(Locale.ROOT));
    }

    /**
     * Both protocols go through here, so IRC and XMPP messages get the same mention rule.
     */
    private void deliverMessage(String sender, String text) {
        OnMessageListener l = messageListener;
        if (l != null && !shutdown) l.onMessage(sender, text, containsNick(text));
    }

    private void deliverStatus(String status) {
        OnStatusListener l = statusListener;
        if (l != null && !shutdown) l.onStatus(status);
    }

    private void deliverOnlineCount(int count) {
        OnOnlineCountListener l = onlineCountListener;
        if (l != null && !shutdown) l.onOnlineCount(count);
    }

    private void deliverCertificateChanged(String host, String oldFp, String newFp) {
        OnCertificateChangedListener l = certificateChangedListener;
        if (l != null && !shutdown) l.onCertificateChanged(host, oldFp, newFp);
    }
}
