// Stand-in for the host's UI service: keeps the toolbar items and shows panes in the host's root
// view. Adding a toolbar item gives it a nav button under its identifier. tapToolbarItem,
// closePane and the getters are the host's side, for the example and the tests.
package atak.core;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galdetix.android.navigation.a;

import java.util.ArrayList;
import java.util.List;

public class ajr {
    private final ViewGroup hostRoot;
    private final List<ajw> toolbarItems = new ArrayList<>();
    private final List<ajt> shownPanes = new ArrayList<>();

    public ajr(ViewGroup hostRoot) {
        this.hostRoot = hostRoot;
    }

    public void addToolbarItem(ajw item) {
        toolbarItems.add(item);
        a.a().d(new od(item.getIdentifier()));
    }

    public void removeToolbarItem(ajw item) {
        toolbarItems.remove(item);
        a.a().remove(item.getIdentifier());
    }

    public boolean isPaneVisible(ajt pane) {
        return shownPanes.contains(pane);
    }

    /** Shows the pane at the width and height fractions it was built with. */
    public void showPane(ajt pane, Object listener) {
        if (shownPanes.contains(pane)) return;
        View view = pane.getView();
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        DisplayMetrics screen = hostRoot.getResources().getDisplayMetrics();
        hostRoot.addView(view, new FrameLayout.LayoutParams(
                (int) (screen.widthPixels * pane.getFraction(ajt.a)),
                (int) (screen.heightPixels * pane.getFraction(ajt.b))));
        shownPanes.add(pane);
    }

    public void closePane(ajt pane) {
        hostRoot.removeView(pane.getView());
        shownPanes.remove(pane);
    }

    public void tapToolbarItem(String identifier) {
        for (ajw item : new ArrayList<>(toolbarItems)) {
            if (item.getIdentifier().equals(identifier)) item.getListener().a(item);
        }
    }

    public List<ajw> getToolbarItems() {
        return toolbarItems;
    }

    public List<ajt> getShownPanes() {
        return shownPanes;
    }
}
