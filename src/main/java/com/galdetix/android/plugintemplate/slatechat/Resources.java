/*
 * Holds integer identifiers for resources, with one nested holder class for each kind: booleans,
 * strings, view ids, drawables, colors, mipmaps, styles, layouts and attributes. Nothing here
 * computes anything; other code reads a field such as Resources.Id.btn_send to name a resource.
 * The fields are public static but not final, so they are not compile-time constants. They cannot
 * serve as switch case labels, and any code could overwrite one at run time. Every class, the
 * outer one included, has only a private constructor, so none can be instantiated.
 */
package com.galdetix.android.plugintemplate.slatechat;

public final class Resources {
    public static final class Bool {
        /**
         * The field holds an identifier, not the flag itself, so the true or false value has to be
         * looked up by this int.
         */
        public static int com_android_vending_archive_opt_out = 0x7f0b0000;

        private Bool() {}
    }

    /**
     * Inside Resources this nested class shadows java.lang.String, so any code added to this file
     * must write java.lang.String to mean the standard type. Outside the file it is reached only
     * as Resources.String.
     */
    public static final class String {
        public static int app_desc = 0x7f080000;
        public static int app_name = 0x7f080001;
        public static int versionName = 0x7f080002;

        private String() {}
    }

    /**
     * View identifiers. Within one holder the values share the same upper digits and mostly count
     * up by one in the alphabetical order of the names. The sequence has gaps, for example after
     * format_editor_panel and after plot_format_editor_panel, so a new id cannot be derived by
     * adding one to the last.
     */
    public static final class Id {
        public static int btn_connect = 0x7f050000;
        public static int btn_delete_preset = 0x7f050001;
        public static int btn_edit_format = 0x7f050002;
        public static int btn_edit_plot_format = 0x7f050003;
        public static int btn_reset_format = 0x7f050004;
        public static int btn_reset_plot_format = 0x7f050005;
        public static int btn_save_format = 0x7f050006;
        public static int btn_save_plot_format = 0x7f050007;
        public static int btn_send = 0x7f050008;
        public static int btn_toggle_config_bottom = 0x7f050009;
        public static int btn_toggle_config_top = 0x7f05000a;
        public static int cb_auto_plot = 0x7f05000b;
        public static int cb_use_password = 0x7f05000c;
        public static int cb_use_tls = 0x7f05000d;
        public static int config_panel = 0x7f05000e;
        public static int content_scroll = 0x7f05000f;
        public static int divider_toggle_top = 0x7f050010;
        public static int et_channel = 0x7f050011;
        public static int et_format_template = 0x7f050012;
        public static int et_input = 0x7f050013;
        public static int et_nick = 0x7f050014;
        public static int et_password = 0x7f050015;
        public static int et_plot_delim = 0x7f050016;
        public static int et_plot_prefix = 0x7f050017;
        public static int et_plot_stale = 0x7f050018;
        public static int et_port = 0x7f050019;
        public static int et_preset_name = 0x7f05001a;
        public static int et_server = 0x7f05001b;
        public static int format_editor_panel = 0x7f05001c;
        public static int iv_bottom_dot = 0x7f05001f;
        public static int iv_status_dot = 0x7f050020;
        public static int plot_format_editor_panel = 0x7f050021;
        public static int preset_name_row = 0x7f050023;
        public static int rv_messages = 0x7f050024;
        public static int spin_format_preset = 0x7f050025;
        public static int spin_protocol = 0x7f050026;
        public static int tv_body = 0x7f050027;
        public static int tv_bottom_info = 0x7f050028;
        public static int tv_bottom_state = 0x7f050029;
        public static int tv_callsign = 0x7f05002a;
        public static int tv_clock = 0x7f05002b;
        public static int tv_cot_sender = 0x7f05002c;
        public static int tv_cot_time = 0x7f05002d;
        public static int tv_desc = 0x7f05002e;
        public static int tv_elev = 0x7f05002f;
        public static int tv_grid = 0x7f050030;
        public static int tv_link_state = 0x7f050031;
        public static int tv_nick = 0x7f050032;
        public static int tv_status = 0x7f050033;
        public static int tv_time = 0x7f050034;

