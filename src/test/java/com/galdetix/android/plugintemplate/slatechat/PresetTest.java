/*
 * Checks report format presets (create, update, reset, delete and persistence across plug-in
 * instances), sharing a map item into the channel, and CotFormatter's template rules. Presets are
 * read from the spinner adapter and picked by their position in it, and every change settles the
 * looper before checks. alpha() builds the sample item with an empty __milsym detail, and
 * addModifier appends unitmodifier children to it, which the {modifiers} and default templates
 * read. The sharing test needs an IRC server on localhost:6667 through IrcPeer. It takes the share
 * item as the last map menu entry, the one added by the plug-in's start.
 */
package com.galdetix.android.plugintemplate.slatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.galdetix.android.plugintemplate.slatechat.Resources.Id.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;

import com.galdetix.android.maps.ay;
import com.galdetix.android.menu.MapMenuReceiver;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import talvator.Slate_Chat.CotFormatter;

/** Report format presets, sharing a map item into the chat, and CotFormatter's rules. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    /**
     * This is what the default template gives for alpha() with a "3rd PLT" T modifier. The 100 m
     * elevation shows as 328 ft (100 / 0.3048 = 328.08), and the 25 shows as 25 m.
     */
    static final String LINE = "Alpha // HOSTILE // Infantry // 18S UJ 23371 06519 // 328 ft MSL // 25 m"
            + " // Unit: 3rd PLT // Remarks: bridge";
    PaneDriver p;

    @After
    public void stop() {
        if (p != null) p.plugin.onStop();
    }

    private List<String> presets() {
        Adapter a = ((Spinner) p.view(spin_format_preset)).getAdapter();
        List<String> names = new ArrayList<>();
        // The names come in adapter order, and the last one is the "+ NEW" entry.
        for (int i = 0; i < a.getCount(); i++) names.add((String) a.getItem(i));
        return names;
    }

    private String selectedPreset() {
        return (String) ((Spinner) p.view(spin_format_preset)).getSelectedItem();
    }

    private void select(String preset) {
        ((Spinner) p.view(spin_format_preset)).setSelection(presets().indexOf(preset));
        // Settling lets the selection listener load that preset's template and name row.
        PaneDriver.settle();
    }

    /** Opens FORMAT and saves a new preset through "+ NEW". */
    private void newPreset(String name, String template) {
        // The FORMAT button toggles the editor, so it is clicked only when the editor is hidden.
        if (p.view(format_editor_panel).getVisibility() != View.VISIBLE) p.click(btn_edit_format);
        select("+ NEW");
        p.type(et_preset_name, name);
        p.type(et_format_template, template);
        p.click(btn_save_format);
    }

    /** The marker of the share job: a hostile infantry unit at the Washington Monument. */
    static ay alpha() {
        // The elevation 100 and the 25 reach the output as "328 ft MSL" and "25 m" ({loc_error}).
        ay marker = new ay("alpha-uid", "a-h-G-U-C-I", new GeoPoint(38.8898007, -77.0365429, 100, 25));
        marker.setTitle("Alpha");
        marker.setMetaString("remarks", "bridge");
        CotDetail detail = new CotDetail("detail");
        CotDetail milsym = new CotDetail("__milsym");
        // addModifier finds this __milsym child by name, so modifiers can only be added to items
        // built here.
        detail.addChild(milsym);
        marker.setDetail(detail);
        return marker;
    }

    static void addModifier(ay marker, String code, String text) {
        CotDetail modifier = new CotDetail("unitmodifier");
        modifier.setAttribute("code", code);
        modifier.setInnerText(text);
        marker.getDetail().getFirstChildByName(0, "__milsym").addChild(modifier);
    }

    @Test
    public void newPresetNeedsAFreeName() {
        p = new PaneDriver();
        p.click(btn_edit_format);
        assertEquals(View.VISIBLE, p.view(format_editor_panel).getVisibility());
        // A fresh instance starts on Default with the built-in template.
        assertEquals("Default", selectedPreset());
        assertEquals(CotFormatter.DEFAULT_TEMPLATE, p.text(et_format_template));

        select("+ NEW");
        assertEquals(View.VISIBLE, p.view(preset_name_row).getVisibility());
        // Saving "+ NEW" with an empty name is refused with a toast, and the editor stays open.
        p.click(btn_save_format);
        assertEquals("Enter a name for the new preset", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, p.view(format_editor_panel).getVisibility());

        newPreset("Short", "{callsign} // {grid}");
        assertEquals("Saved preset: Short", ShadowToast.getTextOfLatestToast());
        // The new preset goes before "+ NEW" and becomes the selection.
        assertEquals(List.of("Default", "Short", "+ NEW"), presets());
        assertEquals("Short", selectedPreset());

        // A second preset with an existing name is refused.
        newPreset("Short", "{callsign}");
        assertEquals("A preset named \"Short\" already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatedPresetIsKeptForTheNextInstance() {
        p = new PaneDriver();
        newPreset("Short", "{callsign} // {grid}");
        p.click(btn_edit_format);
        p.type(et_format_template, "{callsign} @ {grid}");
        // Saving with an existing preset selected updates it instead of adding one.
        p.click(btn_save_format);
        assertEquals("Updated preset: Short", ShadowToast.getTextOfLatestToast());
        p.plugin.onStop();

        p = new PaneDriver();
        p.click(btn_edit_format);
        // Both the selection and the updated template come back in the next instance.
        assertEquals("Short", selectedPreset());
        assertEquals("{callsign} @ {grid}", p.text(et_format_template));
    }

    @Test
    public void resetRestoresOnlyBuiltInsAndDeleteAsksFirst() {
        p = new PaneDriver();
        p.click(btn_edit_format);
        // Delete is disabled for the built-in Default.
        assertFalse(p.view(btn_delete_preset).isEnabled());
        p.type(et_format_template, "changed");
        // Reset on a built-in preset restores its stock template.
        p.click(btn_reset_format);
        assertEquals(CotFormatter.DEFAULT_TEMPLATE, p.text(et_format_template));

        newPreset("Short", "{callsign}");
        p.click(btn_edit_format);
        p.click(btn_reset_format);
        // A custom preset has no stock template, so reset leaves the text as it is and only shows
        // a toast.
        assertEquals("\"Short\" is a custom preset — nothing to reset to", ShadowToast.getTextOfLatestToast());
        assertEquals("{callsign}", p.text(et_format_template));
        assertTrue(p.view(btn_delete_preset).isEnabled());
        p.click(btn_delete_preset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Short\"?", shadowOf(dialog).getMessage().toString());
        // Delete acts only after the dialog's positive button, and the selection then falls back
        // to Default.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PaneDriver.settle();
        assertEquals(List.of("Default", "+ NEW"), presets());
        assertEquals("Default", selectedPreset());
    }

    @Test
    public void sharedMapItemGoesToTheChannelWithTheSelectedPreset() throws Exception {
        try (IrcPeer peer = new IrcPeer("peer" + System.nanoTime() % 1_000_000)) {
            p = new PaneDriver();
            p.connect("IRC", 6667, "sh" + System.nanoTime() % 1_000_000, "#ops", null, true);
            peer.await("JOIN");
            ay marker = alpha();
            addModifier(marker, "T", "3rd PLT");
            List<MapMenuReceiver.Item> items = MapMenuReceiver.a().getItems();
            // The share item is the last menu entry, the one the plug-in's start added.
            MapMenuReceiver.Item share = items.get(items.size() - 1);

            share.onSelected(marker);
            // The default template's output goes to the channel as a PRIVMSG.
            assertTrue(peer.await("PRIVMSG").endsWith("PRIVMSG #ops :" + LINE));
            PaneDriver.settle();
            // Your own line shows as a row sent by "ME", and the bottom info counts it as TX:1.
            assertEquals("ME " + LINE, p.rows().get(0).sender + " " + p.rows().get(0).body);
            assertTrue(p.text(tv_bottom_info).startsWith("TX:1 "));

            // The newly saved preset is selected, so the next share uses its shorter template.
            newPreset("Short", "{callsign} // {grid}");
            share.onSelected(marker);
            assertTrue(peer.await("PRIVMSG").endsWith(":Alpha // 18S UJ 23371 06519"));

            // Tapping while connected disconnects. A share then only shows a toast, and the peer
            // must see no PRIVMSG for 1000 ms.
            p.click(btn_connect);
            share.onSelected(marker);
            assertEquals("Not connected — tap CONNECT first", ShadowToast.getTextOfLatestToast());
            assertTrue(peer.quietAbout("PRIVMSG", 1000));
        }
    }

    @Test
    public void optionalBlocksAndEmptySegmentsAreDropped() {
        ay marker = alpha();
        // A [...] block is kept only when its field has a value: the 25 m error shows, but the
        // empty {author} removes " by ".
        assertEquals("Alpha CE 25 m", CotFormatter.formatWithTemplate(marker, "{callsign}[ CE {loc_error}]"));
        assertEquals("Alpha", CotFormatter.formatWithTemplate(marker, "{callsign}[ by {author}]"));
        // A segment whose field is empty is dropped with its separator, label and all. Bare "//"
        // segments collapse the same way.
        assertEquals("Alpha // 18S UJ 23371 06519",
                CotFormatter.formatWithTemplate(marker, "{callsign} // Team: {team} // {grid}"));
        assertEquals("Alpha//18S UJ 23371 06519", CotFormatter.formatWithTemplate(marker, "{callsign}//{team}//{grid}"));
        marker.setMetaString("remarks", "a $1 \\ b");
        // "[[" and "]]" print literal brackets, and the '$' and '\' in the value come out
        // literally, not read as replacement syntax.
        assertEquals("Alpha [a $1 \\ b]", CotFormatter.formatWithTemplate(marker, "{callsign} [[{remarks}]]"));
    }

    @Test
    public void defaultsAndFallbacksFillMissingFields() {
        ay marker = new ay("uid-7", "a-n-A-M-X", new GeoPoint(38.8898007, -77.0365429, Double.NaN, 0));
        // With no title the callsign falls back to the uid. "n" gives NEUTRAL, {name|x} uses x
        // when the field is empty, and a NaN elevation gives "?".
        assertEquals("uid-7 // NEUTRAL // Neutral Air/X // none // ?",
                CotFormatter.formatWithTemplate(marker, "{callsign} // {affil} // {type} // {team|none} // {elev|?}"));
        // An empty fallback after '|' lets a field print nothing.
        assertEquals("Neutral Air/X", CotFormatter.formatWithTemplate(marker, "{type_path|}{type}"));
        // A blank template falls back to the default template.
        assertEquals(CotFormatter.formatWithDefaultTemplate(marker), CotFormatter.formatWithTemplate(marker, " "));
        ay infantry = alpha();
        assertEquals("Ground/Unit/Combat/Infantry Ground",
                CotFormatter.formatWithTemplate(infantry, "{type_path} {dimension}"));
        // {type} still resolves when the point is null.
        assertEquals("Infantry", CotFormatter.formatWithTemplate(new ay("f", "a-f-G-U-C-I", null), "{type}"));
    }

    @Test
    public void modifiersComeInTheirFixedOrderWithoutBlanksOrUnknownCodes() {
        ay marker = alpha();
        addModifier(marker, "J", "B2");
        addModifier(marker, "C", "12");
        addModifier(marker, "T", " 3rd PLT ");
        addModifier(marker, "H", "  ");
        addModifier(marker, "Q", "unknown code");
        // Modifiers print in a fixed order, T, C then J, not in the order added. The T text is
        // trimmed, and the blank H and unknown Q are left out.
        assertEquals("Unit: 3rd PLT // Quantity: 12 // Evaluation: Usually reliable / probably true",
                CotFormatter.formatWithTemplate(marker, "{modifiers}"));
    }
}
