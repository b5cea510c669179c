// Stand-in for the host's CoT export: builds the CoT event of a map item from its own fields.
package com.galdetix.android.importexport;

import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ay;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.cot.event.CotPoint;
import com.galdetix.coremap.maps.coords.GeoPoint;

public class e {
    public static CotEvent a(am item) {
        CotEvent event = new CotEvent();
        event.setUID(item.getUID());
        event.setType(item.getType());
        if (item instanceof ay && ((ay) item).getPoint() != null) {
            GeoPoint p = ((ay) item).getPoint();
            event.setPoint(new CotPoint(p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getCE(),
                    CotPoint.UNKNOWN));
        }
        event.setDetail(item.getDetail() != null ? item.getDetail() : new CotDetail("detail"));
        return event;
    }
}
