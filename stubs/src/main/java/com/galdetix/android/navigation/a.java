// Stand-in for the host's nav manager: one instance that keeps the nav button models by key.
package com.galdetix.android.navigation;

import atak.core.od;

import java.util.HashMap;
import java.util.Map;

public class a {
    private static final a INSTANCE = new a();

    private final Map<String, od> buttons = new HashMap<>();

    public static a a() {
        return INSTANCE;
    }

    public od a(String key) {
        return buttons.get(key);
    }

    /** Shows the model's current state on its button. */
    public void d(od model) {
        buttons.put(model.getKey(), model);
    }

    public void remove(String key) {
        buttons.remove(key);
    }
}
