// Stand-in for the host's map view: the one instance gives the host's context.
package com.galdetix.android.maps;

import android.content.Context;

public class MapView {
    private static MapView instance;

    private final Context context;

    public MapView(Context context) {
        this.context = context;
        instance = this;
    }

    public static MapView getMapView() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
