/*
 * Every call reads the prefs fresh through the map view's context and re-parses the JSON, so no
 * cached state can fall out of step. Edits rewrite the whole JSON string. The selected name lives
 * under its own key. getTemplate is the lookup ChatMapMenuItem uses.
 */
package talvator.Slate_Chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Report format presets, kept in the host context's shared prefs CotFormatter.PREFS_NAME. The
 * built-in "Default" always exists and cannot be deleted. Saved templates are one JSON object
 * under CotFormatter.FORMAT_PREF_KEY, in the order they were first saved. "+ NEW" is only the
 * spinner's last entry and is never stored.
 */
public class PresetStore {

    public static final String DEFAULT_PRESET = "Default";
    public static final String NEW_PRESET_ENTRY = "+ NEW";
    private static final String SELECTED_PREF_KEY = "cot_format_selected";

    /**
     * Goes through MapView.getMapView(); HostExample constructs a MapView before the plug-in
     * starts.
     */
    private static SharedPreferences prefs() {
        return com.galdetix.android.maps.MapView.getMapView().getContext()
                .getSharedPreferences(CotFormatter.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject savedTemplates() {
        try {
            return new JSONObject(prefs().getString(CotFormatter.FORMAT_PREF_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** "Default", then the user's presets, then "+ NEW". */
    public static List<String> getPresetNames() {
        List<String> names = new ArrayList<String>();
        names.add(DEFAULT_PRESET);
        Iterator<String> keys = savedTemplates().keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // A saved entry named "Default" is not listed twice, though getTemplate would still
            // prefer it over the built-in one.
            if (!DEFAULT_PRESET.equals(name)) names.add(name);
        }
        names.add(NEW_PRESET_ENTRY);
        return names;
    }

    public static boolean exists(String name) {
        return DEFAULT_PRESET.equals(name) || savedTemplates().has(name);
    }

    public static void savePreset(String name, String template) {
        JSONObject saved = savedTemplates();
        try {
            // Saving under an existing name replaces that template.
            saved.put(name, template);
        } catch (JSONException e) {
            // On a JSONException nothing is written and the stored set stays as it was.
            return;
        }
        prefs().edit().putString(CotFormatter.FORMAT_PREF_KEY, saved.toString()).apply();
    }

    /** Deleting the selected preset selects "Default" again. */
    public static void deletePreset(String name) {
        // "Default" is never stored, so there is nothing to remove.
        if (DEFAULT_PRESET.equals(name)) return;
        JSONObject saved = savedTemplates();
        saved.remove(name);
        SharedPreferences.Editor editor = prefs().edit()
                .putString(CotFormatter.FORMAT_PREF_KEY, saved.toString());
        // Removing the key lets getSelectedPreset fall back to "Default"; both changes go out in
        // one apply().
        if (name.equals(getSelectedPreset())) editor.remove(SELECTED_PREF_KEY);
        editor.apply();
    }

    public static String getSelectedPreset() {
        // Any stored name is returned as is; for a name that was never saved, getTemplate then
        // gives null.
        return prefs().getString(SELECTED_PREF_KEY, DEFAULT_PRESET);
    }

    public static void setSelectedPreset(String name) {
        prefs().edit().putString(SELECTED_PREF_KEY, name).apply();
    }

    /** The saved template, else the built-in one (null for an unknown name). */
    public static String getTemplate(String name) {
        // optString with a null fallback yields null for a missing key, which sends the lookup on
        // to the built-in template.
        String saved = savedTemplates().optString(name, null);
        return saved != null ? saved : getBuiltInTemplate(name);
    }

    /** CotFormatter.DEFAULT_TEMPLATE for "Default"; null for a user preset. */
    public static String getBuiltInTemplate(String name) {
        return DEFAULT_PRESET.equals(name) ? CotFormatter.DEFAULT_TEMPLATE : null;
    }
}
