// Stand-in for the host's nav button model: a badge count and a badge image under a key.
package atak.core;

import android.graphics.drawable.Drawable;

public class od {
    private final String key;
    private int badgeCount;
    private Drawable badgeImage;

    public od(String key) {
        this.key = key;
    }

    public void a(int count) {
        this.badgeCount = count;
    }

    public void b(Drawable image) {
        this.badgeImage = image;
    }

    public String getKey() {
        return key;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public Drawable getBadgeImage() {
        return badgeImage;
    }
}
