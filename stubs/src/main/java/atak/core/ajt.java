// Stand-in for the host's pane: a view and its options. Keys: a = width fraction, b = height
// fraction, e = placement; ajt.a.a is the placement beside the map.
package atak.core;

import android.view.View;

import java.util.Map;

public class ajt {
    public static final String a = "width";
    public static final String b = "height";
    public static final String e = "placement";

    public static class a {
        public static final String a = "beside_map";
    }

    private final View view;
    private final Map<String, Object> options;

    ajt(View view, Map<String, Object> options) {
        this.view = view;
        this.options = options;
    }

    public View getView() {
        return view;
    }

    public Object get(String key) {
        return options.get(key);
    }

    /** A size fraction; the whole screen side when the pane was built without it. */
    public double getFraction(String key) {
        Object value = options.get(key);
        return value instanceof Double ? (Double) value : 1.0;
    }
}
