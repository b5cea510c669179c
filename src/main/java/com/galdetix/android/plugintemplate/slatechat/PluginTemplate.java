/*
 * Runs a chat client inside a map host app: it builds a drop-down pane, connects to an IRC or XMPP
 * server through ChatConnection, and shows sent and received lines in a list. Any connection
 * callback is re-posted to the main-thread handler. The handler then updates counters, the status
 * text, the colored dots, the navigation badge and the connect button, all from one status-string
 * classifier. Connection fields, the TLS and auto-plot boxes, message-format presets and
 * plot-format settings are kept in the "slate_chat_prefs" SharedPreferences or in PresetStore.
 * Received lines that start with a configured plot prefix can be parsed by PlotParser and sent by
 * PlotSender.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atak.core.aib;
import atak.core.ajr;
import atak.core.ajt;
import atak.core.aju;
import atak.core.ajw;
import atak.core.ajx;
import atak.core.ank;
import atak.core.od;

import talvator.Slate_Chat.ChatMessage;
import talvator.Slate_Chat.PresetStore;
import talvator.Slate_Chat.ChatMapMenuItem;
import talvator.Slate_Chat.PasswordWiper;

import com.atak.plugins.impl.PluginContextProvider;
import com.atak.plugins.impl.PluginLayoutInflater;

import gov.tak.api.plugin.IPlugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Plugin entry point. The constructor only prepares the toolbar item and the connection. onStart
 * registers them with the host, and the views are bound the first time the pane opens. Most view
 * fields stay null until then, which is why many UI helpers check for null before touching a view.
 */
public class PluginTemplate implements IPlugin {

    /**
     * Null until showChatPane first builds it. Every visibility check against paneManager first
     * tests it for null.
     */
    ajt dropDownPane;
    ajw toolbarItem;

    /**
     * Created once in the constructor and never replaced. The same instance is handed to the map
     * menu item in onStart, and bindViews attaches all of its listeners to it.
     */
    private ChatConnection chatConnection;
    private MessageAdapter chatAdapter;

    private RecyclerView messagesView;

    private EditText serverInput;
    private EditText portInput;
    private EditText nickInput;
    private EditText channelInput;
    private EditText messageInput;
    private EditText passwordInput;   // IRC / XMPP password
    private CheckBox usePasswordBox;  // shows/hides passwordInput

    private TextView statusText;
    private TextView linkStateText;
    private TextView bottomStateText;
    private TextView bottomInfoText;
    private TextView clockText;

    private ImageView statusDot;
    private ImageView bottomDot;
    private NestedScrollView contentScroll;

    private Button connectButton;

    /**
     * Bound to the main looper, so every runnable posted here touches views on the UI thread. The
     * connection callbacks, the clock tick and the connect timeout all go through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clockRunnable;
    /**
     * Kept as one field instance so that removeCallbacks can cancel exactly the timeout that
     * postDelayed scheduled, both in toggleConnection and on a new attempt.
     */
    private final Runnable connectTimeout = () -> onConnectTimeout();

    /**
     * Shown by updateStatusBar. sentCount and receivedCount only ever grow. onlineCount is reset
     * to 0 on a manual disconnect and is otherwise set by the online-count callback.
     */
    private int sentCount = 0;
    private int receivedCount = 0;
    private int onlineCount = 0;

    /**
     * Both formats are pinned to UTC with Locale.US, so the "Z" suffix appended by
     * currentTimestamp and the clock tick is accurate whatever the device time zone is.
     */
    private final SimpleDateFormat hourMinuteFormat;
    private final SimpleDateFormat timeFormat;
    private View rootView;
    private View configPanel;
    private TextView toggleTopButton;
    private TextView toggleBottomButton;

    private Spinner protocolSpinner;
    private View dividerTop;

    private static final String LOG_TAG = "SLATE_PREFS";

    private static final String PREF_LAST_PROTOCOL = "last_protocol";
    private static final String PREF_LAST_SERVER = "last_server";
    private static final String PREF_LAST_PORT = "last_port";
    private static final String PREF_LAST_NICK = "last_nick";
    private static final String PREF_LAST_CHANNEL = "last_channel";
    private static final String PREF_AUTO_PLOT = "auto_plot_enabled";
    private static final String PREF_IRC_USE_TLS = "irc_use_tls";

    /**
     * Posted after a new row is added, so the scroll runs once the view has processed the insert,
     * and the new last row is in view.
     */
    private void scrollLogToBottom() {
        contentScroll.fullScroll(View.FOCUS_DOWN);
    }
    /**
     * Positive-button handler of the certificate-changed dialog. It only asks the connection to
     * accept the pending certificate and does not reconnect, so the user is told to press CONNECT
     * again. Both messages fall into the inactive branch of onConnectionStatusChanged, which
     * leaves the button reading CONNECT.
     */
    private void onCertificateTrustClicked(DialogInterface dialog, int which) {
        if (chatConnection.acceptPendingCertificate()) {
            onConnectionStatusChanged("Certificate accepted — tap CONNECT to reconnect");
        } else {
            onConnectionStatusChanged("Could not accept certificate");
        }
    }
    private CheckBox autoPlotBox;

    /**
     * Set to true only while populatePresetSpinner swaps the adapter and the selection. While it
     * is true, the preset listener returns early and does not load a template or persist a
     * selection.
     */
    private boolean suppressPresetSelection = false;
    /**
     * Grows only for messages that arrive while the pane is hidden, and is pushed to the
     * navigation badge each time. showChatPane resets it to 0 when the pane is shown.
     */
    private int unreadCount = 0;
    /**
     * Set to true only by a status that onConnectionStatusChanged classifies as connected. It is
     * cleared by the inactive branch and by a manual disconnect. It decides whether the connect
     * button means connect or disconnect.
     */
    private boolean connected = false;
    /**
     * Never cleared once set. Until the first successful status it keeps the badge without a color
     * dot, and it stops early failures from running the disconnect path.
     */
    private boolean hasConnectedOnce = false;

    private ChatMapMenuItem mapMenuItem;

    /**
     * Fallbacks used both when the prefs hold no value and by the plot RESET button. The stale
     * value is in minutes.
     */
    private static final String DEFAULT_PREFIX = "[SLATECHAT]";
    private static final String DEFAULT_DELIM  = "//";
    private static final int    DEFAULT_STALE  = 10;

    private Spinner presetSpinner;
    private EditText presetNameInput;
    private Button deletePresetButton;

    /** Plot prefix text and the prefixes parsed from it — loaded from prefs or defaults to DEFAULT_PREFIX. */
    private String plotPrefix = DEFAULT_PREFIX;
    /**
     * Must always be derived from plotPrefix by PlotParser.parsePrefixes. Every place that assigns
     * plotPrefix also reparses it, since the incoming-message matcher reads only this list.
     */
    private List<String> plotPrefixes = PlotParser.parsePrefixes(DEFAULT_PREFIX);
    private String plotDelimiter  = DEFAULT_DELIM;
    private int    plotStaleMinutes = DEFAULT_STALE;

    Context pluginContext;
    private View presetNameRow;

