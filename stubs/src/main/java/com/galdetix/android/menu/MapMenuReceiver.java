// Stand-in for the host's map item menu: keeps the registered menu items. The host offers them in
// a map item's radial menu and calls onSelected with that map item when one is picked.
package com.galdetix.android.menu;

import com.galdetix.android.maps.am;

import java.util.ArrayList;
import java.util.List;

public class MapMenuReceiver {
    private static final MapMenuReceiver INSTANCE = new MapMenuReceiver();

    private final List<Item> items = new ArrayList<>();

    public interface Item {
        void onSelected(am mapItem);
    }

    public static MapMenuReceiver a() {
        return INSTANCE;
    }

    public void a(Item item) {
        items.add(item);
    }

    public void b(Item item) {
        items.remove(item);
    }

    public List<Item> getItems() {
        return items;
    }
}
