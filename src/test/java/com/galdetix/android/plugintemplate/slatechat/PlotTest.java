/*
 * Checks the plot format editor, auto-plotting of incoming chat lines as dispatched CoT events,
 * and PlotParser's static rules. The live tests need an IRC server on localhost:6667, which they
 * reach through IrcPeer, and each run gives its nicks a random suffix. CotDispatcher's dispatched
 * list keeps growing across tests, so every count is measured against the size before the line is
 * sent. The editor button toggles the panel, which savePlotFormat allows for.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static com.galdetix.android.plugintemplate.slatechat.Resources.Id.*;

import android.view.View;

import com.galdetix.android.cot.CotDispatcher;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plot format editor, auto-plot of incoming lines, and PlotParser's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    /**
     * The sample line is prefix, callsign, affiliation, type, grid, elevation in feet and remarks,
     * split by "//". It parses to an elevation of 328 × 0.3048 = 99.97 m.
     */
    static final String SPOT = "[SPOT] Alpha // HOSTILE // Infantry // 18S UJ 23371 06519 // 328 ft MSL // Remarks: bridge";
    PaneDriver p;

    @After
    public void stop() {
        if (p != null) p.plugin.onStop();
    }

    private String plotFields() {
        // The three editor fields are joined with spaces so one string comparison checks them all.
        return p.text(et_plot_prefix) + " " + p.text(et_plot_delim) + " " + p.text(et_plot_stale);
    }

    /** Opens PLOT FORMAT, fills the fields and saves them. */
    private void savePlotFormat(String prefix, String delimiter, String stale) {
        // The button toggles the panel, so it is clicked only when the panel is hidden.
        if (p.view(plot_format_editor_panel).getVisibility() != View.VISIBLE) p.click(btn_edit_plot_format);
        p.type(et_plot_prefix, prefix);
        p.type(et_plot_delim, delimiter);
        p.type(et_plot_stale, stale);
        p.click(btn_save_plot_format);
    }

    @Test
    public void plotFormatIsSavedOnlyWithValidValues() {
        p = new PaneDriver();
        p.click(btn_edit_plot_format);
        // Built-in defaults: prefix [SLATECHAT], delimiter // and a stale time of 10.
        assertEquals("[SLATECHAT] // 10", plotFields());
        savePlotFormat("[SLATECHAT], [SPOT]", "//", "30");
        // A valid save closes the editor.
        assertEquals(View.GONE, p.view(plot_format_editor_panel).getVisibility());
        p.plugin.onStop();

        p = new PaneDriver();
        p.click(btn_edit_plot_format);
        assertEquals("[SLATECHAT], [SPOT] // 30", plotFields());
        // Next come a stale time of 0, then a blank prefix with delimiter ';' and a non-numeric
        // stale.
        savePlotFormat("[SPOT]", "//", "0");
        savePlotFormat(" ", ";", "abc");
        p.click(btn_edit_plot_format);
        // The result shows prefix [SPOT], delimiter // and stale 30, so the zero and the blank or
        // non-numeric values were not kept.
        assertEquals("[SPOT] // 30", plotFields());
        p.click(btn_reset_plot_format);
        assertEquals("[SLATECHAT] // 10", plotFields());
        p.click(btn_edit_plot_format);
        p.click(btn_edit_plot_format);
        assertEquals("[SPOT] // 30", plotFields());
    }

    private IrcPeer connectWithAutoPlot(boolean autoPlot) throws Exception {
        // The suffix, nanoTime mod 1,000,000, keeps nicks from clashing on a shared server across
        // runs.
        IrcPeer peer = new IrcPeer("spotter" + System.nanoTime() % 1_000_000);
        p = new PaneDriver();
        // The format is saved before connecting so the [SPOT] prefix and the 30-minute stale time
        // apply to incoming lines.
        savePlotFormat("[SLATECHAT], [SPOT]", "//", "30");
        p.check(cb_auto_plot, autoPlot);
        p.connect("IRC", 6667, "pl" + System.nanoTime() % 1_000_000, "#ops", null, true);
        // Waiting for the peer to see the JOIN means both are in #ops before any line is sent.
        peer.await("JOIN");
        return peer;
    }

    private void say(IrcPeer peer, String line) {
        // The row count taken first lets the wait end once exactly one new row exists, so the
        // assertions run after the line was handled.
        int rows = p.rows().size();
        peer.say(line);
        PaneDriver.waitFor("the row", () -> p.rows().size() == rows + 1);
    }

    @Test
    public void incomingSpotLineIsPlottedAsAMarkerFromItsSender() throws Exception {
        try (IrcPeer peer = connectWithAutoPlot(true)) {
            int plotted = CotDispatcher.getDispatched().size();
            say(peer, SPOT);
            List<CotEvent> events = CotDispatcher.getDispatched();
            assertEquals(plotted + 1, events.size());
            CotEvent event = events.get(plotted);
            // HOSTILE and a ground type give "a-h-G".
            assertEquals("a-h-G", event.getType());
            assertEquals(38.8898, event.getCotPoint().getLat(), 1e-4);
            assertEquals(-77.0365, event.getCotPoint().getLon(), 1e-4);
            assertEquals(100.0, event.getCotPoint().getHae(), 0.1);
            // The saved stale time of 30 becomes 30 × 60,000 ms between the event's time and its
            // stale time.
            assertEquals(30 * 60_000L, event.getStale() - event.getTime());
            CotDetail detail = event.getDetail();
            assertEquals("Alpha", detail.getFirstChildByName(0, "contact").getAttribute("callsign"));
            assertEquals("bridge", detail.getFirstChildByName(0, "remarks").getInnerText());
            // The sender's nick goes into the remarks' source attribute.
            assertEquals(peer.nick, detail.getFirstChildByName(0, "remarks").getAttribute("source"));

            say(peer, SPOT);
            // Resending the same line reuses the UID, so the marker is updated, not duplicated.
            assertEquals(event.getUID(), CotDispatcher.getDispatched().get(plotted + 1).getUID());
        }
    }

    @Test
    public void lineIsOnlyARowWithoutAutoPlotAKnownPrefixOrALocation() throws Exception {
        try (IrcPeer peer = connectWithAutoPlot(false)) {
            int plotted = CotDispatcher.getDispatched().size();
            // Three lines that must not plot: one with auto-plot off, one with the unknown prefix
            // [MARK], and one with no location. Each still becomes a row.
            say(peer, SPOT);
            p.check(cb_auto_plot, true);
            say(peer, SPOT.replace("[SPOT]", "[MARK]"));
            say(peer, "[SPOT] Alpha // HOSTILE // Remarks: no grid");
            assertEquals(3, p.rows().size());
            assertEquals(plotted, CotDispatcher.getDispatched().size());
        }
    }

    @Test
    public void prefixesAreListedTrimmedAndMatchedAtTheStart() {
        // Empty entries are dropped and the rest are trimmed.
        List<String> prefixes = PlotParser.parsePrefixes(" [SLATECHAT] ,, [SPOT],");
        assertEquals(List.of("[SLATECHAT]", "[SPOT]"), prefixes);
        assertEquals("[SPOT]", PlotParser.findMatchingPrefix("[SPOT] x", prefixes));
        // A prefix counts only at the start of the line.
        assertNull(PlotParser.findMatchingPrefix("x [SPOT]", prefixes));
    }

    @Test
    public void parserReadsGridOrLatLonAffiliationElevationAndRemarks() {
        PlotParser.ParsedPlot plot = PlotParser.parse(SPOT, "[SPOT]", "//");
        assertEquals("Alpha a-h-G bridge", plot.callsign + " " + plot.type + " " + plot.remarks);
        assertEquals(38.8898, plot.latitude, 1e-4);
        // 328 ft × 0.3048 = 99.9744 m.
        assertEquals(99.97, plot.elevationMsl, 0.01);

        // A decimal "lat, lon" pair also works with other prefixes and delimiters, and "friendly"
        // maps to "a-f-G".
        plot = PlotParser.parse("#Bravo|friendly|-33.5, 151.25", "#", "|");
        assertEquals("Bravo a-f-G", plot.callsign + " " + plot.type);
        assertEquals(-33.5, plot.latitude, 0);
        assertEquals(151.25, plot.longitude, 0);
        // With no elevation the value is NaN. JUnit's delta compare treats NaN as equal to NaN, so
        // this passes.
        assertEquals(Double.NaN, plot.elevationMsl, 0);

        // No affiliation gives unknown, "a-u-G", and a grid without spaces is still read.
        assertEquals("a-u-G", PlotParser.parse("# C | 18SUJ2337106519", "#", "|").type);
        // A location that can't be read makes the whole parse return null.
        assertNull(PlotParser.parse("# D | HOSTILE | 99ZZZ123", "#", "|"));
    }
}
