/*
 * Forwards Smack connection events for one XmppClient as status lines through its postStatus.
 * Connecting and a normal close post nothing, while an error close also reports zero occupants,
 * since the room goes with the connection.
 */
package com.galdetix.android.plugintemplate.slatechat;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

class XmppConnectionListener implements ConnectionListener {

    final XmppClient client;

    XmppConnectionListener(XmppClient client) {
        this.client = client;
    }

    @Override
    public void connected(XMPPConnection connection) {
        client.postStatus("XMPP connected");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        client.postStatus("XMPP authenticated");
    }

    @Override
    public void connecting(XMPPConnection connection) {
        ConnectionListener.super.connecting(connection);
    }

    @Override
    public void connectionClosed() {
        ConnectionListener.super.connectionClosed();
    }

    @Override
    public void connectionClosedOnError(Exception exception) {
        // A null exception message shows as the text null in this status line.
        client.postStatus("XMPP error: " + exception.getMessage());
        if (client.getListener() != null) client.getListener().onOccupantCount(0);
    }
}
