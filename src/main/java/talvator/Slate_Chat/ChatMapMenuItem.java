/*
 * Menu action that turns a selected map item into a chat line. It checks the pane's connected
 * flag, then formats the item with the currently selected preset's template from PresetStore. It
 * logs the result and hands it to ChatConnection.sendWithEcho, which sends it and echoes it.
 */
package talvator.Slate_Chat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.galdetix.android.menu.MapMenuReceiver;
import com.galdetix.android.plugintemplate.slatechat.ChatConnection;

/**
 * The map item menu entry that shares a map item into the chat. The item is formatted with the
 * selected report preset and sent to the channel or room; ChatConnection echoes the line back as a
 * "ME" row. Nothing is sent while the pane shows no link.
 */
public class ChatMapMenuItem implements MapMenuReceiver.Item {

    private static final String LOG_TAG = "SLATE_SHARE";

    private final Context context;
    private final ChatConnection chatConnection;

    public ChatMapMenuItem(Context context, ChatConnection chatConnection) {
        this.context = context;
        this.chatConnection = chatConnection;
    }

    @Override
    public void onSelected(com.galdetix.android.maps.am mapItem) {
        // Reads only the flag the pane keeps, not the client's own state.
        if (!chatConnection.isConnected()) {
            Toast.makeText(context, "Not connected — tap CONNECT first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The selection is read at every tap, so a newly chosen preset applies to the next share;
        // after the selected preset is deleted this falls back to "Default".
        String line = CotFormatter.formatWithTemplate(mapItem,
                PresetStore.getTemplate(PresetStore.getSelectedPreset()));
        Log.d(LOG_TAG, "Sharing " + mapItem.getUID() + ": " + line);
        chatConnection.sendWithEcho(line);
    }
}
