/*
 * Drives the chat pane in Robolectric the way a user would, so tests can read results from the
 * widgets. The field initializer starts the plug-in and the constructor taps the toolbar, then
 * keeps the pane's root view for every id lookup. Each input helper changes one widget and then
 * calls settle, which runs the main looper for 10 ms so listeners and posted work finish before
 * the test reads anything. A watcher on the status line records each status with the resource id
 * of its dot. waitFor adds real sleeps between settles so that work done on socket threads can
 * reach the looper.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Drives the plug-in as a user would, after the host example's start and toolbar tap. */
class PaneDriver {
    /**
     * Field initializers run before the constructor body, so the plug-in is already started when
     * open() taps its toolbar item.
     */
    final PluginTemplate plugin = HostExample.startPlugin();
    final View pane;
    private final List<String> statuses = new ArrayList<>();
    private String shownStatus;

    PaneDriver() {
        // The tap comes first, so the view read on the next line is the one that tap shows.
        open();
        pane = plugin.dropDownPane.getView();
        ((TextView) view(Resources.Id.tv_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // A status sets its dot after its text, so the dot still shows the one before.
                if (shownStatus != null) statuses.add(shownStatus + " @" + dot());
                // The newest status is held back rather than listed until a later change or a call
                // to statuses(), because its dot may not be set yet. For example, with "A" then
                // "B", the arrival of "B" lists "A @<A's dot>".
                shownStatus = s.toString();
            }
        });
    }

    /** Every status line shown so far, each with the id of the dot drawn beside it. */
    List<String> statuses() {
        // The copy keeps callers from changing the record. The pending status is then added with
        // the dot as it is now, which by this time belongs to it.
        List<String> all = new ArrayList<>(statuses);
        if (shownStatus != null) all.add(shownStatus + " @" + dot());
        return all;
    }

    void open() {
        HostExample.ui.tapToolbarItem("com.slate.chat");
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) pane.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        settle();
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    void check(int id, boolean checked) {
        ((CheckBox) view(id)).setChecked(checked);
        settle();
    }

    int dot() {
        // The Robolectric shadow reports which resource the drawable was loaded from, so tests can
        // compare it with Resources.Drawable ids.
        return shadowOf(((ImageView) view(Resources.Id.iv_status_dot)).getDrawable()).getCreatedFromResId();
    }

    /** Fills the settings and taps CONNECT; waits for the link when join is true. */
    void connect(String protocol, int port, String nick, String channel, String password, boolean join) {
        ((android.widget.Spinner) view(Resources.Id.spin_protocol)).setSelection("XMPP".equals(protocol) ? 1 : 0);
        // The protocol change rewrites the port and channel (PaneTest shows 5222 and "ops"), so it
        // has to settle before those fields are typed or the typed values would be overwritten.
        settle();
        type(Resources.Id.et_server, "localhost");
        type(Resources.Id.et_port, String.valueOf(port));
        type(Resources.Id.et_nick, nick);
        type(Resources.Id.et_channel, channel);
        // The box is set before the password field is filled, and the field is typed only when a
        // password is given.
        check(Resources.Id.cb_use_password, password != null);
        if (password != null) type(Resources.Id.et_password, password);
        click(Resources.Id.btn_connect);
        // The label flips to DISCONNECT once the link is up, so joining callers block here for up
        // to about 20 s.
        if (join) waitFor("DISCONNECT", () -> text(Resources.Id.btn_connect).equals("DISCONNECT"));
    }

    /** The rows of the chat log, oldest first. */
    @SuppressWarnings("unchecked")
    List<talvator.Slate_Chat.ChatMessage> rows() {
        try {
            // The adapter keeps its rows in a private field, so they are read by reflection
            // instead of through views.
            java.lang.reflect.Field items = MessageAdapter.class.getDeclaredField("items");
            items.setAccessible(true);
            return (List<talvator.Slate_Chat.ChatMessage>) items.get(
                    ((androidx.recyclerview.widget.RecyclerView) view(Resources.Id.rv_messages)).getAdapter());
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an AssertionError, not as a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static atak.core.od navButton() {
        return com.galdetix.android.navigation.a.a().a("com.slate.chat");
    }

    /** Runs the main looper in small steps for up to 20 s of real time until done. */
    static void waitFor(String what, BooleanSupplier done) {
        // The condition is tested before any sleep, so a state that is already true returns at
        // once. After more than 2000 rounds of at least 10 ms each, the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 2000) fail("timed out waiting for " + what);
            try {
                // A real sleep lets network threads move on, and settle then runs whatever they
                // posted to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The looper clock advances by 10 ms and only tasks due by then run; later delayed tasks
        // stay queued.
        main.idleFor(Duration.ofMillis(10));
    }
}