    /**
     * This provides access to the ATAK application
     */
    gov.tak.api.plugin.a serviceProvider;

    /**
     * Hosts our pane and toolbar item
     */
    ajr paneManager;

    /**
     * Pulls the plugin Context and the pane manager from the service provider and applies the
     * plugin theme. It then builds the toolbar item whose click opens the chat pane, fixes both
     * time formats to UTC, and creates the connection object. Views are not touched here.
     */
    public PluginTemplate(gov.tak.api.plugin.a serviceProvider) {
        this.serviceProvider = serviceProvider;

        PluginContextProvider pluginContextProvider = (PluginContextProvider) serviceProvider
                .getService(PluginContextProvider.class);

        if (pluginContextProvider != null) {
            pluginContext = pluginContextProvider.getPluginContext();
            pluginContext.setTheme(Resources.Style.TalvaTorTheme);
        }

        // Used for pane visibility, showing the pane and adding or removing the toolbar item.
        // onStart and onStop skip that work when this lookup returned null.
        paneManager = (ajr) serviceProvider.getService(ajr.class);

        // The item's label comes from app_name and its icon is the launcher drawable run through
        // ank.a. The callback set on it calls showChatPane, and the package name is passed to b
        // before a builds the item.
        toolbarItem = new ajw.a(
                pluginContext.getString(Resources.String.app_name),
                (aib) ank.a(pluginContext.getResources()
                        .getDrawable(Resources.Drawable.ic_launcher), Drawable.class, aib.class))
                .a(new ajx() {
                    @Override
                    public void a(ajw item) {
                        showChatPane();

                    }
                }).b(
                        pluginContext.getPackageName()).a();

        this.hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.US);
        this.hourMinuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // One connection object serves both protocols; toggleConnection picks connectIrc or
        // connectXmpp per attempt.
        this.chatConnection = new ChatConnection();

    }

    /**
     * Fills the connection fields from prefs and picks the protocol spinner index, where 0 is IRC
     * and 1 is XMPP. Any saved protocol other than "XMPP", including a missing one, selects IRC.
     * It must run after bindViews has found the inputs and set the spinner adapter.
     */
    private void loadSavedConnectionSettings() {
        android.content.SharedPreferences prefs =
                com.galdetix.android.maps.MapView.getMapView().getContext()
                        .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);

        String savedProtocol = prefs.getString(PREF_LAST_PROTOCOL, "IRC");
        String savedServer   = prefs.getString(PREF_LAST_SERVER, "");
        String savedPort     = prefs.getString(PREF_LAST_PORT, "");
        String savedNick     = prefs.getString(PREF_LAST_NICK, "");
        String savedChannel  = prefs.getString(PREF_LAST_CHANNEL, "");

        Log.d(LOG_TAG, "Loaded: " + savedProtocol + " " + savedServer + ":" + savedPort
                + " " + savedNick + " " + savedChannel);

        serverInput.setText(savedServer);
        portInput.setText(savedPort);
        nickInput.setText(savedNick);
        channelInput.setText(savedChannel);

        if ("XMPP".equals(savedProtocol)) {
            protocolSpinner.setSelection(1);
        } else {
            protocolSpinner.setSelection(0);
        }

        // Fill default port based on saved protocol if port is empty
        if (savedPort.isEmpty()) {
            // Example: nothing saved yet, so the protocol is "IRC" and the port is empty, and 6667
            // is filled in. With a saved "XMPP" and no port, 5222 is used instead.
            String defaultPort = "6667";
            if ("XMPP".equals(savedProtocol)) defaultPort = "5222";
            portInput.setText(defaultPort);
        }
    }

    /**
     * Wall-clock hour and minute in UTC, such as "14:05Z". It labels every chat row.
     */
    private String currentTimestamp() {
        return hourMinuteFormat.format(new Date()) + "Z";
    }

    /**
     * Handles the single connect button. When connected it tears the link down and resets the UI.
     * Otherwise it validates the form, arms a 15-second timeout, saves the settings and starts an
     * IRC or XMPP connect. The password is copied into a char array and wiped afterwards whatever
     * the outcome.
     */
    private void toggleConnection() {
        // The disconnect path cancels any pending timeout first, so a timer from the last attempt
        // cannot later print "Connection timed out" over a deliberate disconnect.
        if (this.connected) {
            handler.removeCallbacks(connectTimeout);
            this.chatConnection.disconnect();
            this.connected = false;
            this.onlineCount = 0;

            if (this.connectButton != null) {
                this.connectButton.setText("CONNECT");
                this.connectButton.setEnabled(true);
            }

            setStatusText("NOT CONNECTED");

            if (this.statusDot != null)
                this.statusDot.setImageResource(Resources.Drawable.dot_inactive);
            if (this.bottomDot != null)
                this.bottomDot.setImageResource(Resources.Drawable.dot_inactive);

            updateStatusBar();
            onDisconnectCleanup();
            updateConnectionBadge();

            return;
        }

        // The channel may be empty. Only server, port and nick are required below.
        final String protocol = this.protocolSpinner.getSelectedItem().toString();
        final String server = this.serverInput.getText().toString().trim();
        final String portStr = this.portInput.getText().toString().trim();
        final String nick = this.nickInput.getText().toString().trim();
        final String channel = this.channelInput.getText().toString().trim();

        // Validation failures go through onConnectionStatusChanged, which lands in the inactive
        // branch and re-enables CONNECT without ever touching the connection.
        if (server.isEmpty() || portStr.isEmpty() || nick.isEmpty()) {
            onConnectionStatusChanged("Fill in server, port, and nick first");
            return;
        }

        // Only the number format is checked here. Example: "66a7" prints "Port must be a number",
        // while "99999" parses and is passed on unchanged.
        final int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ex) {
            onConnectionStatusChanged("Port must be a number");
            return;
        }
        // Always use SSL for XMPP
        final boolean useTls;

        // For IRC the box decides, and a missing box means no TLS. XMPP always connects with TLS.
        if ("XMPP".equals(protocol)) {
            useTls = true;
        } else {
            useTls = useTlsBox != null && useTlsBox.isChecked();
        }
        final boolean usePassword = usePasswordBox.isChecked();
        // Copy password chars into secret array for the connect call
        final char[] secret;
        if (usePassword) {
            final android.text.Editable e = passwordInput.getText();
            // Example: a 6-character password gives a char[6] filled through getChars. An empty
            // field gives null, so connect receives no secret even though the box is checked.
            secret = (e == null || e.length() == 0) ? null : new char[e.length()];
            if (secret != null) e.getChars(0, e.length(), secret, 0);
            // Wipe UI field immediately — secret has our copy
            passwordInput.getText().clear();
        } else {
            secret = null;
        }

        // The button is disabled until a status callback or the timeout re-enables it, so a second
        // tap cannot start a parallel attempt.
        this.connectButton.setEnabled(false);
        this.connectButton.setText("CONNECTING...");

        // The timeout callback is posted on every attempt, in place of an earlier attempt's one
        // (DISCONNECT removes it too), and checks the connected flag only when it fires. A link
        // that came up within the 15 s is left alone. If it did not, the button is reset and
        // "Connection timed out" goes through the normal status path.
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, 15000);

        // Saves the trimmed values, which replace the untrimmed ones the text watchers may have
        // saved while the user typed.
        saveConnectionSettings(protocol, server, portStr, nick, channel);

        // The finally block wipes the array even if connect throws. The connection therefore has
        // to take whatever it needs from secret before the call returns.
        try {
            if ("IRC".equals(protocol)) {
                this.chatConnection.connectIrc(
                        com.galdetix.android.maps.MapView.getMapView().getContext(),
                        server,
                        port,
                        nick,
                        channel,
                        secret,
                        useTls);
            } else {
                this.chatConnection.connectXmpp(
                        this.pluginContext,
                        server,
                        port,
                        nick,
                        secret,
                        channel,
                        nick);
            }
        } finally {
            // Wipe secret character array regardless of connect outcome
            PasswordWiper.wipe(secret);
        }
    }

    /**
     * Sends the trimmed input and echoes it into the log as a row from "ME" at the current UTC
     * time. The TX count and the status bar are updated, and the input is cleared only after the
     * send call. An empty or whitespace-only input does nothing.
     */
    private void sendMessage() {
        String text = this.messageInput.getText().toString().trim();
        if (text.isEmpty())
            return;

        this.chatConnection.sendMessage(text);

        this.sentCount++;
        this.chatAdapter.addItem(new ChatMessage(currentTimestamp(), "ME", text, false, true));

        if (this.contentScroll != null) {
            // Posted rather than run at once, so the scroll happens after the list has laid out
            // the row just added.
            this.contentScroll.post(() -> scrollLogToBottom());
        }

        updateStatusBar();
        this.messageInput.setText("");
    }

    /**
     * Builds the bottom-bar summary, such as "TX:3 RX:12 | 4 ONLINE | IRC". It falls back to "IRC"
     * before the spinner exists or has a selection.
     */
    private void updateStatusBar() {
        String protocol = "IRC";
        if (this.protocolSpinner != null && this.protocolSpinner.getSelectedItem() != null) {
            protocol = this.protocolSpinner.getSelectedItem().toString();
        }

        String status = "TX:" + this.sentCount +
                " RX:" + this.receivedCount +
                " | " + this.onlineCount + " ONLINE" +
                " | " + protocol;

        if (this.bottomInfoText != null) {
            this.bottomInfoText.setText(status);
        }
    }
    /**
     * Rebuilds the preset spinner from PresetStore, reselects the last saved preset (the first
     * entry if that name is gone), hides the new-name row and loads that preset's template into
     * formatInput. Delete is enabled for any preset except "Default". It is called at bind time,
     * when the format editor opens, and after each save or delete.
     */
    private void populatePresetSpinner(EditText formatInput) {
        if (presetSpinner == null) return;

        final List<String> names = PresetStore.getPresetNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                pluginContext, android.R.layout.simple_spinner_item, names) {
            // Styles only the collapsed spinner view: 11sp monospace white text, left-aligned with
            // a 2px left pad. Drop-down rows use the platform layout set below.
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = super.getView(pos, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
                tv.setTypeface(Typeface.MONOSPACE);
                tv.setTextColor(android.graphics.Color.WHITE);
                tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
                tv.setPadding(2, 0, 0, 0);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Raised around setAdapter and setSelection, so the preset listener skips template loading
        // and selection saving while the spinner is being rebuilt.
        suppressPresetSelection = true;
        presetSpinner.setAdapter(adapter);

        // Restore last-selected preset
        String lastName = PresetStore.getSelectedPreset();
        int idx = names.indexOf(lastName);
        // A stored name that no longer exists, such as a deleted preset, gives -1, so the first
        // entry is selected instead.
        if (idx < 0) idx = 0;
        presetSpinner.setSelection(idx);
        suppressPresetSelection = false;

        if (presetNameRow != null) presetNameRow.setVisibility(View.GONE);

        if (deletePresetButton != null) {
            deletePresetButton.setEnabled(!"Default".equals(lastName));
        }

        // Load last-edited template text
        if (formatInput != null) {
            formatInput.setText(PresetStore.getTemplate(lastName));
        }
    }

    /**
     * Writes all five connection fields at once with apply, so the write is asynchronous and does
     * not block the UI thread. It is called from connect, from every text change in the four
     * inputs, and on a protocol change, so the last values are saved even without connecting.
     */
    private void saveConnectionSettings(String protocol, String server, String port, String nick, String channel) {
        android.content.SharedPreferences prefs =
                com.galdetix.android.maps.MapView.getMapView().getContext()
                        .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);

        prefs.edit()
                .putString(PREF_LAST_PROTOCOL, protocol)
                .putString(PREF_LAST_SERVER, server)
                .putString(PREF_LAST_PORT, port)
                .putString(PREF_LAST_NICK, nick)
                .putString(PREF_LAST_CHANNEL, channel)
                .apply();

        Log.d(LOG_TAG, "Saved: " + protocol + " " + server + ":" + port + " " + nick + " " + channel);
    }

    /**
     * Pushes one status string to the three status labels. The bottom one gets it with any
     * user@host reduced to the user part. Each label is skipped while still unbound.
     */
    private void setStatusText(String text) {
        if (this.statusText != null) {
            this.statusText.setText(text);
        }

        if (this.linkStateText != null) {
            this.linkStateText.setText(text);
        }

        if (this.bottomStateText != null) {
            this.bottomStateText.setText(stripNickHost(text));
        }
    }
    /** Strip the host part of user@host addresses from status strings for the bottom bar. */
    private String stripNickHost(String s) {
        if (s == null) return "";
        if (s.contains("@")) {
            int at = s.indexOf('@');
            int before = s.lastIndexOf(' ', at);
            int after = s.indexOf(' ', at);
            if (before >= 0) return s.substring(0, before + 1) + s.substring(before + 1, at)
                    + (after >= 0 ? s.substring(after) : "");
        }
        return s;
    }
    /**
     * Shown when the connection reports a new certificate fingerprint for a host. CANCEL just
     * closes the dialog. TRUST NEW CERTIFICATE goes to onCertificateTrustClicked, which accepts
     * the pending certificate, and the user then has to reconnect by hand.
     */
    private void showCertificateChangedDialog(String host, String oldFp, String newFp) {
        // oldFp/newFp are hex strings; format with colons for readability
        String msg =
                "The security certificate for " + host + " is not the one this " +
                        "device saw before.\n\n" +
                        "This normally means an administrator replaced it. " +
                        "It can also mean something is impersonating the server.\n\n" +
                        "Previously:\n" + formatFingerprint(oldFp) + "\n\n" +
                        "Now:\n" + formatFingerprint(newFp) + "\n\n" +
                        "Check with your administrator before continuing.";

        // Uses the map view's Context rather than the plugin Context for the dialog.
        new AlertDialog.Builder(com.galdetix.android.maps.MapView.getMapView().getContext())
                .setTitle("Server certificate changed")
                .setMessage(msg)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("TRUST NEW CERTIFICATE",
                        (dialog, which) -> onCertificateTrustClicked(dialog, which))
                .show();
    }
    /**
     * Lists the connection's online users, one bullet per line, under a title such as "3 ONLINE —
     * XMPP". Nothing is shown while disconnected or when the set is empty.
     */
    private void showOnlineUsersDialog() {
        if (!this.connected || this.chatConnection == null)
            return;

        java.util.Set<String> users = this.chatConnection.getOnlineUsers();
        if (users.isEmpty())
            return;

        String protocol = "IRC";
        if (this.protocolSpinner != null && this.protocolSpinner.getSelectedItem() != null) {
            protocol = this.protocolSpinner.getSelectedItem().toString();
        }

        StringBuilder sb = new StringBuilder();
        for (String u : users) {
            sb.append("• ").append(u).append("\n");
        }

        // The title count comes from the set itself, so it can differ from the onlineCount shown
        // in the status bar.
        new AlertDialog.Builder(com.galdetix.android.maps.MapView.getMapView().getContext())
                .setTitle(users.size() + " ONLINE — " + protocol)
                .setMessage(sb.toString().trim())
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Opens the chat pane. The first call inflates the layout, binds every view and listener, and
     * builds the pane, so bindViews and the clock start only once. If the pane is not already
     * visible it is shown, and the unread count and its badge go back to zero.
     */
    private void showChatPane() {
        if (this.dropDownPane == null) {
            View templateView = PluginLayoutInflater.inflate(pluginContext,
                    Resources.Layout.chat_dropdown, null);

            // Must run before the pane is built, so that every field the listeners use is set
            // before any event can arrive.
            this.bindViews(templateView);

            // Static field of the nested class ajt.a; the cast keeps it apart from the field ajt.a
            this.dropDownPane = new aju(templateView)
                    .a(ajt.e,
                            ((ajt.a) null).a)
                    .a(ajt.a, 0.5D)
                    .a(ajt.b, 0.5D)
                    .a();
        }

        // When the pane is already visible nothing is reset, so the unread counter keeps only
        // messages that arrived while it was hidden.
        if (!this.paneManager.isPaneVisible(this.dropDownPane)) {
            this.paneManager.showPane(this.dropDownPane, null);
            this.unreadCount = 0;
            setNavBadgeCount(0);

        }
    }

    /**
     * Swaps between the open and closed layouts of the config panel with a delayed transition.
     * When open, the bottom toggle shows and the top toggle and divider hide; when closed, the
     * reverse. Opening also scrolls the content back to the top so the panel can be seen.
     */
    private void toggleConfigPanel() {
        if (this.rootView == null || this.configPanel == null)
            return;

        android.transition.TransitionManager.beginDelayedTransition((ViewGroup) this.rootView);

        boolean isVisible = this.configPanel.getVisibility() == View.VISIBLE;

        if (isVisible) {

            this.configPanel.setVisibility(View.GONE);
            if (this.toggleBottomButton != null) this.toggleBottomButton.setVisibility(View.GONE);
            if (this.toggleTopButton != null) this.toggleTopButton.setVisibility(View.VISIBLE);
            if (this.dividerTop != null) this.dividerTop.setVisibility(View.VISIBLE);

        } else {

            this.configPanel.setVisibility(View.VISIBLE);
            if (this.toggleBottomButton != null) this.toggleBottomButton.setVisibility(View.VISIBLE);
            if (this.toggleTopButton != null) this.toggleTopButton.setVisibility(View.GONE);
            if (this.dividerTop != null) this.dividerTop.setVisibility(View.GONE);

            // Posted so the scroll runs after the panel's new visibility has been laid out.
            if (this.contentScroll != null) {
                this.contentScroll.post(() -> this.contentScroll.fullScroll(View.FOCUS_UP));
            }
        }

    }

    /**
     * Looks up the navigation model under the key "com.slate.chat", passes count to its a and
     * hands it back through d. If the lookup returns null, nothing happens.
     */
    private void setNavBadgeCount(int count) {
        com.galdetix.android.navigation.a navService = com.galdetix.android.navigation.a.a();

        od model = navService.a("com.slate.chat");

        if (model != null) {
            model.a(count);
            navService.d(model);
        }
    }

    /**
     * Refreshes the same navigation model as setNavBadgeCount, choosing one of three states.
     * Before any successful connection b gets null; while connected it gets the green drawable;
     * after a connection has dropped it gets the red drawable. In all three, a receives 0.
     */
    private void updateConnectionBadge() {
        com.galdetix.android.navigation.a navService = com.galdetix.android.navigation.a.a();

        od model = navService.a("com.slate.chat");
        Log.d("SLATE_NAV", "updateConnectionBadge — model: " + model +
                " hasConnectedOnce: " + hasConnectedOnce + " isConnected: " + connected);
        if (model == null)
            return;

        if (!this.hasConnectedOnce) {

            model.a(0);
            model.b(null);
        } else if (this.connected) {
            model.a(0);
            model.b(this.pluginContext.getResources().getDrawable(Resources.Drawable.dot_green_badge));
        } else {
            model.a(0);
            model.b(this.pluginContext.getResources().getDrawable(Resources.Drawable.dot_red_badge));
        }

        navService.d(model);
    }
    /**
     * Bound in bindViews. Its checked state is saved under PREF_IRC_USE_TLS and read only for IRC
     * connects.
     */
    private CheckBox useTlsBox;

    /**
     * The password box is always visible. The TLS box is shown only for IRC, which also turns off
     * the port-based TLS auto-check for XMPP.
     */
    private void updateProtocolUi(String protocol) {
        boolean showTls = "IRC".equals(protocol);

        if (this.usePasswordBox != null) {
            this.usePasswordBox.setVisibility(View.VISIBLE);
        }
        if (this.useTlsBox != null) {
            this.useTlsBox.setVisibility(showTls ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Single place that turns a status string into UI state. The text goes to the labels, then the
     * lowercase form is classified by substring into green (connected), amber (in progress) or
     * inactive. The connected flag, the button, the dots and the badge follow from that class, and
     * the connection is told the result at the end.
     */
    private void onConnectionStatusChanged(String status) {
        setStatusText(status);

        int dotRes;
        String lower = status.toLowerCase(Locale.US);

        // Example: "Connected to server" and "Joined #ops" are green. "Disconnected" and "Not
        // connected" fail the first test. "Connecting..." does not contain "connected", so it
        // falls to the amber branch, as does any status containing "retry".
        if (!lower.contains("disconnect") && !lower.contains("not connected")
                && (lower.contains("connected") || lower.contains("joined") || lower.contains("authenticated"))) {
            dotRes = Resources.Drawable.dot_green;
            this.connected = true;
            this.hasConnectedOnce = true;

            if (this.connectButton != null) {
                this.connectButton.setText("DISCONNECT");
                this.connectButton.setEnabled(true);
            }

            onDisconnectCleanup();
            this.updateConnectionBadge();
        } else if (!lower.contains("connecting") && !lower.contains("retry")) {
            // Example: "Connection timed out", "Port must be a number" and "Certificate accepted —
            // tap CONNECT to reconnect" all land here, which marks the link down and re-enables
            // CONNECT.
            dotRes = Resources.Drawable.dot_inactive;

            this.connected = false;

            if (this.connectButton != null) {
                this.connectButton.setText("CONNECT");
                this.connectButton.setEnabled(true);
            }

            if (this.hasConnectedOnce) {
                onDisconnectCleanup();
                this.updateConnectionBadge();
            }
        } else {
            // Amber leaves the connected flag unchanged, so a retry after a drop does not change
            // it.
            dotRes = Resources.Drawable.dot_amber;

            if (this.connectButton != null) {
                this.connectButton.setText("CONNECTING...");
                this.connectButton.setEnabled(false);
            }
        }

        if (this.statusDot != null)
            this.statusDot.setImageResource(dotRes);
        if (this.bottomDot != null)
            this.bottomDot.setImageResource(dotRes);

        // Keeps the connection's own flag equal to this class's flag after every status, including
        // amber ones, which leave it unchanged.
        if (this.chatConnection != null) {
            this.chatConnection.setConnected(this.connected);
        }
    }

    private void onDisconnectCleanup() {
    }

    /**
     * Runs once, from the first showChatPane. It caches every view, starts the UTC clock, restores
     * the saved settings and wires every listener: form watchers, the protocol and preset
     * spinners, the format and plot editors, and the five connection callbacks. Field order
     * matters here, since loadSavedConnectionSettings needs the inputs and the spinner adapter set
     * first.
     */
    private void bindViews(View root) {
        this.rootView = root;

        this.statusText = root.findViewById(Resources.Id.tv_status);
        this.linkStateText = root.findViewById(Resources.Id.tv_link_state);
        this.bottomStateText = root.findViewById(Resources.Id.tv_bottom_state);
        this.clockText = root.findViewById(Resources.Id.tv_clock);
        this.bottomInfoText = root.findViewById(Resources.Id.tv_bottom_info);
        this.bottomInfoText.setOnClickListener(v -> onBottomInfoClicked(v));

        this.statusDot = root.findViewById(Resources.Id.iv_status_dot);
        this.bottomDot = root.findViewById(Resources.Id.iv_bottom_dot);
        this.contentScroll = root.findViewById(Resources.Id.content_scroll);

        // Reposts itself every 1000 ms, so the clock label shows UTC seconds. onStop removes it
        // through the clockRunnable field.
        this.clockRunnable = new Runnable() {
            @Override
            public void run() {
                if (clockText != null) {
                    clockText.setText(timeFormat.format(new Date()) + "Z");
                }
                handler.postDelayed(this, 1000);
            }
        };
        this.handler.post(this.clockRunnable);

        this.serverInput = root.findViewById(Resources.Id.et_server);
        this.portInput = root.findViewById(Resources.Id.et_port);
        this.nickInput = root.findViewById(Resources.Id.et_nick);
        this.channelInput = root.findViewById(Resources.Id.et_channel);
        this.messageInput = root.findViewById(Resources.Id.et_input);
        passwordInput = root.findViewById(Resources.Id.et_password);
        usePasswordBox = root.findViewById(Resources.Id.cb_use_password);
        this.useTlsBox = root.findViewById(Resources.Id.cb_use_tls);
        // The TLS box reads its start state from prefs and writes each change straight back, apart
        // from the connection-settings save.
        android.content.SharedPreferences tlsPrefs =
                com.galdetix.android.maps.MapView.getMapView().getContext()
                        .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);
        useTlsBox.setChecked(tlsPrefs.getBoolean(PREF_IRC_USE_TLS, false));
        useTlsBox.setOnCheckedChangeListener((b, isChecked) ->
                tlsPrefs.edit().putBoolean(PREF_IRC_USE_TLS, isChecked).apply());
        usePasswordBox.setOnCheckedChangeListener((b, checked) -> onPasswordToggled(b, checked));
        this.autoPlotBox = root.findViewById(Resources.Id.cb_auto_plot);
        android.content.SharedPreferences plotPrefs = com.galdetix.android.maps.MapView.getMapView()
                .getContext()
                .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);
        // The auto-plot box is persisted the same way. handleIncomingMessage reads its checked
        // state directly for each message.
        autoPlotBox.setChecked(plotPrefs.getBoolean(PREF_AUTO_PLOT, false));
        autoPlotBox.setOnCheckedChangeListener((b, isChecked) ->
                plotPrefs.edit().putBoolean(PREF_AUTO_PLOT, isChecked).apply());

        this.configPanel = root.findViewById(Resources.Id.config_panel);
        this.toggleTopButton = root.findViewById(Resources.Id.btn_toggle_config_top);
        this.toggleBottomButton = root.findViewById(Resources.Id.btn_toggle_config_bottom);
        this.dividerTop = root.findViewById(Resources.Id.divider_toggle_top);

        this.toggleTopButton.setOnClickListener(v -> onToggleConfigTop(v));
        this.toggleBottomButton.setOnClickListener(v -> onToggleConfigBottom(v));

        // Entries are fixed in the order IRC then XMPP. loadSavedConnectionSettings relies on
        // those indices, 0 and 1.
        this.protocolSpinner = root.findViewById(Resources.Id.spin_protocol);
        ArrayAdapter adapter = new ArrayAdapter<String>(this.pluginContext,
                android.R.layout.simple_spinner_item, new String[] { "IRC", "XMPP" }) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = super.getView(pos, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
                tv.setTypeface(Typeface.MONOSPACE);
                tv.setTextColor(android.graphics.Color.WHITE);
                tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
                tv.setPadding(2, 0, 0, 0);
                return v;
            }
        };
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        this.protocolSpinner.setAdapter(adapter);

        // The fields are filled before the save watchers below are attached, so restoring the
        // values does not trigger a save of each field.
        loadSavedConnectionSettings();

        // Applies protocol-dependent visibility right away, since the item-selected listener is
        // not attached yet.
        updateProtocolUi(protocolSpinner.getSelectedItem().toString());

        // Saves all five settings after any edit to any of the four inputs. The values are
        // untrimmed and the current spinner protocol is included.
        TextWatcher saveWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                saveConnectionSettings(
                        protocolSpinner.getSelectedItem().toString(),
                        serverInput.getText().toString(),
                        portInput.getText().toString(),
                        nickInput.getText().toString(),
                        channelInput.getText().toString());
            }
        };
        this.serverInput.addTextChangedListener(saveWatcher);
        this.portInput.addTextChangedListener(saveWatcher);
        this.nickInput.addTextChangedListener(saveWatcher);
        this.channelInput.addTextChangedListener(saveWatcher);
        // Auto-check TLS for well-known secure ports
        this.portInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Only checks the box, never clears it. It does nothing while the box is hidden
                // (XMPP) or already checked. Example: typing 6697 on IRC turns TLS on, and
                // changing back to 6667 leaves it on.
                if (useTlsBox == null || useTlsBox.getVisibility() != View.VISIBLE)
                    return;
                String p = s.toString().trim();
                if (("6697".equals(p) || "6670".equals(p)) && !useTlsBox.isChecked()) {
                    useTlsBox.setChecked(true);
                }
            }
        });
        // A protocol change first switches the visible options. It then swaps the port only if it
        // is empty or still the other protocol's default, adjusts the channel's leading '#' and
        // saves everything with the new protocol.
        this.protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                String selectedProtocol = protocolSpinner.getSelectedItem().toString();
                updateProtocolUi(selectedProtocol);

                // Update default port and channel prefix based on protocol
                String currentPort = portInput.getText().toString().trim();

                // Example: going from XMPP with port 5222 and channel "ops" gives port 6667 and
                // channel "#ops", with the cursor at the end. A custom port such as 7000 is left
                // alone.
                if ("IRC".equals(selectedProtocol)) {
                    // Switch to IRC defaults if port is empty or still an XMPP default
                    if (currentPort.isEmpty() || currentPort.equals("5222")) {
                        portInput.setText("6667");
                    }
                    // Ensure channel starts with #
                    String chan = channelInput.getText().toString();
                    if (chan.isEmpty()) {
                        channelInput.setText("#");
                        channelInput.setSelection(1);
                    } else if (!chan.startsWith("#")) {
                        channelInput.setText("#" + chan);
                        channelInput.setSelection(channelInput.getText().length());
                    }
                } else {
                    // Switch to XMPP defaults if port is empty or still an IRC default
                    if (currentPort.isEmpty() || currentPort.equals("6667")) {
                        portInput.setText("5222");
                    }
                    // Strip leading # from channel for XMPP
                    String chan = channelInput.getText().toString();
                    // Only one leading '#' is removed. Example: "#ops" becomes "ops" and "##ops"
                    // becomes "#ops".
                    if (chan.startsWith("#")) {
                        channelInput.setText(chan.substring(1));
                        channelInput.setSelection(channelInput.getText().length());
                    }
                }

                // Save protocol selection
                saveConnectionSettings(
                        selectedProtocol,
                        serverInput.getText().toString(),
                        portInput.getText().toString(),
                        nickInput.getText().toString(),
                        channelInput.getText().toString()
                );
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        this.messagesView = root.findViewById(Resources.Id.rv_messages);
        this.chatAdapter = new MessageAdapter(new ArrayList<ChatMessage>());
        this.messagesView.setLayoutManager(new LinearLayoutManager(this.pluginContext));
        this.messagesView.setAdapter(chatAdapter);
        // The list sits inside the NestedScrollView, which does the scrolling. That is why new
        // rows are brought into view with contentScroll.fullScroll rather than by scrolling the
        // list.
        this.messagesView.setNestedScrollingEnabled(false);

        this.connectButton = root.findViewById(Resources.Id.btn_connect);
        Button sendButton = root.findViewById(Resources.Id.btn_send);

        this.connectButton.setOnClickListener(v -> onConnectClicked(v));

        sendButton.setOnClickListener(v -> onSendClicked(v));

        // Each connection callback only re-posts its arguments to the main handler, so the work
        // reaches views on the UI thread whatever thread the connection reported from.
        this.chatConnection.setOnMessageListener((sender, text, mentioned) ->  postIncomingMessage(sender, text, mentioned));

        this.chatConnection.setOnEchoListener((line, containsNick) ->  postLocalEcho(line, containsNick));

        this.chatConnection.setOnStatusListener((status) ->  postStatus(status));

        this.chatConnection.setOnOnlineCountListener((count) ->  postOnlineCount(count));

        this.chatConnection.setOnCertificateChangedListener((host, oldFp, newFp) ->  postCertificateChanged(host, oldFp, newFp));

        // ---- Preset system ----

        final EditText formatInput = root.findViewById(Resources.Id.et_format_template);
        final View formatEditorPanel = root.findViewById(Resources.Id.format_editor_panel);
        Button editFormatButton = root.findViewById(Resources.Id.btn_edit_format);
        Button saveFormatButton = root.findViewById(Resources.Id.btn_save_format);
        Button resetFormatButton = root.findViewById(Resources.Id.btn_reset_format);

        presetSpinner = root.findViewById(Resources.Id.spin_format_preset);
        presetNameInput = root.findViewById(Resources.Id.et_preset_name);
        presetNameRow = root.findViewById(Resources.Id.preset_name_row);
        deletePresetButton = root.findViewById(Resources.Id.btn_delete_preset);

        // Initialize preset spinner with saved selection and load its template
        populatePresetSpinner(formatInput);

        // Wire preset spinner selection
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first check skips changes made by populatePresetSpinner. A null selection,
                // with an empty adapter, is ignored too.
                if (suppressPresetSelection) return;
                String selected = (String) presetSpinner.getSelectedItem();
                if (selected == null) return;

                android.transition.TransitionManager.beginDelayedTransition(
                        (ViewGroup) rootView);

                // "+ NEW" opens the name row and starts from the Default template. The selected
                // preset in the store is left as it was until SAVE creates the new one.
                if ("+ NEW".equals(selected)) {
                    // Show name input, start from the Default template
                    presetNameRow.setVisibility(View.VISIBLE);
                    presetNameInput.setText("");
                    formatInput.setText(PresetStore.getTemplate("Default"));
                    deletePresetButton.setEnabled(false);
                } else {
                    // Hide name input, load the selected preset
                    presetNameRow.setVisibility(View.GONE);
                    // Choosing a real preset loads its template and at once records it as the
                    // selected one, so the next rebuild of the spinner reselects it.
                    String template = PresetStore.getTemplate(selected);
                    formatInput.setText(template);
                    PresetStore.setSelectedPreset(selected);
                    deletePresetButton.setEnabled(!"Default".equals(selected));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // FORMAT button — show/hide editor panel
        editFormatButton.setOnClickListener(v -> onEditFormat(formatEditorPanel, formatInput, v));

        // SAVE button — save to current or new preset
        saveFormatButton.setOnClickListener(v -> onSavePreset(formatInput, formatEditorPanel, v));

        // DELETE button
        deletePresetButton.setOnClickListener(v -> onDeletePreset(formatInput, v));

        // RESET — restore built-in preset content, or note custom presets have no reset
        resetFormatButton.setOnClickListener(v -> onResetFormat(formatInput, v));

        // ── Plot format editor ────────────────────────────────────────────────
        final View plotFormatEditorPanel = root.findViewById(Resources.Id.plot_format_editor_panel);
        final EditText plotPrefixInput = root.findViewById(Resources.Id.et_plot_prefix);
        final EditText plotDelimInput = root.findViewById(Resources.Id.et_plot_delim);
        final EditText plotStaleInput = root.findViewById(Resources.Id.et_plot_stale);
        Button editPlotFormatButton = root.findViewById(Resources.Id.btn_edit_plot_format);
        Button savePlotFormatButton = root.findViewById(Resources.Id.btn_save_plot_format);
        Button resetPlotFormatButton = root.findViewById(Resources.Id.btn_reset_plot_format);

        // Plot settings are read once here, replacing the defaults set at construction. Until the
        // pane is first opened, the defaults apply.
        android.content.SharedPreferences plotPrefsRef = com.galdetix.android.maps.MapView.getMapView()
                .getContext()
                .getSharedPreferences("slate_chat_prefs", Context.MODE_PRIVATE);
        plotPrefix = plotPrefsRef.getString("plot_prefix", DEFAULT_PREFIX);
        plotPrefixes = PlotParser.parsePrefixes(plotPrefix);
        plotDelimiter = plotPrefsRef.getString("plot_delim", DEFAULT_DELIM);
        plotStaleMinutes = plotPrefsRef.getInt("plot_stale_min", DEFAULT_STALE);

        editPlotFormatButton.setOnClickListener(v ->
                onEditPlotFormat(plotFormatEditorPanel, plotPrefixInput, plotDelimInput, plotStaleInput, v));

        savePlotFormatButton.setOnClickListener(v ->
                onSavePlotFormat(plotPrefixInput, plotDelimInput, plotStaleInput, plotPrefsRef, plotFormatEditorPanel, v));

        // Only the three inputs are filled. Nothing is applied or persisted until SAVE, so closing
        // the editor keeps the old settings.
        resetPlotFormatButton.setOnClickListener(v -> {
            // Fill fields with defaults in the UI; SAVE persists them.
            plotPrefixInput.setText(DEFAULT_PREFIX);
            plotDelimInput.setText(DEFAULT_DELIM);
            plotStaleInput.setText(String.valueOf(DEFAULT_STALE));
        });
    }

    /**
     * Puts a colon between hex pairs and starts a new line after every 8 pairs (16 chars).
     * Example: a 32-character hex string gives two lines of 8 pairs, with the first line ending in
     * ':' before the break. An odd length leaves a single final char. Null or empty gives
     * "(none)".
     */
    private String formatFingerprint(String hex) {
        if (hex == null || hex.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) sb.append(':');
            if (i > 0 && (i % 16) == 0) sb.append('\n');
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    private void onBottomInfoClicked(View v) {
        showOnlineUsersDialog();
    }

    /**
     * Called from the connection's message listener. The message is handed to
     * handleIncomingMessage on the main thread.
     */
    private void postIncomingMessage(String sender, String text, boolean mentioned) {
        handler.post(() -> handleIncomingMessage(sender, text, mentioned));
    }

    private void scrollLogToBottomAfterOutgoing() {
        contentScroll.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Logs a line echoed back by the connection as an outgoing "ME" row. The TX count and status
     * bar are updated just as in sendMessage.
     */
    private void appendOutgoingMessage(String line) {
        this.sentCount++;

        this.chatAdapter.addItem(new ChatMessage(currentTimestamp(), "ME", line, false, true));

        if (this.contentScroll != null) {
            this.contentScroll.post(() -> scrollLogToBottomAfterOutgoing());
        }

        updateStatusBar();
    }

    /**
     * containsNick is not used here; every echoed line is shown as outgoing.
     */
    private void postLocalEcho(String line, boolean containsNick) {
        handler.post(() -> appendOutgoingMessage(line));
    }

    private void applyStatus(String status) {
        onConnectionStatusChanged(status);
    }

    /**
     * Routes every connection status through the main-thread classifier in
     * onConnectionStatusChanged.
     */
    private void postStatus(String status) {
        handler.post(() -> applyStatus(status));
    }

    /**
     * Stores the count reported by the connection and redraws the bottom bar.
     */
    private void setOnlineCount(int count) {
        this.onlineCount = count;
        updateStatusBar();
    }

    private void postOnlineCount(int count) {
        handler.post(() -> setOnlineCount(count));
    }

    private void showCertificateChanged(String host, String oldFp, String newFp) {
        showCertificateChangedDialog(host, oldFp, newFp);
    }

    /**
     * The dialog is built on the main thread, since AlertDialog must be created and shown there.
     */
    private void postCertificateChanged(String host, String oldFp, String newFp) {
        handler.post(() -> showCertificateChanged(host, oldFp, newFp));
    }

    /**
     * Shows or hides the password field with a transition. Unchecking also clears any typed
     * password, so a hidden field never holds one for the next connect.
     */
    private void onPasswordToggled(CompoundButton button, boolean checked) {
        android.transition.TransitionManager.beginDelayedTransition((ViewGroup) this.rootView);
        passwordInput.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (!checked) passwordInput.setText("");
    }

    /**
     * Toggles the format editor. Opening first rebuilds the preset spinner, so it shows the
     * store's current presets and the saved selection, with its template.
     */
    private void onEditFormat(View formatEditorPanel, EditText formatInput, View v) {
        android.transition.TransitionManager.beginDelayedTransition((ViewGroup) this.rootView);

        if (formatEditorPanel.getVisibility() == View.VISIBLE) {
            formatEditorPanel.setVisibility(View.GONE);
            return;
        }

        populatePresetSpinner(formatInput);
        formatEditorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the editor text as a preset. A "+ NEW" entry needs a non-empty, unused name; otherwise
     * a toast explains and nothing is saved. Any other selection overwrites that preset's
     * template. Either way, the saved name becomes the selected one.
     */
    private void onSavePreset(EditText formatInput, View formatEditorPanel, View v) {
        String content = formatInput.getText().toString();
        String selected = (String) presetSpinner.getSelectedItem();

        if ("+ NEW".equals(selected)) {
            // Creating a new preset — require a non-empty name
            String newName = presetNameInput.getText().toString().trim();
            if (newName.isEmpty()) {
                android.widget.Toast.makeText(com.galdetix.android.maps.MapView.getMapView().getContext(),
                        "Enter a name for the new preset", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // Stops a new preset from silently overwriting an existing one of the same name, such
            // as "Default".
            if (PresetStore.exists(newName)) {
                android.widget.Toast.makeText(com.galdetix.android.maps.MapView.getMapView().getContext(),
                        "A preset named \"" + newName + "\" already exists", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            PresetStore.savePreset(newName, content);
            PresetStore.setSelectedPreset(newName);
            android.widget.Toast.makeText(com.galdetix.android.maps.MapView.getMapView().getContext(),
                    "Saved preset: " + newName, android.widget.Toast.LENGTH_SHORT).show();
        } else {
            // Updating an existing preset
            PresetStore.savePreset(selected, content);
            PresetStore.setSelectedPreset(selected);
            android.widget.Toast.makeText(com.galdetix.android.maps.MapView.getMapView().getContext(),
                    "Updated preset: " + selected, android.widget.Toast.LENGTH_SHORT).show();
        }

        // The rebuild picks up a new name and selects it, then the editor closes.
        populatePresetSpinner(formatInput);
        formatEditorPanel.setVisibility(View.GONE);
    }

    /**
     * Confirm-button handler of the delete dialog. After the delete the spinner is rebuilt, which
     * falls back to the first preset if the deleted one was selected.
     */
    private void deletePresetNamed(String name, EditText formatInput, DialogInterface dialog,
            int which) {

        PresetStore.deletePreset(name);
        populatePresetSpinner(formatInput);
    }

    /**
     * Offers a confirmation dialog for the selected preset. Nothing happens for "+ NEW", "Default"
     * or an empty spinner, so Default cannot be removed from here.
     */
    private void onDeletePreset(EditText formatInput, View v) {
        String selected = (String) presetSpinner.getSelectedItem();
        if (selected == null ||
                "+ NEW".equals(selected) ||
                "Default".equals(selected)) return;

        new AlertDialog.Builder(com.galdetix.android.maps.MapView.getMapView().getContext())
                .setTitle("Delete preset")
                .setMessage("Delete \"" + selected + "\"?")
                .setPositiveButton("DELETE",
                        (dialog, which) -> deletePresetNamed(selected, formatInput, dialog, which))
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Puts the built-in text back into the editor without saving it. "+ NEW" gets the fixed
     * starting template; any other name asks PresetStore for a built-in version. A null result
     * means a custom preset, which gets a toast instead.
     */
    private void onResetFormat(EditText formatInput, View v) {
        String selected = (String) presetSpinner.getSelectedItem();

        String template;
        if ("+ NEW".equals(selected)) {
            // A new preset resets to the built-in starting template
            template = "{callsign} // {affil} // {type} // {grid} // {elev} // {loc_error} // {modifiers} // Remarks: {remarks}";
        } else {
            template = PresetStore.getBuiltInTemplate(selected);
        }

        if (template != null) {
            formatInput.setText(template);
        } else {
            android.widget.Toast.makeText(com.galdetix.android.maps.MapView.getMapView().getContext(),
                    "\"" + selected + "\" is a custom preset — nothing to reset to",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the plot-format editor. Opening refills the three inputs from the values in use,
     * which throws away any unsaved edits from an earlier opening.
     */
    private void onEditPlotFormat(View plotFormatEditorPanel, EditText plotPrefixInput,
            EditText plotDelimInput, EditText plotStaleInput, View v) {
        android.transition.TransitionManager.beginDelayedTransition((ViewGroup) this.rootView);

        if (plotFormatEditorPanel.getVisibility() == View.VISIBLE) {
            plotFormatEditorPanel.setVisibility(View.GONE);
            return;
        }

        plotPrefixInput.setText(plotPrefix);
        plotDelimInput.setText(plotDelimiter);
        plotStaleInput.setText(String.valueOf(plotStaleMinutes));
        plotFormatEditorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Applies and persists the plot settings. Prefix and delimiter change only as a pair, and only
     * when both are non-empty after trimming. The stale time changes only to a positive integer.
     * The values in use are then written, whether or not they changed, and the panel closes.
     */
    private void onSavePlotFormat(EditText plotPrefixInput, EditText plotDelimInput, EditText plotStaleInput,
            android.content.SharedPreferences plotPrefsRef, View plotFormatEditorPanel, View v) {
        String newPrefix = plotPrefixInput.getText().toString().trim();
        String newDelim = plotDelimInput.getText().toString().trim();
        String newStaleStr = plotStaleInput.getText().toString().trim();

        // Example: the prefix "[PLOT]" with an empty delimiter changes neither, so the old pair
        // stays.
        if (!newPrefix.isEmpty() && !newDelim.isEmpty()) {
            plotPrefix = newPrefix;
            plotPrefixes = PlotParser.parsePrefixes(newPrefix);
            plotDelimiter = newDelim;
        }

        // Example: "0", "-5" or "abc" keep the old minutes, while "30" sets 30.
        int newStale = plotStaleMinutes;
        try {
            if (!newStaleStr.isEmpty()) {
                int minutes = Integer.parseInt(newStaleStr);
                if (minutes > 0) newStale = minutes;
            }
        } catch (NumberFormatException ignored) {

        }
        plotStaleMinutes = newStale;

        plotPrefsRef.edit()
                .putString("plot_prefix", plotPrefix)
                .putString("plot_delim", plotDelimiter)
                .putInt("plot_stale_min", plotStaleMinutes)
                .apply();

        plotFormatEditorPanel.setVisibility(View.GONE);
    }

    private void onToggleConfigTop(View v) {
        toggleConfigPanel();
    }

    private void onToggleConfigBottom(View v) {
        toggleConfigPanel();
    }

    private void onConnectClicked(View v) {
        toggleConnection();
    }

    private void onSendClicked(View v) {
        sendMessage();
    }

    private void scrollLogToBottomAfterIncoming() {
        contentScroll.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Main-thread handling of a received line. It adds the row with the sender and the mention
     * flag, bumps RX, and adds to the unread badge if the pane is hidden. If auto-plot is on and
     * the text starts with a configured prefix, it parses the text and sends a plot marked with
     * the sender and the stale time.
     */
    private void handleIncomingMessage(String sender, String text, boolean mentioned) {
        this.receivedCount++;
        this.chatAdapter.addItem(new ChatMessage(currentTimestamp(), sender, text, mentioned, false));

        if (this.contentScroll != null) {
            this.contentScroll.post(() -> scrollLogToBottomAfterIncoming());
        }

        updateStatusBar();

        // A pane that has never been built counts as hidden, so messages that arrive before the
        // first open also add to the badge.
        boolean paneVisible = this.dropDownPane != null && this.paneManager.isPaneVisible(this.dropDownPane);
        if (!paneVisible) {
            this.unreadCount++;
            setNavBadgeCount(this.unreadCount);
        }

        // The prefix match runs for every message, but parsing only when the box is checked. A
        // parse result of null means no plot is sent.
        String matchedPrefix = PlotParser.findMatchingPrefix(text, plotPrefixes);
        if (autoPlotBox.isChecked() && matchedPrefix != null) {
            PlotParser.ParsedPlot plot = PlotParser.parse(
                    text, matchedPrefix, plotDelimiter);
            if (plot != null) {
                PlotSender.send(plot, plotStaleMinutes, sender);
            }
        }
    }
    /**
     * Fires 15 s after a connect attempt. It acts only if no status has set connected by then: it
     * resets the button and sends "Connection timed out" through the normal status path, which
     * leaves the link marked down.
     */
    private void onConnectTimeout() {
        if (!connected && this.connectButton != null) {
            this.connectButton.setText("CONNECT");
            this.connectButton.setEnabled(true);
            onConnectionStatusChanged("Connection timed out");
        }
    }

    /**
     * Adds the toolbar item and the map menu item with the host. Both are skipped if no pane
     * manager was found. The menu item is created once and keeps the same connection for later
     * starts.
     */
    public void onStart() {
        if (paneManager == null) {
            return;
        }
        paneManager.addToolbarItem(this.toolbarItem);

        if (mapMenuItem == null)
            mapMenuItem = new ChatMapMenuItem(pluginContext, chatConnection);
        com.galdetix.android.menu.MapMenuReceiver.a().a(mapMenuItem);
    }

    /**
     * Stops the clock and removes the toolbar and menu items. It then calls shutdown on the
     * connection, followed by disconnect.
     */
    public void onStop() {
        if (handler != null && clockRunnable != null) {
            handler.removeCallbacks(clockRunnable);
        }

        if (paneManager != null) {
            paneManager.removeToolbarItem(this.toolbarItem);
        }

        if (mapMenuItem != null)
            com.galdetix.android.menu.MapMenuReceiver.a().b(mapMenuItem);

        if (chatConnection != null) {
            chatConnection.shutdown();
            this.chatConnection.disconnect();
        }
    }

}
