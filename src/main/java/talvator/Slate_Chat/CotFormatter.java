/*
 * Turns a map item into one line of text by filling a template with named fields drawn from the
 * item and its CoT detail. buildFieldMap first collects every field as a string, including
 * callsign, affiliation, type names, MGRS grid, MSL elevation, CoT unit modifiers, track speed and
 * course, and CE. formatWithTemplate then resolves the [..] optional sections against that map.
 * cleanEmptySections drops the // segments whose placeholders are all empty and fills the rest.
 * Placeholders are written {name} or {name|default}, and an unknown name behaves like an empty
 * one.
 */
package talvator.Slate_Chat;

import android.util.Log;

import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.cot.event.CotPoint;
import com.galdetix.coremap.maps.conversion.EGM96;
import com.galdetix.coremap.maps.coords.Ellipsoid;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.MGRSPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CoT Formatter using CotTypeNames for type lookup.
 *
 * Sample template:
 *   {callsign} // {affil} // {type} // {grid} // {elev} // Remarks: {remarks}
 *   {callsign} // {type} // [CE: {loc_error}] // {grid} // {elev} // Remarks: {remarks}
 *
 * Affiliation/battle dimension are derived from the CoT symbol type. Modifier
 * values are taken from the inner text of the unit modifiers in the CoT detail.
 */
public class CotFormatter {

    private static final String LOG_TAG = "SLATE_COT_FMT";

    public static final String PREFS_NAME = "slate_chat_prefs";
    public static final String FORMAT_PREF_KEY = "cot_format_template";
    /**
     * Used by formatWithTemplate whenever the template given is null or blank.
     */
    public static final String DEFAULT_TEMPLATE =
            "{callsign} // {affil} // {type} // {grid} // {elev} // {loc_error} // {modifiers} // Remarks: {remarks}";

    /**
     * Matches one [..] block with no brackets inside it, so nested brackets are not treated as one
     * section; group 1 is the text between the brackets.
     */
    private static final Pattern OPTIONAL_SECTION_PATTERN = Pattern.compile("\\[([^\\[\\]]*)]");
    /**
     * Group 1 is the field name in word characters; group 2 is the text after '|', or null when no
     * default is given, and it cannot contain '}'.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\w+)(?:\\|([^}]*))?\\}");
    /**
     * Accepts a space-free MGRS string such as 18SUJ2337106519: group 1 is a zone of one or two
     * digits plus a letter, group 2 the two-letter square, group 3 the digits.
     */
    private static final Pattern MGRS_PATTERN = Pattern.compile("^(\\d{1,2}[A-Za-z])([A-Za-z]{2})(\\d+)$");

    /**
     * Format a map item as a CoT string using the default template.
     */
    public static String formatWithDefaultTemplate(com.galdetix.android.maps.am item) {
        return formatWithTemplate(item, DEFAULT_TEMPLATE);
    }

    /**
     * The order matters: bracketed sections are resolved against the field map first, then the
     * whole string is split on // and filled segment by segment.
     */
    public static String formatWithTemplate(com.galdetix.android.maps.am item, String template) {
        if (template == null || template.trim().isEmpty()) {
            template = DEFAULT_TEMPLATE;
        }

        // Built fresh on each call, so nothing is cached between items.
        Map<String, String> fieldMap = buildFieldMap(item);

        // Handle optional sections [...] FIRST before filling placeholders globally.
        // This ensures the optional-section logic can inspect unresolved {placeholder}
        // names to decide whether to include or exclude the entire block.
        Matcher optMatcher = OPTIONAL_SECTION_PATTERN.matcher(template);
        StringBuffer optResult = new StringBuffer();
        while (optMatcher.find()) {
            String inner = optMatcher.group(1);
            // The filled text is computed up front but used only if every required placeholder in
            // the section has a value.
            String replacement = fillPlaceholders(inner, fieldMap);

            boolean allOk = true;
            Matcher phMatcher = PLACEHOLDER_PATTERN.matcher(inner);
            while (phMatcher.find()) {
                String defaultVal = phMatcher.group(2);
                // A placeholder with a default never causes its section to be dropped, even when
                // its field is empty.
                if (defaultVal != null) continue;
                String name = phMatcher.group(1);
                String val = fieldMap.get(name);
                // One empty required field drops the whole section; for example, "[CE:
                // {loc_error}]" disappears when CE was not set, and becomes "CE: 25 m" without
                // brackets when it was.
                if (val == null || val.isEmpty()) {
                    allOk = false;
                    break;
                }
            }
            String finalRepl = allOk ? replacement : "";
            // quoteReplacement keeps '$' and '\' in field values from being read as group
            // references.
            optMatcher.appendReplacement(optResult, Matcher.quoteReplacement(finalRepl));
        }
        optMatcher.appendTail(optResult);
        String formatted = optResult.toString();

        // Clean up: remove empty/whitespace-only segments between // delimiters
        formatted = cleanEmptySections(formatted, fieldMap);

        return formatted;
    }

