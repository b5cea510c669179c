// Stand-in for the host's map item: uid, type, title, meta strings and the CoT detail it carries.
package com.galdetix.android.maps;

import com.galdetix.coremap.cot.event.CotDetail;

import java.util.HashMap;
import java.util.Map;

public class am {
    private final String uid;
    private final String type;
    private String title;
    private CotDetail detail;
    private final Map<String, String> meta = new HashMap<>();

    public am(String uid, String type) {
        this.uid = uid;
        this.type = type;
    }

    public String getUID() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMetaString(String key, String fallback) {
        String value = meta.get(key);
        return value != null ? value : fallback;
    }

    public void setMetaString(String key, String value) {
        meta.put(key, value);
    }

    public CotDetail getDetail() {
        return detail;
    }

    public void setDetail(CotDetail detail) {
        this.detail = detail;
    }
}
