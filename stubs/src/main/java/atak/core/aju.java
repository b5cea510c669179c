// Stand-in for the host's pane builder.
package atak.core;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class aju {
    private final View view;
    private final Map<String, Object> options = new HashMap<>();

    public aju(View view) {
        this.view = view;
    }

    public aju a(String key, Object value) {
        options.put(key, value);
        return this;
    }

    public ajt a() {
        return new ajt(view, options);
    }
}
