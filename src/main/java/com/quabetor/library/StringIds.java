/*
 * Holds named int constants in a final class whose fields are all static, so other code can refer
 * to each value by name instead of by number. Most fields get their value at the declaration and
 * are compile-time constants. Three are declared blank and assigned in the static block at the
 * end, which changes how the compiler treats them. Values rise strictly in declaration order, with
 * some gaps, and no two fields share a value.
 */
package com.quabetor.library;

/**
 * No constructor is declared, so the implicit public one exists, but an instance holds no state
 * because every field is static.
 */
public final class StringIds {
    /**
     * The abc_ entries run from 2131820544 to 2131820570, each one more than the last, so their
     * order here matches their numeric order.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * From here on the values jump in uneven steps, for example from 2131820570 to 2131820589, so
     * neighbouring names are not always one apart.
     */
    public static final int appbar_scrolling_view_behavior = 2131820589;
    public static final int bottom_sheet_behavior = 2131820594;
    public static final int character_counter_content_description = 2131820637;
    public static final int character_counter_overflowed_content_description = 2131820638;
    public static final int character_counter_pattern = 2131820639;
    public static final int chip_text = 2131820659;
    /**
     * Declared without a value and set in the static block, which makes it a blank final rather
     * than a compile-time constant: callers read the field at run time instead of copying the
     * number into their own code, and it cannot be used as a switch case label.
     */
    public static final int choose_file;
    public static final int clear_text_end_icon_content_description = 2131820663;
    public static final int empty = 2131820869;
    public static final int error_icon_content_description = 2131820874;
    public static final int exposed_dropdown_menu_content_description = 2131820880;
    public static final int fab_transformation_scrim_behavior = 2131820881;
    public static final int fab_transformation_sheet_behavior = 2131820882;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820924;
    public static final int icon_content_description = 2131820952;
    public static final int item_view_role_description = 2131820965;
    /**
     * Also a blank final, set to 2131820978 in the static block, which keeps the ascending order
     * between item_view_role_description and material_slider_range_start.
     */
    public static final int loading;
    public static final int material_slider_range_end = 2131820984;
    public static final int material_slider_range_start = 2131820985;
    /**
     * The mtrl_ entries are consecutive from 2131821004 through 2131821038, which is thirty-five
     * values with no gap.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821004;
    public static final int mtrl_chip_close_icon_content_description = 2131821005;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131821006;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821007;
    public static final int mtrl_picker_a11y_next_month = 2131821008;
    public static final int mtrl_picker_a11y_prev_month = 2131821009;
    public static final int mtrl_picker_announce_current_selection = 2131821010;
    public static final int mtrl_picker_cancel = 2131821011;
    public static final int mtrl_picker_confirm = 2131821012;
    public static final int mtrl_picker_date_header_selected = 2131821013;
    public static final int mtrl_picker_date_header_title = 2131821014;
    public static final int mtrl_picker_date_header_unselected = 2131821015;
    public static final int mtrl_picker_day_of_week_column_header = 2131821016;
    public static final int mtrl_picker_invalid_format = 2131821017;
    public static final int mtrl_picker_invalid_format_example = 2131821018;
    public static final int mtrl_picker_invalid_format_use = 2131821019;
    public static final int mtrl_picker_invalid_range = 2131821020;
    public static final int mtrl_picker_navigate_to_year_description = 2131821021;
    public static final int mtrl_picker_out_of_range = 2131821022;
    public static final int mtrl_picker_range_header_only_end_selected = 2131821023;
    public static final int mtrl_picker_range_header_only_start_selected = 2131821024;
    public static final int mtrl_picker_range_header_selected = 2131821025;
    public static final int mtrl_picker_range_header_title = 2131821026;
    public static final int mtrl_picker_range_header_unselected = 2131821027;
    public static final int mtrl_picker_save = 2131821028;
    public static final int mtrl_picker_text_input_date_hint = 2131821029;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821030;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821031;
    public static final int mtrl_picker_text_input_day_abbr = 2131821032;
    public static final int mtrl_picker_text_input_month_abbr = 2131821033;
    public static final int mtrl_picker_text_input_year_abbr = 2131821034;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821035;
    public static final int mtrl_picker_toggle_to_day_selection = 2131821036;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821037;
    public static final int mtrl_picker_toggle_to_year_selection = 2131821038;
    public static final int password_toggle_content_description = 2131821098;
    /**
     * The four path_ entries run from 2131821102 to 2131821105, one apart.
     */
    public static final int path_password_eye = 2131821102;
    public static final int path_password_eye_mask_strike_through = 2131821103;
    public static final int path_password_eye_mask_visible = 2131821104;
    public static final int path_password_strike_through = 2131821105;
    /**
     * Third blank final; like the other two, its value comes from the static block and callers
     * read it at run time.
     */
    public static final int permission_not_granted;
    public static final int search_menu_title = 2131821357;
    /**
     * Largest value in the class, so every field above holds a smaller number.
     */
    public static final int status_bar_notification_info_overflow = 2131821370;

    static {
        // Each of the three blank finals must be assigned exactly once in this block or
        // compilation fails, and the block runs once when the class is initialised, before any
        // caller can read these fields.
        choose_file = 2131820660;
        loading = 2131820978;
        permission_not_granted = 2131821112;
    }
}
