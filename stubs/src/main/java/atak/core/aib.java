// Stand-in for the host's icon type: wraps a Drawable.
package atak.core;

import android.graphics.drawable.Drawable;

public class aib {
    private final Drawable drawable;

    public aib(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
