/*
 * Checks plug-in start and stop, the pane's layout and clock, and how the connection settings are
 * saved and restored. Every test builds a fresh PaneDriver and leaves it in p, and the @After hook
 * stops that plug-in. Tests that stop it themselves either set p to null or replace it with a new
 * driver, which then reloads what the last one saved. The clock shows wall time, so clock checks
 * wait a real second and then advance the looper past it.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.galdetix.android.plugintemplate.slatechat.Resources.Id.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import atak.core.ajt;
import atak.core.ajw;

import com.galdetix.android.menu.MapMenuReceiver;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loading the plug-in, its pane and the connection settings. */
@RunWith(RobolectricTestRunner.class)
public class PaneTest {
    PaneDriver p;

    @After
    public void stop() {
        // Tests that already stopped the plug-in set p to null so it isn't stopped twice.
        if (p != null) p.plugin.onStop();
    }

    /** The clock shows the real time: let a real second pass and run the looper past it. */
    private static void secondPasses() throws InterruptedException {
        // The sleep of 1100 ms makes sure the wall-clock second has changed. The 2 s idle then
        // runs the tick that redraws the clock.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void startAddsTheToolbarAndMenuItemsAndStopRemovesThemAndTheClock() throws Exception {
        // The count is taken before start so the check stays relative to items already there.
        int menuItems = MapMenuReceiver.a().getItems().size();
        p = new PaneDriver();
        ajw item = HostExample.ui.getToolbarItems().get(0);
        assertEquals("Slate Chat", item.getTitle());
        assertEquals(Resources.Drawable.ic_launcher, shadowOf(item.getIcon().getDrawable()).getCreatedFromResId());
        assertEquals(menuItems + 1, MapMenuReceiver.a().getItems().size());
        assertNotNull(PaneDriver.navButton());

        // After stop the clock must freeze: the text read now has to match after a full second
        // passes.
        p.plugin.onStop();
        String clock = p.text(tv_clock);
        secondPasses();
        assertEquals(clock, p.text(tv_clock));
        assertTrue(HostExample.ui.getToolbarItems().isEmpty());
        assertEquals(menuItems, MapMenuReceiver.a().getItems().size());
        assertNull(PaneDriver.navButton());
        p = null;
    }

    @Test
    public void toolbarTapShowsThePaneAtHalfSizeWithAClockAndSettingsToggles() throws Exception {
        p = new PaneDriver();
        ajt pane = HostExample.ui.getShownPanes().get(0);
        // Both values must be 0.5, matching the half-size pane in the test name.
        assertEquals(0.5, pane.get(ajt.a));
        assertEquals(0.5, pane.get(ajt.b));
        String clock = p.text(tv_clock);
        // The clock text must be two-digit hours, minutes and seconds with a trailing Z, e.g.
        // 14:05:09Z.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d:\\d\\dZ"));
        secondPasses();
        assertNotEquals(clock, p.text(tv_clock));

        // The bottom toggle hides the settings panel and shows the top toggle and its divider; the
        // top toggle undoes all three.
        p.click(btn_toggle_config_bottom);
        assertEquals(View.GONE, p.view(config_panel).getVisibility());
        assertEquals(View.VISIBLE, p.view(btn_toggle_config_top).getVisibility());
        assertEquals(View.VISIBLE, p.view(divider_toggle_top).getVisibility());
        p.click(btn_toggle_config_top);
        assertEquals(View.VISIBLE, p.view(config_panel).getVisibility());
        assertEquals(View.GONE, p.view(btn_toggle_config_top).getVisibility());
        assertEquals(View.VISIBLE, p.view(btn_toggle_config_bottom).getVisibility());

        // A second toolbar tap must reuse the same pane instead of adding a second one.
        p.open();
        assertEquals(1, HostExample.ui.getShownPanes().size());
        assertEquals(p.pane, HostExample.ui.getShownPanes().get(0).getView());
    }

    @Test
    public void settingsAreSavedOnEveryKeystrokeFollowTheProtocolAndComeBack() {
        p = new PaneDriver();
        p.type(et_server, "localhost");
        p.type(et_nick, "alice");
        p.type(et_channel, "#ops");
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);
        // Five saved values are joined so one assertion checks them all. The port 6667 was never
        // typed, so the default port is saved as well.
        assertEquals("IRC localhost 6667 alice #ops", prefs.getString("last_protocol", "") + " "
                + prefs.getString("last_server", "") + " " + prefs.getString("last_port", "") + " "
                + prefs.getString("last_nick", "") + " " + prefs.getString("last_channel", ""));

        Spinner protocol = p.view(spin_protocol);
        // Index 1 is XMPP, as in PaneDriver.connect. Switching sets the port to 5222, drops the
        // channel's leading '#' and hides the TLS box, and switching back restores 6667 and
        // "#ops".
        protocol.setSelection(1);
        PaneDriver.settle();
        assertEquals("5222 ops", p.text(et_port) + " " + p.text(et_channel));
        assertEquals(View.GONE, p.view(cb_use_tls).getVisibility());
        protocol.setSelection(0);
        PaneDriver.settle();
        assertEquals("6667 #ops", p.text(et_port) + " " + p.text(et_channel));

        // Typing port 6697 turns on TLS by itself.
        p.type(et_port, "6697");
        assertTrue(((CheckBox) p.view(cb_use_tls)).isChecked());
        p.check(cb_auto_plot, true);
        p.plugin.onStop();

        // The new driver must read every value back from preferences, including the TLS and
        // auto-plot boxes.
        p = new PaneDriver();
        assertEquals("localhost 6697 alice #ops", p.text(et_server) + " " + p.text(et_port) + " "
                + p.text(et_nick) + " " + p.text(et_channel));
        assertTrue(((CheckBox) p.view(cb_use_tls)).isChecked());
        assertTrue(((CheckBox) p.view(cb_auto_plot)).isChecked());
        // Unchecking TLS must persist too, even though the port still reads 6697.
        p.check(cb_use_tls, false);
        p.plugin.onStop();
        p = new PaneDriver();
        assertFalse(((CheckBox) p.view(cb_use_tls)).isChecked());
    }
}
