/*
 * End-to-end tests that drive the plug-in pane through PaneDriver against the local IRC servers,
 * with IrcPeer as a second user in #ops. Each test builds a fresh PaneDriver, and stop() calls
 * onStop afterwards. A test that stops the plug-in itself sets p to null so it is not stopped
 * twice. The nick is made unique from the clock and a counter, so repeated runs against a
 * long-lived server do not collide.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.galdetix.android.plugintemplate.slatechat.Resources.Drawable.*;
import static com.galdetix.android.plugintemplate.slatechat.Resources.Id.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import talvator.Slate_Chat.ChatMessage;

/**
 * Chat over IRC against the local ngircd: 127.0.0.1:6667 plain and :6697 TLS, and a second one
 * with the password "opspass" on :6668 (see .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class IrcTest {
    /**
     * Static so it keeps counting across the instances JUnit creates, one per test method.
     */
    static int run = 0;
    /**
     * Example: a clock remainder of 123456 and run 2 give "me1234562".
     */
    final String nick = "me" + (System.nanoTime() % 1_000_000) + run++;
    PaneDriver p;

    @After
    public void stop() {
        // p is null when a test stopped the plug-in itself or never built a driver.
        if (p != null) p.plugin.onStop();
    }

    /** Connects to #ops on 6667 with the peer already in it. */
    private void join(IrcPeer peer) {
        p = new PaneDriver();
        p.connect("IRC", 6667, nick, "#ops", null, true);
        // "2 ONLINE" counts this client and the peer, so the join has finished on this side.
        PaneDriver.waitFor("2 ONLINE", () -> p.text(tv_bottom_info).contains("2 ONLINE"));
        // Consumes the peer's JOIN notice so later awaits start after it.
        peer.await("JOIN");
    }

    @Test
    public void connectNeedsServerPortAndNickAndANumericPort() {
        p = new PaneDriver();
        p.type(et_server, "localhost");
        p.click(btn_connect);
        // With only the server typed, the missing-fields check fails before any port parsing.
        assertEquals("Fill in server, port, and nick first", p.text(tv_status));
        p.type(et_nick, nick);
        p.type(et_port, "abc");
        // All fields are now filled, so the numeric port check is what fails.
        p.click(btn_connect);
        assertEquals("Port must be a number", p.text(tv_status));
        // Neither failure starts a connection, so the button still reads CONNECT.
        assertEquals("CONNECT", p.text(btn_connect));
    }

    @Test
    public void connectJoinsTheChannelAndCountsWhoIsOnline() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            assertEquals("TX:0 RX:0 | 2 ONLINE | IRC", p.text(tv_bottom_info));
            assertEquals("DISCONNECT", p.text(btn_connect));
            // Each status entry pairs text and dot drawable, joined by "@", so both the wording
            // and the colour are checked.
            assertTrue(p.statuses().toString(), p.statuses().contains("Connecting to localhost:6667 @" + dot_amber));
            assertTrue(p.statuses().toString(), p.statuses().contains("Connected — joined #ops @" + dot_green));
        }
    }

    @Test
    public void connectOverTlsAndWithAPassword() {
        p = new PaneDriver();
        p.connect("IRC", 6697, nick, "#ops", null, true);
        assertTrue(((CheckBox) p.view(cb_use_tls)).isChecked());
        // Clicks DISCONNECT to end the TLS link before the password case.
        p.click(btn_connect);

        p.check(cb_use_tls, false);
        p.connect("IRC", 6668, nick, "#ops", "opspass", true);
        // The password field reads empty once the connection is made.
        assertEquals("", p.text(et_password));
        assertEquals("Connected — joined #ops", p.text(tv_status));
    }

    @Test
    public void sendGoesToTheChannelAndShowsAMeRow() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            p.type(et_input, "hello");
            p.click(btn_send);
            // Only the tail is checked, because the sender prefix the server adds varies.
            assertTrue(peer.await("PRIVMSG").endsWith("PRIVMSG #ops :hello"));
            // Only TX moves for the user's own send.
            assertTrue(p.text(tv_bottom_info).startsWith("TX:1 RX:0"));
            ChatMessage row = p.rows().get(0);
            assertEquals("ME hello", row.sender + " " + row.body);
        }
    }

    @Test
    public void receivedLinesAreRowsAndRaiseTheBadgeWhileThePaneIsHidden() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            // The pane is closed first so that arriving rows count toward the nav badge.
            HostExample.ui.closePane(p.plugin.dropDownPane);
            peer.say("first line");
            PaneDriver.waitFor("row 1", () -> p.rows().size() == 1);
            assertEquals(1, PaneDriver.navButton().getBadgeCount());
            // The upper-cased nick checks that mentions ignore case.
            peer.say("hi " + nick.toUpperCase());
            PaneDriver.waitFor("row 2", () -> p.rows().size() == 2);
            assertEquals(2, PaneDriver.navButton().getBadgeCount());
            assertTrue(p.text(tv_bottom_info).startsWith("TX:0 RX:2"));
            assertEquals(peer.nick, p.rows().get(1).sender);
            assertFalse(p.rows().get(0).mentioned);
            assertTrue(p.rows().get(1).mentioned);
            p.open();
            // Reopening the pane clears the badge.
            assertEquals(0, PaneDriver.navButton().getBadgeCount());
        }
    }

    @Test
    public void longPressCopiesARow() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            peer.say("copy me");
            // Waits for a laid-out child view, not just the data row, before reading views from
            // it.
            PaneDriver.waitFor("row", () -> ((RecyclerView) p.view(rv_messages)).getChildCount() == 1);
            View row = ((RecyclerView) p.view(rv_messages)).getChildAt(0);
            assertEquals(p.rows().get(0).time, ((android.widget.TextView) row.findViewById(tv_time)).getText().toString());
            row.performLongClick();
            ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            // The copied text is "sender: body".
            assertEquals(peer.nick + ": copy me", cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void bottomBarTapListsTheOnlineUsersOnlyWhileConnected() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            p = new PaneDriver();
            p.click(tv_bottom_info);
            // Before connecting, a tap on the bar opens no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            p.connect("IRC", 6667, nick, "#ops", null, true);
            PaneDriver.waitFor("2 ONLINE", () -> p.text(tv_bottom_info).contains("2 ONLINE"));
            p.click(tv_bottom_info);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("2 ONLINE — IRC", dialog.getTitle().toString());
            assertTrue(dialog.getMessage().toString().contains("• " + nick));
            assertTrue(dialog.getMessage().toString().contains("• " + peer.nick));

            // A JOIN that lands while the dialog walks the user list does not break the walk.
            java.lang.reflect.Field connection = PluginTemplate.class.getDeclaredField("chatConnection");
            connection.setAccessible(true);
            java.util.Iterator<String> users = ((ChatConnection) connection.get(p.plugin)).getOnlineUsers().iterator();
            try (IrcPeer late = new IrcPeer("late" + nick)) {
                PaneDriver.waitFor("3 ONLINE", () -> p.text(tv_bottom_info).contains("3 ONLINE"));
                // next() must still succeed after a JOIN has changed the set while the iterator
                // was open.
                users.next();
            }
        }
    }

    @Test
    public void disconnectResetsThePaneAndQuits() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            p.click(btn_connect);
            assertEquals("NOT CONNECTED", p.text(tv_status));
            assertEquals("CONNECT", p.text(btn_connect));
            assertTrue(p.text(tv_bottom_info).contains("| 0 ONLINE |"));
            // The nav badge switches to the red dot.
            assertEquals(dot_red_badge, shadowOf(PaneDriver.navButton().getBadgeImage()).getCreatedFromResId());
            // The QUIT must come from this client, whose nick heads the ":nick!" prefix.
            assertTrue(peer.await("QUIT").startsWith(":" + nick + "!"));
        }
    }

    @Test
    public void stopQuitsAndNothingReachesThePaneAfterIt() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + nick)) {
            join(peer);
            p.plugin.onStop();
            assertTrue(peer.await("QUIT").startsWith(":" + nick + "!"));
            String bottom = p.text(tv_bottom_info);
            peer.say("too late");
            // Gives the server time to relay the line; settle then runs any posted UI work before
            // the comparison.
            Thread.sleep(500);
            PaneDriver.settle();
            assertEquals(bottom, p.text(tv_bottom_info));
            assertTrue(p.rows().isEmpty());
            // Already stopped, so stop() must not call onStop again.
            p = null;
        }
    }

    @Test
    public void refusedPortIsReportedAfterEachTryThenTimesOut() {
        p = new PaneDriver();
        // Nothing listens on 6999, so every try is refused.
        p.connect("IRC", 6999, nick, "#ops", null, false);
        PaneDriver.waitFor("the tries", () -> p.statuses().stream()
                .filter(s -> s.startsWith("Connection refused — check the port")).count() == 4);
        // Advances the looper clock 15 s so the timeout fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Connection timed out", p.text(tv_status));
        assertTrue(p.view(btn_connect).isEnabled());
        assertEquals("CONNECT", p.text(btn_connect));
    }

    @Test
    public void changedCertificateIsShownAndTrustedOnRequest() {
        // Pins a made-up 32-byte fingerprint for localhost:6697, so the server's real certificate
        // differs from it.
        RuntimeEnvironment.getApplication().getSharedPreferences("slate_irc_tofu", Context.MODE_PRIVATE)
                .edit().putString("pinned_cert_localhost:6697", "AB".repeat(32)).commit();
        p = new PaneDriver();
        p.connect("IRC", 6697, nick, "#ops", null, false);
        PaneDriver.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertEquals("Server certificate changed", shadowOf(dialog).getTitle().toString());
        // Fingerprints are shown as colon-separated hex pairs, eight per line.
        assertTrue(message, message.contains("Previously:\nAB:AB:AB:AB:AB:AB:AB:AB:\nAB:"));
        assertTrue(message, message.matches("(?s).*Now:\n([0-9A-F]{2}:){8}\n[0-9A-F]{2}.*"));
        // The positive button pins the certificate that was just refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PaneDriver.settle();
        assertEquals("Certificate accepted — tap CONNECT to reconnect", p.text(tv_status));
        // The button still reads CONNECT after the refusal, so this click reconnects using the new
        // pin.
        p.click(btn_connect);
        PaneDriver.waitFor("DISCONNECT", () -> p.text(btn_connect).equals("DISCONNECT"));
    }
}
