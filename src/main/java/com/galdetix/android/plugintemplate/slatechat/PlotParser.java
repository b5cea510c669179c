/*
 * Turns a chat line into a map point. parsePrefixes splits the configured prefix list, and
 * findMatchingPrefix picks the one a line starts with. parse then cuts the rest of the line on the
 * delimiter. Each segment is tested in a fixed order: remarks label, elevation, location, then
 * affiliation name. A segment therefore fills at most one field. The result holds degrees and
 * metres, ready for PlotSender.
 */
package com.galdetix.android.plugintemplate.slatechat;

import com.galdetix.coremap.maps.coords.MGRSPoint;

import talvator.Slate_Chat.CotFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads plot lines: a configured prefix, then segments split on the delimiter in the shape the
 * map share produces, e.g. "Alpha // HOSTILE // Infantry // 18S UJ 23371 06519 // 328 ft MSL //
 * Remarks: bridge". The callsign is the first segment; any other segment may be the affiliation,
 * the location (an MGRS grid or "lat, lon"), the elevation or the remarks.
 */
public class PlotParser {

    /** The affiliation codes of CoT types, read back through CotFormatter's names for them. */
    private static final String AFFILIATION_CODES = "afnhuopjks";
    /**
     * Applied to the segment with all spaces removed, so "18S UJ 23371 06519" is tested as
     * "18SUJ2337106519": one or two zone digits, three letters, then digits.
     */
    private static final Pattern MGRS_GRID = Pattern.compile("^\\d{1,2}[A-Za-z]{3}\\d+$");
    /**
     * Plain decimal degrees with an optional minus sign; no range check is made.
     */
    private static final Pattern LAT_LON = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)$");
    /**
     * Needs single spaces exactly as written: "328 ft MSL" matches, "328ft MSL" does not.
     */
    private static final Pattern ELEVATION_FT_MSL = Pattern.compile("^(-?\\d+(?:\\.\\d+)?) ft MSL$");
    private static final String REMARKS_LABEL = "Remarks:";

    public static class ParsedPlot {
        public final String callsign;
        /** A ground type of the line's affiliation, "a-u-G" when the line gives none. */
        public final String type;
        public final double latitude;
        public final double longitude;
        /** Metres above mean sea level; NaN when the line gives no elevation. */
        public final double elevationMsl;
        public final String remarks;

        ParsedPlot(String callsign, String type, double latitude, double longitude,
                   double elevationMsl, String remarks) {
            this.callsign = callsign;
            this.type = type;
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevationMsl = elevationMsl;
            this.remarks = remarks;
        }
    }

    /** "[SLATECHAT], [SPOT]" gives both prefixes; blanks are dropped. */
    public static List<String> parsePrefixes(String text) {
        List<String> prefixes = new ArrayList<String>();
        if (text == null) return prefixes;
        // Blank pieces between commas are skipped by the trim test; each kept prefix is stored
        // trimmed.
        for (String p : text.split(",")) {
            if (!p.trim().isEmpty()) prefixes.add(p.trim());
        }
        return prefixes;
    }

    /** The first prefix that the text starts with, or null. */
    public static String findMatchingPrefix(String text, List<String> prefixes) {
        if (text == null || prefixes == null) return null;
        for (String p : prefixes) {
            // The first listed prefix wins, even when a later one is longer.
            if (text.startsWith(p)) return p;
        }
        return null;
    }

    /** Null when no segment gives a location. */
    public static ParsedPlot parse(String text, String prefix, String delimiter) {
        // The delimiter is quoted, so characters such as "|" are taken literally. The caller must
        // pass a prefix the text starts with; the callsign stays as segment 0.
        String[] segments = text.substring(prefix.length()).split(Pattern.quote(delimiter));
        // Segment 0 also runs through the loop below, so a callsign that looks like a location or
        // an affiliation name fills that field too.
        String callsign = segments[0].trim();
        String type = "a-u-G";
        double[] location = null;
        double elevation = Double.NaN;
        String remarks = "";
        for (String raw : segments) {
            String seg = raw.trim();
            // Both tests run before the branch, but the remarks check takes precedence over their
            // results.
            Matcher elevationMatch = ELEVATION_FT_MSL.matcher(seg);
            double[] point = readLocation(seg);
            if (seg.startsWith(REMARKS_LABEL)) {
                remarks = seg.substring(REMARKS_LABEL.length()).trim();
            } else if (elevationMatch.matches()) {
                // Feet to metres: 328 / 3.28084 gives about 99.97 m.
                elevation = Double.parseDouble(elevationMatch.group(1)) / 3.28084;
            } else if (point != null) {
                // The first location in the line is the one plotted.
                if (location == null) location = point;
            } else {
                // Each code c is tried by comparing the segment, ignoring case, with the name
                // CotFormatter gives "a-c". On a match the type becomes "a-c-G"; if several codes
                // matched, the last in the string would win.
                for (char code : AFFILIATION_CODES.toCharArray()) {
                    if (seg.equalsIgnoreCase(CotFormatter.getAffiliationName("a-" + code))) {
                        type = "a-" + code + "-G";
                    }
                }
            }
        }
        // A line with no location yields null rather than a plot at 0, 0.
        if (location == null) return null;
        return new ParsedPlot(callsign, type, location[0], location[1], elevation, remarks);
    }

    /** {lat, lon} of an MGRS grid or a "lat, lon" pair; null for any other text. */
    private static double[] readLocation(String seg) {
        String grid = seg.replace(" ", "");
        if (MGRS_GRID.matcher(grid).matches()) {
            try {
                // Any exception from MGRSPoint.parse makes the segment a non-location, so it is
                // then tried as an affiliation name.
                MGRSPoint point = MGRSPoint.parse(grid);
                return new double[] { point.getLatitude(), point.getLongitude() };
            } catch (Exception e) {
                return null;
            }
        }
        Matcher m = LAT_LON.matcher(seg);
        if (m.matches()) {
            // The pair is read as latitude first, then longitude.
            return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
        }
        return null;
    }
}
