// Stand-in for the host's CoT dispatch that puts an event on the map: keeps what it was given.
package com.galdetix.android.cot;

import com.galdetix.coremap.cot.event.CotEvent;

import java.util.ArrayList;
import java.util.List;

public class CotDispatcher {
    private static final List<CotEvent> dispatched = new ArrayList<>();

    public static synchronized void dispatch(CotEvent event) {
        dispatched.add(event);
    }

    public static synchronized List<CotEvent> getDispatched() {
        return new ArrayList<>(dispatched);
    }
}
