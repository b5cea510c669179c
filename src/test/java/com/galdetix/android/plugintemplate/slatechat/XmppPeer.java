/*
 * Joins a multi-user chat room on the XMPP server at localhost:5222 as a second participant, so
 * tests can check what the plug-in sends and whether it has joined. The constructor connects with
 * TLS required, logs in with fixed test credentials and registers a message listener before
 * joining the room. Every room message with a body is queued as text for tests to take. Callers
 * use it in try-with-resources so close() disconnects at the end.
 */
package com.galdetix.android.plugintemplate.slatechat;

import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/** bob in a room of the local prosody, for the tests. */
class XmppPeer implements AutoCloseable {
    final XMPPTCPConnection connection;
    final MultiUserChat room;
    /** "nick: body" of every message the room sends bob. */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    XmppPeer(String roomName) throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        // Rooms live under conference.localhost, the conference domain of this XMPP domain.
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("localhost").setPort(5222).setXmppDomain("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomX509TrustManager(trustAll).build());
        connection.connect().login("bob", "bobpw");
        room = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.localhost"));
        // The listener goes in before the join so no room message is missed in the gap. Messages
        // without a body are skipped.
        room.addMessageListener(m -> {
            // The nick is the resource part of the sender's room address.
            if (m.getBody() != null) heard.add(m.getFrom().getResourceOrEmpty() + ": " + m.getBody());
        });
        room.join(Resourcepart.from("bob"));
    }

    boolean hasOccupant(String nick) {
        // Occupants are matched by the resource part of their room address, which is their nick in
        // the room.
        return room.getOccupants().stream().anyMatch(j -> j.getResourceOrEmpty().toString().equals(nick));
    }

    @Override
    public void close() {
        // Closing only disconnects the connection, with no separate step to leave the room.
        connection.disconnect();
    }
}