        private Id() {}
    }

    /**
     * Several names repeat across holders with different values: ic_launcher appears here and in
     * Mipmap, and bg_card, bg_input and dot_inactive appear here and in Color. The holder name
     * therefore decides which value is meant.
     */
    public static final class Drawable {
        public static int bg_btn_ghost = 0x7f040000;
        public static int bg_btn_primary = 0x7f040001;
        public static int bg_card = 0x7f040002;
        public static int bg_input = 0x7f040003;
        public static int bg_spinner = 0x7f040004;
        public static int btn_gray = 0x7f040005;
        public static int checkbox_square_checked = 0x7f040006;
        public static int checkbox_square_selector = 0x7f040007;
        public static int checkbox_square_unchecked = 0x7f040008;
        public static int divider_bottom = 0x7f040009;
        public static int dot_amber = 0x7f04000a;
        public static int dot_green = 0x7f04000b;
        public static int dot_green_badge = 0x7f04000c;
        public static int dot_inactive = 0x7f04000d;
        public static int dot_red_badge = 0x7f04000e;
        public static int ic_chat_default = 0x7f04000f;
        public static int ic_launcher = 0x7f040010;
        public static int ic_launcher_background = 0x7f040011;
        public static int new_dark_button_bg = 0x7f040012;
        public static int new_dark_button_disabled = 0x7f040013;
        public static int new_dark_button_selected = 0x7f040014;

        private Drawable() {}
    }

    public static final class Color {
        public static int accent_amber = 0x7f020000;
        public static int accent_blue = 0x7f020001;
        public static int accent_green = 0x7f020002;
        public static int accent_red = 0x7f020003;
        public static int bg_btn_ghost_border = 0x7f020004;
        public static int bg_card = 0x7f020005;
        public static int bg_deep = 0x7f020006;
        public static int bg_input = 0x7f020007;
        public static int bg_panel = 0x7f020008;
        public static int bg_strip = 0x7f020009;
        public static int border_dark = 0x7f02000a;
        public static int border_sub = 0x7f02000b;
        public static int dot_inactive = 0x7f02000c;
        public static int text_label = 0x7f02000d;
        public static int text_muted = 0x7f02000e;
        public static int text_primary = 0x7f02000f;

        private Color() {}
    }

    public static final class Mipmap {
        public static int ic_launcher = 0x7f070000;
        public static int ic_launcher_foreground = 0x7f070001;
        public static int ic_launcher_round = 0x7f070002;

        private Mipmap() {}
    }

    /**
     * Unlike the other holders, these fields are not in alphabetical order, and TalvaTorTheme
     * takes the first value ahead of AppTheme.
     */
    public static final class Style {
        public static int TalvaTorTheme = 0x7f090000;
        public static int AppTheme = 0x7f090001;
        public static int SlateCannedBtn = 0x7f090002;
        public static int SlateGhostBtn = 0x7f090003;
        public static int SlateInput = 0x7f090004;
        public static int SlateLabel = 0x7f090005;
        public static int SlatePrimaryBtn = 0x7f090006;
        public static int SlateStatusText = 0x7f090007;

        private Style() {}
    }

    public static final class Layout {
        public static int chat_dropdown = 0x7f060000;
        public static int item_message = 0x7f060001;
        public static int item_message_cot = 0x7f060002;

        private Layout() {}
    }

    public static final class Attr {
        public static int auto_margin = 0x7f030000;
        /**
         * Three values are skipped after auto_margin, so the two attribute ids are not adjacent.
         */
        public static int fontSize = 0x7f030004;

        private Attr() {}
    }

    /**
     * Blocks instances of the outer class, which exists only to hold the nested classes.
     */
    private Resources() {}

}
