/*
 * Test harness that runs the plug-in inside a Robolectric activity and dumps its pane as text.
 * startPlugin is shared with the other tests. IrcTest closes panes through the static ui it leaves
 * behind, so each start replaces the previous one. run performs one open-and-print cycle and then
 * stops the plug-in.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atak.core.ajr;
import atak.core.ajw;

import com.galdetix.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host under Robolectric. It gives the map view a context, builds the
 * service controller (plug-in context = the application, the UI service), constructs the
 * plug-in, starts it, taps its toolbar item and prints what the pane shows.
 * Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The UI service of the last start. */
    static ajr ui;

    static PluginTemplate startPlugin() {
        // setup() runs the activity through its creation and resume steps so it can host views.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout root = new android.widget.FrameLayout(host);
        host.setContentView(root);
        // The instance is not kept here; plug-in code reaches it through MapView.getMapView(), as
        // PresetStore does.
        new MapView(host);
        ui = new ajr(root);
        // The application, not the activity, is passed as the plug-in context, together with the
        // ui built on root.
        PluginTemplate plugin = new PluginTemplate(
                new gov.tak.api.plugin.a(RuntimeEnvironment.getApplication(), ui));
        plugin.onStart();
        return plugin;
    }

    @Test
    public void run() {
        PluginTemplate plugin = startPlugin();
        // get(0) throws if the plug-in registered no toolbar item.
        ajw item = ui.getToolbarItems().get(0);
        System.out.println("Toolbar item: " + item.getTitle() + " (" + item.getIdentifier() + ")");
        ui.tapToolbarItem(item.getIdentifier());
        // Advances the main looper 100 ms so the posted work behind the tap runs before the pane
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View pane = ui.getShownPanes().get(0).getView();
        System.out.println("Pane " + pane.getWidth() + "x" + pane.getHeight() + " of screen "
                + pane.getResources().getDisplayMetrics().widthPixels + "x"
                + pane.getResources().getDisplayMetrics().heightPixels);
        print(pane);
        // Stops the plug-in here, as IrcTest's @After does for its own tests.
        plugin.onStop();
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty text field prints its hint in brackets, so input fields can be told apart.
            System.out.println("  " + v.getClass().getSimpleName() + ": " + tv.getText()
                    + (tv.getText().length() == 0 && tv.getHint() != null ? "[" + tv.getHint() + "]" : ""));
        } else if (v instanceof android.widget.Spinner) {
            System.out.println("  Spinner: " + ((android.widget.Spinner) v).getSelectedItem());
        }
        if (v instanceof ViewGroup) {
            // Depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