    /**
     * Segments are split on "//" and filled here, so placeholders outside brackets are resolved
     * only in this method.
     */
    private static String cleanEmptySections(String formatted, Map<String, String> fieldMap) {
        // The spaced form is chosen if it appears anywhere; the split below is on the bare "//"
        // either way, and the chosen delimiter is used for rejoining.
        String delimiter = formatted.contains(" // ") ? " // " : "//";

        // A limit of -1 keeps trailing empty segments, so a template ending in "//" still yields a
        // last segment to inspect.
        String[] segments = formatted.split("//", -1);
        List<String> kept = new ArrayList<String>();
        for (String seg : segments) {
            // A segment is kept unless it has a placeholder without value or default
            // and no placeholder with a value or default before that point ends the scan.
            boolean hasMissing = false;
            boolean hasValue = false;
            Matcher m = PLACEHOLDER_PATTERN.matcher(seg);
            while (m.find()) {
                if (m.group(2) == null) {
                    String name = m.group(1);
                    String val = fieldMap.get(name);
                    if (val == null || val.isEmpty()) {
                        hasMissing = true;
                        continue;
                    }
                }
                hasValue = true;
                break;
            }
            // A segment is kept when it has no placeholders, or when the scan reaches a
            // placeholder with a value or default; for example, "A // {x} // B" with x empty keeps
            // "A " and " B" and drops " {x} ".
            if (!hasMissing || hasValue) {
                kept.add(fillPlaceholders(seg, fieldMap));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kept.size(); i++) {
            String content = kept.get(i);
            if (delimiter.equals(" // ")) {
                // With the spaced delimiter, each kept segment is trimmed so that rejoining with "
                // // " does not double the spaces.
                content = content.trim();
            }
            // Segments that are blank after filling are dropped, except when only one segment was
            // kept; that one is returned even if empty.
            if (!content.trim().isEmpty() || kept.size() <= 1) {
                if (sb.length() > 0) {
                    sb.append(delimiter);
                }
                sb.append(content);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every placeholder in the text; a missing or empty field gives its default if there
     * is one, otherwise the empty string.
     */
    private static String fillPlaceholders(String text, Map<String, String> fieldMap) {
        Matcher m = PLACEHOLDER_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = fieldMap.get(name);
            if (value == null || value.isEmpty()) {
                String defaultVal = m.group(2);
                value = (defaultVal != null) ? defaultVal : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Geometry keys are preset to "" so items without a point still carry them; fillFromCotDetail
     * adds the detail-based keys afterwards.
     */
    private static Map<String, String> buildFieldMap(com.galdetix.android.maps.am item) {
        Map<String, String> map = new HashMap<String, String>();

        String callsign = item.getTitle();
        // A null or empty title falls back to the UID.
        map.put("callsign", (callsign != null && !callsign.isEmpty()) ? callsign : item.getUID());
        map.put("uid", item.getUID() != null ? item.getUID() : "");

        String type = item.getType();
        map.put("affil", getAffiliationName(type));
        // The CotTypeNames lookup takes precedence; describeSymbolType only builds a name from the
        // type code when the lookup yields nothing.
        String typeFriendly = CotTypeNames.getDisplayName(type);
        if (typeFriendly == null || typeFriendly.isEmpty()) {
            typeFriendly = describeSymbolType(type);
        }
        map.put("type", typeFriendly);
        map.put("type_path", CotTypeNames.getTypePath(type));
        map.put("dimension", getDimensionName(type));
        String remarks = item.getMetaString("remarks", null);
        map.put("remarks", remarks != null ? remarks : "");
        map.put("how", item.getMetaString("how", ""));
        map.put("team", item.getMetaString("team", ""));

        map.put("grid", "");
        map.put("elev", "");
        map.put("lat", "");
        map.put("lon", "");

        if (item instanceof com.galdetix.android.maps.ay) {
            com.galdetix.android.maps.ay marker = (com.galdetix.android.maps.ay) item;
            GeoPoint gp = marker.getPoint();
            if (gp != null) {
                double lat = gp.getLatitude();
                double lon = gp.getLongitude();

                // Locale.US forces a '.' decimal separator, with five decimals, whatever the
                // device locale.
                map.put("lat", String.format(Locale.US, "%.5f", lat));
                map.put("lon", String.format(Locale.US, "%.5f", lon));

                try {
                    MGRSPoint mgrs = MGRSPoint.fromLatLng(Ellipsoid.WGS_84, lat, lon, null);
                    String grid = (mgrs != null) ? mgrs.toString() : "";
                    map.put("grid", formatMgrsGrid(grid));
                } catch (Exception e) {
                    // If the MGRS conversion throws, the grid field holds "lat, lon" built from
                    // the strings just stored.
                    map.put("grid", map.get("lat") + ", " + map.get("lon"));
                }

                double hae = gp.getAltitude();
                // A NaN altitude leaves elev empty; when the MSL conversion throws, the altitude
                // as given is still converted to feet.
                if (!Double.isNaN(hae)) {
                    // Convert to MSL with EGM96; the unconverted altitude is kept if that fails.
                    double elevMSL = hae;
                    try {
                        elevMSL = EGM96.getMSL(lat, lon, hae);
                    } catch (Exception e) { /* keep unconverted altitude */ }
                    // Metres to feet: an altitude of 100.0 gives round(328.084) = 328, stored as
                    // "328 ft MSL".
                    long elevFt = Math.round(elevMSL * 3.28084);
                    map.put("elev", elevFt + " ft MSL");
                }
            }
        }

        fillFromCotDetail(item, map);
        return map;
    }

    /**
     * Builds a readable name from the dash-separated type; for example, "a-f-G-U-C" gives
     * "Friendly", then " Ground", then " Unit", then "/C", which is "Friendly Ground Unit/C".
     */
    private static String describeSymbolType(String cotType) {
        if (cotType == null || cotType.isEmpty()) return "";
        String[] parts = cotType.split("-");
        // Types with fewer than three parts are returned unchanged.
        if (parts.length < 3) return cotType;
        StringBuilder sb = new StringBuilder();
        String affName = getAffiliationName(cotType);
        // Recases the affiliation name, so "ASSUMED FRIEND" becomes "Assumed friend".
        sb.append(affName.charAt(0)).append(affName.substring(1).toLowerCase());
        switch (parts[2].toUpperCase()) {
            case "A": sb.append(" Air"); break;
            case "G": sb.append(" Ground"); break;
            case "S": sb.append(" Sea Surface"); break;
            case "U": sb.append(" Subsurface"); break;
            case "P": sb.append(" Space"); break;
            case "X": sb.append(" Other"); break;
            case "F": sb.append(" SOF"); break;
            default: sb.append(" ").append(parts[2]); break;
        }
        // The fourth part is spelled out only for ground types; for other dimensions it is
        // appended as "/part" by the loop below only when there are at least five parts.
        if (parts.length > 3 && "G".equalsIgnoreCase(parts[2])) {
            switch (parts[3].toUpperCase()) {
                case "E": sb.append(" Equipment"); break;
                case "I": sb.append(" Installation"); break;
                case "U": sb.append(" Unit"); break;
                default: sb.append(" ").append(parts[3]); break;
            }
        }
        // Parts from index 4 on are appended raw, each prefixed with '/'.
        for (int i = 4; i < parts.length; i++) {
            sb.append("/").append(parts[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Unlike describeSymbolType, a short type or an unknown dimension code gives "" instead of
     * echoing the code.
     */
    private static String getDimensionName(String cotType) {
        if (cotType == null) return "";
        String[] parts = cotType.split("-");
        if (parts.length < 3) return "";
        switch (parts[2].toUpperCase()) {
            case "A": return "Air";
            case "G": return "Ground";
            case "S": return "Sea Surface";
            case "U": return "Subsurface";
            case "P": return "Space";
            case "X": return "Other";
            case "F": return "SOF";
            default: return "";
        }
    }

    /**
     * Every detail key is set to "" before anything is read, so an early return or an exception
     * still leaves all the keys defined for the template.
     */
    private static void fillFromCotDetail(com.galdetix.android.maps.am item, Map<String, String> map) {
        map.put("milsym", "");
        map.put("echelon", "");
        map.put("author", "");
        map.put("loc_error", "");
        map.put("staff_comments", "");
        map.put("addl_info", "");
        map.put("higher_formation", "");
        map.put("unique_designation", "");
        map.put("eval_rating", "");
        map.put("combat_effectiveness", "");
        map.put("quantity", "");
        map.put("reinforced", "");
        map.put("signature_equipment", "");
        map.put("hostile", "");
        map.put("iff_sif", "");
        map.put("equipment_type", "");
        map.put("dtg", "");
        map.put("altitude_depth", "");
        map.put("location_text", "");
        map.put("speed_text", "");
        map.put("special_c2hq", "");
        map.put("platform_type", "");
        map.put("common_identifier", "");
        map.put("modifiers", "");
        map.put("speed", "");
        map.put("course", "");
        map.put("loc_error_nm", "");

        try {
            CotEvent event = com.galdetix.android.importexport.e.a(item);
            // With no event or detail, the modifier fields are all still empty, so modifiers ends
            // up "".
            if (event == null || event.getDetail() == null) {
                map.put("modifiers", joinModifiers(map));
                return;
            }
            CotDetail detail = event.getDetail();
            CotDetail milsym = detail.getFirstChildByName(0, "__milsym");
            if (milsym == null) {
                // When there is no __milsym child, a __milicon child is read in its place.
                milsym = detail.getFirstChildByName(0, "__milicon");
            }
            if (milsym != null) {
                String milsymId = milsym.getAttribute("id");
                if (milsymId != null && !milsymId.isEmpty()) {
                    map.put("milsym", milsymId);
                    // The echelon comes from the character at index 11 of the symbol id.
                    map.put("echelon", getEchelonName(milsymId));
                }

                for (int i = 0; i < milsym.childCount(); i++) {
                    CotDetail child = milsym.getChild(i);
                    if (child == null) continue;
                    String childName = child.getElementName();
                    if ("unitmodifier".equals(childName)) {
                        String modType = child.getAttribute("code");
                        String text = child.getInnerText();
                        // Modifiers with no code or with blank text are skipped; if the same code
                        // appears twice, the later text overwrites the earlier one.
                        if (modType != null && text != null && !text.trim().isEmpty()) {
                            text = text.trim();
                            switch (modType) {
                                case "P": map.put("iff_sif", text); break;
                                case "V": map.put("equipment_type", text); break;
                                case "H": map.put("addl_info", text); break;
                                case "T": map.put("unique_designation", text); break;
                                case "C": map.put("quantity", text); break;
                                case "AA": map.put("special_c2hq", text); break;
                                case "AD": map.put("platform_type", text); break;
                                case "AF": map.put("common_identifier", text); break;
                                case "F": map.put("reinforced", text); break;
                                case "Y": map.put("location_text", text); break;
                                case "X": map.put("altitude_depth", text); break;
                                case "N": map.put("hostile", text); break;
                                case "Z": map.put("speed_text", text); break;
                                case "W": map.put("dtg", text); break;
                                case "G": map.put("staff_comments", text); break;
                                case "M": map.put("higher_formation", text); break;
                                case "J": map.put("eval_rating", text); break;
                                case "K": map.put("combat_effectiveness", text); break;
                                case "L": map.put("signature_equipment", text); break;
                                // Codes without a field are only logged, so they never reach the
                                // output.
                                default:
                                    Log.d(LOG_TAG, "unmapped modifier code=" + modType
                                            + " value=" + text);
                            }
                        }
                    }
                }
            }

            // This inner try keeps the symbol values already stored if reading the creator, track
            // or CE fails.
            try {
                CotDetail creator = detail.getFirstChildByName(0, "creator");
                if (creator != null) {
                    String creatorCallsign = creator.getAttribute("callsign");
                    if (creatorCallsign != null && !creatorCallsign.isEmpty()) {
                        map.put("author", creatorCallsign);
                    }
                }

                CotDetail track = detail.getFirstChildByName(0, "track");
                if (track != null) {
                    String speedStr = track.getAttribute("speed");
                    if (speedStr != null && !speedStr.isEmpty()) {
                        try {
                            double mps = Double.parseDouble(speedStr);
                            // Metres per second to miles per hour: 10 m/s gives round(22.3694) =
                            // 22, shown as "22 MPH"; text that does not parse is stored as it
                            // stands.
                            long mph = Math.round(mps * 2.23694);
                            map.put("speed", mph + " MPH");
                        } catch (NumberFormatException e) { map.put("speed", speedStr); }
                    }
                    String courseStr = track.getAttribute("course");
                    if (courseStr != null && !courseStr.isEmpty()) {
                        try {
                            double deg = Double.parseDouble(courseStr);
                            // Rounded to whole degrees, so 359.6 gives "360 deg".
                            long iDeg = Math.round(deg);
                            map.put("course", iDeg + " deg");
                        } catch (NumberFormatException e) { map.put("course", courseStr); }
                    }
                }

                // Read CE from the CoT event point.
                try {
                    CotPoint cotPt = event.getCotPoint();
                    double ce = cotPt.getCe();
                    Log.d(LOG_TAG, "CE read from CoT point: " + ce);
                    // Only 0 < ce < CotPoint.UNKNOWN is shown. For example, 25.4 gives "25 m" and
                    // 25.4 / 1852 gives "0.014 nm".
                    if (ce > 0 && ce < CotPoint.UNKNOWN) {
                        long ceMeters = Math.round(ce);
                        map.put("loc_error", ceMeters + " m");
                        double ceNm = ce / 1852.0;
                        map.put("loc_error_nm", String.format(Locale.US, "%.3f nm", ceNm));
                    }
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not read CE from CoT point", t);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Failed to read CoT detail tree", t);
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so formatting always goes on with whatever
            // fields were filled.
            Log.e(LOG_TAG, "Failed to read CoT detail tree", e);
        }
        // Recomputed after all the reads so the joined string reflects every modifier found.
        map.put("modifiers", joinModifiers(map));
    }

    /**
     * Blank values are skipped, and the value is trimmed before "label: value" is added.
     */
    private static void addLine(List<String> labels, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            labels.add(label + ": " + value.trim());
        }
    }

    /**
     * Joins the non-empty modifier fields in this fixed order with " // "; when none are set the
     * result is "".
     */
    private static String joinModifiers(Map<String, String> map) {
        List<String> labels = new ArrayList<String>();
        addLine(labels, "Unit", map.get("unique_designation"));
        addLine(labels, "Common ID", map.get("common_identifier"));
        addLine(labels, "Echelon", map.get("echelon"));
        addLine(labels, "Quantity", map.get("quantity"));
        addLine(labels, "Reinforced/Reduced", map.get("reinforced"));
        addLine(labels, "Higher Formation", map.get("higher_formation"));
        addLine(labels, "Special C2 HQ", map.get("special_c2hq"));
        addLine(labels, "Platform", map.get("platform_type"));
        addLine(labels, "Equipment Type", map.get("equipment_type"));
        addLine(labels, "Signature Equipment", map.get("signature_equipment"));
        addLine(labels, "Hostile", map.get("hostile"));
        addLine(labels, "IFF/SIF", map.get("iff_sif"));
        addLine(labels, "Combat Effectiveness", map.get("combat_effectiveness"));
        // The raw rating is spelled out first; for example, "B2" becomes "Usually reliable /
        // probably true".
        addLine(labels, "Evaluation", describeEvaluation(map.get("eval_rating")));
        addLine(labels, "Alt/Depth", map.get("altitude_depth"));
        addLine(labels, "Speed", map.get("speed_text"));
        addLine(labels, "Location", map.get("location_text"));
        addLine(labels, "DTG", map.get("dtg"));
        addLine(labels, "Staff Comments", map.get("staff_comments"));
        addLine(labels, "Additional Info", map.get("addl_info"));
        if (labels.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) {
                result.append(" // ");
            }
            result.append(labels.get(i));
        }
        return result.toString();
    }

    /**
     * Ids shorter than 12 characters and unknown letters give "", which joinModifiers then leaves
     * out.
     */
    private static String getEchelonName(String milsymId) {
        if (milsymId == null || milsymId.length() < 12) return "";
        char echChar = Character.toUpperCase(milsymId.charAt(11));
        switch (echChar) {
            case 'A': return "Team/Crew";
            case 'B': return "Squad";
            case 'C': return "Section";
            case 'D': return "Platoon/Detachment";
            case 'E': return "Company/Battery/Troop";
            case 'F': return "Battalion/Squadron";
            case 'G': return "Regiment/Group";
            case 'H': return "Brigade";
            case 'I': return "Division";
            case 'J': return "Corps/MEF";
            case 'K': return "Army";
            case 'L': return "Army Group/Front";
            case 'M': return "Region";
            case 'N': return "Command";
            default: return "";
        }
    }

    private static String describeEvaluation(String value) {
        // Only two-character values are decoded; null gives "", and other lengths come back
        // unchanged.
        if (value == null || value.length() != 2) return value == null ? "" : value;
        String source;
        // The first character is matched in either case, but the second must be a digit from 1 to
        // 6; any other value is returned as given.
        switch (Character.toUpperCase(value.charAt(0))) {
            case 'A': source = "Completely reliable"; break;
            case 'B': source = "Usually reliable"; break;
            case 'C': source = "Fairly reliable"; break;
            case 'D': source = "Not usually reliable"; break;
            case 'E': source = "Unreliable"; break;
            case 'F': source = "Reliability unknown"; break;
            default: return value;
        }
        String information;
        switch (value.charAt(1)) {
            case '1': information = "confirmed"; break;
            case '2': information = "probably true"; break;
            case '3': information = "possibly true"; break;
            case '4': information = "doubtful"; break;
            case '5': information = "improbable"; break;
            case '6': information = "credibility unknown"; break;
            default: return value;
        }
        return source + " / " + information;
    }

    /**
     * Spaces are removed and the digits are split in half; for example, "18SUJ2337106519" gives
     * "18S UJ 23371 06519".
     */
    private static String formatMgrsGrid(String grid) {
        if (grid == null || grid.isEmpty()) return "";
        String raw = grid.replace(" ", "");
        Matcher m = MGRS_PATTERN.matcher(raw);
        // Strings that do not match the pattern are returned with their original spacing.
        if (!m.matches()) return grid;
        String zone = m.group(1).toUpperCase();
        String square = m.group(2).toUpperCase();
        String nums = m.group(3);
        // With an odd digit count the northing gets the extra digit; with a single digit half is
        // 0, so the input is returned unchanged.
        int half = nums.length() / 2;
        if (half == 0) return grid;
        String easting = nums.substring(0, half);
        String northing = nums.substring(half);
        return zone + " " + square + " " + easting + " " + northing;
    }

    /**
     * Reads the second dash-separated part in either case, so "a-h-A" gives "HOSTILE"; an unlisted
     * code is returned upper-cased, and null, empty or one-part types give "UNKNOWN".
     */
    public static String getAffiliationName(String cotType) {
        if (cotType == null || cotType.isEmpty()) return "UNKNOWN";
        String[] parts = cotType.split("-");
        if (parts.length < 2) return "UNKNOWN";
        String code = parts[1].toLowerCase();
        switch (code) {
            case "a": return "ASSUMED FRIEND";
            case "f": return "FRIENDLY";
            case "n": return "NEUTRAL";
            case "h": return "HOSTILE";
            case "u": return "UNKNOWN";
            case "o": return "NONE SPECIFIED";
            case "p": return "PENDING";
            case "j": return "JOKER";
            case "k": return "FAKER";
            case "s": return "SUSPECT";
            default: return code.toUpperCase();
        }
    }
}
