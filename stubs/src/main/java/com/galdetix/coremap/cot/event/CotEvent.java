// Stand-in for the host's CoT event: uid, type, times in epoch milliseconds, point and detail.
package com.galdetix.coremap.cot.event;

public class CotEvent {
    private String uid;
    private String type;
    private long time;
    private long stale;
    private CotPoint point;
    private CotDetail detail;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStale() {
        return stale;
    }

    public void setStale(long stale) {
        this.stale = stale;
    }

    public CotPoint getCotPoint() {
        return point;
    }

    public void setPoint(CotPoint point) {
        this.point = point;
    }

    public CotDetail getDetail() {
        return detail;
    }

    public void setDetail(CotDetail detail) {
        this.detail = detail;
    }
}
