/*
 * Maps CoT type strings to readable names through one static table. The table is keyed by the part
 * after the second dash. keyOf builds that key, and getDisplayName looks it up directly.
 * getTypePath rebuilds every ancestor key and joins the name of each level.
 */
package talvator.Slate_Chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Friendly names of common CoT types. A type is looked up by its fields from the dimension on,
 * so the affiliation is ignored: "a-h-G-U-C-I" and "a-f-G-U-C-I" are both "Infantry".
 */
public class CotTypeNames {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put("G", "Ground");
        NAMES.put("G-U", "Unit");
        NAMES.put("G-U-C", "Combat");
        NAMES.put("G-U-C-I", "Infantry");
        NAMES.put("G-U-C-A", "Armor");
        NAMES.put("G-U-C-F", "Field Artillery");
        NAMES.put("G-U-C-R", "Reconnaissance");
        NAMES.put("G-U-C-E", "Engineer");
        NAMES.put("G-U-C-D", "Air Defense");
        NAMES.put("G-E", "Equipment");
        NAMES.put("G-E-V", "Ground Vehicle");
        NAMES.put("G-E-W", "Weapon");
        NAMES.put("G-I", "Installation");
        NAMES.put("A", "Air");
        NAMES.put("A-M", "Military");
        NAMES.put("A-M-F", "Fixed Wing");
        NAMES.put("A-M-H", "Rotary Wing");
        NAMES.put("A-C", "Civilian");
        NAMES.put("S", "Sea Surface");
        NAMES.put("S-C", "Combatant");
        NAMES.put("S-N", "Non-Combatant");
    }

    /** The friendly name of a known type, or null. */
    public static String getDisplayName(String type) {
        String key = keyOf(type);
        return key != null ? NAMES.get(key) : null;
    }

    /** The names from the dimension down, e.g. "Ground/Unit/Combat/Infantry"; "" when unknown. */
    public static String getTypePath(String type) {
        String key = keyOf(type);
        // Only a full key in the table yields a path: "a-f-G-U-X" gives "" even though "G" and
        // "G-U" are known.
        if (key == null || !NAMES.containsKey(key)) return "";
        String[] fields = key.split("-");
        StringBuilder path = new StringBuilder();
        String prefix = "";
        for (String field : fields) {
            // Grows the key one field at a time: for "G-U-C-I" it visits "G", "G-U", "G-U-C", then
            // "G-U-C-I".
            prefix = prefix.isEmpty() ? field : prefix + "-" + field;
            if (path.length() > 0) path.append('/');
            // Every ancestor of each entry above is itself an entry, so no "null" is appended; a
            // new entry needs its parents in the table too.
            path.append(NAMES.get(prefix));
        }
        return path.toString();
    }

    /** "a-h-G-U-C-I" gives "G-U-C-I"; null for a type with no dimension field. */
    private static String keyOf(String type) {
        if (type == null) return null;
        // The limit of 3 keeps the rest whole: "a-h-G-U-C-I" splits into "a", "h" and "G-U-C-I".
        String[] fields = type.split("-", 3);
        if (fields.length < 3) return null;
        // Upper-casing lets "a-f-g-u" find "G-U".
        return fields[2].toUpperCase();
    }
}
