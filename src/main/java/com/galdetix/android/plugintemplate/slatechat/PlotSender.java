/*
 * Builds a CoT event from a ParsedPlot and hands it to CotDispatcher. The uid is stable per sender
 * and callsign. The height is converted from MSL to HAE with EGM96. The stale time is counted from
 * now. The detail carries the callsign as contact and the remarks tagged with the sender.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.util.Log;

import com.galdetix.android.cot.CotDispatcher;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.cot.event.CotPoint;
import com.galdetix.coremap.maps.conversion.EGM96;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Puts a parsed plot on the host's map as a CoT marker that goes stale after the given minutes.
 * The uid depends only on the sender and the callsign, so a repeated line moves the same marker.
 */
public class PlotSender {

    private static final String LOG_TAG = "SLATE_PLOT";

    public static void send(PlotParser.ParsedPlot plot, int staleMinutes, String sender) {
        CotEvent event = new CotEvent();
        // nameUUIDFromBytes gives a name-based UUID, so the same "sender/callsign" text always
        // yields the same uid; two senders using one callsign get two markers.
        event.setUID("SLATE-" + UUID.nameUUIDFromBytes(
                (sender + "/" + plot.callsign).getBytes(StandardCharsets.UTF_8)));
        event.setType(plot.type);

        // CoT heights are above the ellipsoid: MSL plus the geoid height there.
        double hae = Double.isNaN(plot.elevationMsl) ? CotPoint.UNKNOWN
                : plot.elevationMsl - EGM96.getMSL(plot.latitude, plot.longitude, 0);
        // A NaN elevation becomes CotPoint.UNKNOWN here; both error fields are always UNKNOWN.
        event.setPoint(new CotPoint(plot.latitude, plot.longitude, hae, CotPoint.UNKNOWN, CotPoint.UNKNOWN));

        long now = System.currentTimeMillis();
        event.setTime(now);
        // The long literal keeps the product in long: 30 minutes gives 1 800 000 ms. Zero minutes
        // makes the marker stale at once.
        event.setStale(now + staleMinutes * 60_000L);

        CotDetail detail = new CotDetail("detail");
        CotDetail contact = new CotDetail("contact");
        contact.setAttribute("callsign", plot.callsign);
        detail.addChild(contact);
        CotDetail remarks = new CotDetail("remarks");
        remarks.setAttribute("source", sender);
        // Empty when the line carried no remarks segment.
        remarks.setInnerText(plot.remarks);
        detail.addChild(remarks);
        event.setDetail(detail);

        Log.d(LOG_TAG, "Plotting " + plot.callsign + " from " + sender + " as " + event.getUID());
        CotDispatcher.dispatch(event);
    }
}
