/*
 * Robolectric tests that drive the chat pane through PaneDriver against the live server, with
 * XmppPeer acting as a second user in the same room. Each test builds a driver and calls connect
 * with service, port, user, room, password and a flag. It then uses PaneDriver.waitFor until the
 * status line reaches the expected state, and asserts on the recorded statuses, message rows,
 * bottom bar and shown dialogs. The room name and the driver are per-test state, and stop() ends
 * the plug-in after every test so that no session carries over.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.galdetix.android.plugintemplate.slatechat.Resources.Drawable.*;
import static com.galdetix.android.plugintemplate.slatechat.Resources.Id.*;

import android.app.AlertDialog;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chat over XMPP against the local prosody: localhost:5222 with STARTTLS, users alice/alicepw,
 * bob/bobpw and carol/carol, rooms under conference.localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    /**
     * JUnit builds a new instance for each test, so this shared counter makes every room name
     * differ even when the nanoTime remainder repeats. For example, a remainder of 123456 with run
     * at 0 gives "ops1234560".
     */
    static int run = 0;
    /** A room of its own for each test, so that no nick is still in it from the one before. */
    final String room = "ops" + (System.nanoTime() % 1_000_000) + run++;
    /**
     * Null until a test builds its driver, which is why stop() checks it.
     */
    PaneDriver p;

    @After
    public void stop() {
        // Ends the plug-in's connection so that the next test starts from a logged-out pane.
        if (p != null) p.plugin.onStop();
    }

    private void joinAsAlice(String roomName) {
        p = new PaneDriver();
        p.connect("XMPP", 5222, "alice", roomName, "alicepw", false);
        waitForJoin();
    }

    /** "XMPP connected" already shows DISCONNECT: the room is joined with the last status. */
    private void waitForJoin() {
        PaneDriver.waitFor("the join", () -> p.text(tv_status).startsWith("Joined room: "));
    }

    @Test
    public void loginJoinsTheRoomAndCountsItsOccupants() throws Exception {
        // Bob joins the fixed room "ops" rather than the per-test room, because the assertions
        // below spell out its full address.
        try (XmppPeer bob = new XmppPeer("ops")) {
            joinAsAlice("ops");
            // The status line has moved on by now, so the earlier connecting step is looked up in
            // the recorded statuses. Each entry there carries its dot drawable after "@".
            assertTrue(p.statuses().toString(), p.statuses().contains("Connecting to localhost:5222 @" + dot_amber));
            assertEquals("Joined room: ops@conference.localhost", p.text(tv_status));
            // The bottom bar shows the bare room name, while the status line shows the full room
            // address.
            assertEquals("Joined room: ops", p.text(tv_bottom_state));
            assertEquals(dot_green, p.dot());
            // This is polled because the occupant count can still be changing after the join.
            // "TX:0 RX:0" holds because nothing has been sent or received yet.
            PaneDriver.waitFor("2 ONLINE", () -> p.text(tv_bottom_info).equals("TX:0 RX:0 | 2 ONLINE | XMPP"));
        }
    }

    @Test
    public void withoutThePasswordBoxTheNickIsThePassword() {
        p = new PaneDriver();
        // A null password leaves the box out. The login passes only because carol's account
        // password is the same as her name.
        p.connect("XMPP", 5222, "carol", room, null, false);
        waitForJoin();
        assertEquals("Joined room: " + room + "@conference.localhost", p.text(tv_status));
    }

    @Test
    public void wrongPasswordFails() {
        p = new PaneDriver();
        p.connect("XMPP", 5222, "alice", room, "wrong", false);
        PaneDriver.waitFor("the failure", () -> p.text(tv_status).startsWith("XMPP failed: "));
        // After the failure the button is back to CONNECT and enabled, so the user can retry.
        assertEquals("CONNECT", p.text(btn_connect));
        assertTrue(p.view(btn_connect).isEnabled());
    }

    @Test
    public void sendReachesTheRoomAndItsEchoAddsNoRow() throws Exception {
        try (XmppPeer bob = new XmppPeer(room)) {
            joinAsAlice(room);
            p.type(et_input, "hi");
            p.click(btn_send);
            // poll gives null after 10 seconds with nothing heard, which then fails this
            // assertion.
            assertEquals("alice: hi", bob.heard.poll(10, TimeUnit.SECONDS));
            bob.room.sendMessage("after");
            // The room echoes alice's own line back to her. If that echo added a row, row 1 below
            // would be the echo instead of bob's line.
            PaneDriver.waitFor("bob's line", () -> p.rows().size() == 2);
            assertEquals("ME hi", p.rows().get(0).sender + " " + p.rows().get(0).body);
            assertEquals("bob after", p.rows().get(1).sender + " " + p.rows().get(1).body);
            // The echo is not counted as received, so RX stays at 1.
            assertTrue(p.text(tv_bottom_info).startsWith("TX:1 RX:1"));
        }
    }

    @Test
    public void receivedLineNamingTheNickIsAMention() throws Exception {
        try (XmppPeer bob = new XmppPeer(room)) {
            joinAsAlice(room);
            // "Alice" is capitalised while the nick is "alice", so a mention must match without
            // regard to letter case.
            bob.room.sendMessage("Alice, look");
            PaneDriver.waitFor("bob's line", () -> p.rows().size() == 1);
            assertEquals("bob", p.rows().get(0).sender);
            assertTrue(p.rows().get(0).mentioned);
            assertTrue(p.text(tv_bottom_info).startsWith("TX:0 RX:1"));
        }
    }

    @Test
    public void bottomBarTapListsTheOccupants() throws Exception {
        try (XmppPeer bob = new XmppPeer(room)) {
            joinAsAlice(room);
            p.click(tv_bottom_info);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            // The dialog title uses a dash where the bottom bar uses bars.
            assertEquals("2 ONLINE — XMPP", dialog.getTitle().toString());
            assertTrue(dialog.getMessage().toString().contains("• alice"));
            assertTrue(dialog.getMessage().toString().contains("• bob"));
        }
    }

    @Test
    public void disconnectLeavesTheRoom() throws Exception {
        try (XmppPeer bob = new XmppPeer(room)) {
            joinAsAlice(room);
            // Without this wait, the "alice gone" check below could pass before alice had ever
            // joined.
            PaneDriver.waitFor("alice in the room", () -> bob.hasOccupant("alice"));
            p.click(btn_connect);
            // The status and the count reset on the click itself, with no wait.
            assertEquals("NOT CONNECTED", p.text(tv_status));
            assertTrue(p.text(tv_bottom_info).contains("| 0 ONLINE |"));
            PaneDriver.waitFor("alice gone", () -> !bob.hasOccupant("alice"));
        }
    }

    @Test
    public void changedCertificateIsShownAndTrustedOnRequest() {
        // This pins a fingerprint of 64 hex digits (32 bytes) that the server's certificate will
        // not have, so connecting must report a change. commit writes it before the pane is built
        // and reads the pin.
        RuntimeEnvironment.getApplication().getSharedPreferences("slate_xmpp_tofu", Context.MODE_PRIVATE)
                .edit().putString("pinned_cert_localhost", "CD".repeat(32)).commit();
        p = new PaneDriver();
        p.connect("XMPP", 5222, "alice", room, "alicepw", false);
        PaneDriver.waitFor("the status", () -> p.statuses().stream().anyMatch(
                s -> s.startsWith("Server certificate changed since last connection")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Fingerprints are shown as colon-separated byte pairs, eight per line. The 32 pinned
        // bytes therefore fill four lines, beginning "CD:" eight times and then a line break.
        assertTrue(message, message.contains("Previously:\nCD:CD:CD:CD:CD:CD:CD:CD:\nCD:"));
        // (?s) lets .* cross line breaks. The new fingerprint must follow the same layout in
        // upper-case hex.
        assertTrue(message, message.matches("(?s).*Now:\n([0-9A-F]{2}:){8}\n[0-9A-F]{2}.*"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the certificate only stores it and does not reconnect. settle runs the pending
        // UI work before the status is read.
        PaneDriver.settle();
        assertEquals("Certificate accepted — tap CONNECT to reconnect", p.text(tv_status));
        p.type(et_password, "alicepw");
        // Reconnecting with the newly accepted certificate must now reach the room.
        p.click(btn_connect);
        waitForJoin();
    }
}
