// Stand-in for the host's value marshaller: turns a Drawable into the host's icon type aib.
package atak.core;

import android.graphics.drawable.Drawable;

public class ank {
    public static Object a(Object value, Class<?> from, Class<?> to) {
        if (from == Drawable.class && to == aib.class) {
            return new aib((Drawable) value);
        }
        throw new IllegalArgumentException("No marshal from " + from + " to " + to);
    }
}
