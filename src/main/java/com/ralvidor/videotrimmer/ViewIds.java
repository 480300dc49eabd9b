/*
 * Holds a flat table of named int constants, each a public static final field that other code
 * reads by name; nothing here computes, keeps state or calls anything. Most fields are integer
 * literals and so are compile-time constants, while a few take their values from same-named fields
 * of R.id. The fields are listed in ASCII order of their names, so a new entry should be placed
 * where its name sorts rather than appended.
 */
package com.ralvidor.videotrimmer;

/**
 * Being final, the class cannot be subclassed; it declares no constructor, so Java supplies a
 * public no-argument one, but an instance carries nothing of its own because every member is
 * static.
 */
public final class ViewIds {
    /**
     * Each literal field is a constant variable, so javac copies its value into every class that
     * reads it; after changing a number here, every reader must be recompiled or it keeps the old
     * value.
     */
    public static final int accessibility_action_clickable_span = 2131296272;
    public static final int accessibility_custom_action_0 = 2131296273;
    public static final int accessibility_custom_action_1 = 2131296274;
    /**
     * Entries follow string order of the names, not numeric order of the suffix, which is why _10
     * through _19 sit between _1 and _2.
     */
    public static final int accessibility_custom_action_10 = 2131296275;
    public static final int accessibility_custom_action_11 = 2131296276;
    public static final int accessibility_custom_action_12 = 2131296277;
    public static final int accessibility_custom_action_13 = 2131296278;
    public static final int accessibility_custom_action_14 = 2131296279;
    public static final int accessibility_custom_action_15 = 2131296280;
    public static final int accessibility_custom_action_16 = 2131296281;
    public static final int accessibility_custom_action_17 = 2131296282;
    public static final int accessibility_custom_action_18 = 2131296283;
    public static final int accessibility_custom_action_19 = 2131296284;
    /**
     * Worked example of that ordering: _19 holds 2131296284 and _2 holds 2131296285, so the
     * literals climb by one in name order rather than in suffix order.
     */
    public static final int accessibility_custom_action_2 = 2131296285;
    public static final int accessibility_custom_action_20 = 2131296286;
    public static final int accessibility_custom_action_21 = 2131296287;
    public static final int accessibility_custom_action_22 = 2131296288;
    public static final int accessibility_custom_action_23 = 2131296289;
    public static final int accessibility_custom_action_24 = 2131296290;
    public static final int accessibility_custom_action_25 = 2131296291;
    public static final int accessibility_custom_action_26 = 2131296292;
    public static final int accessibility_custom_action_27 = 2131296293;
    public static final int accessibility_custom_action_28 = 2131296294;
    public static final int accessibility_custom_action_29 = 2131296295;
    public static final int accessibility_custom_action_3 = 2131296296;
    public static final int accessibility_custom_action_30 = 2131296297;
    public static final int accessibility_custom_action_31 = 2131296298;
    public static final int accessibility_custom_action_4 = 2131296299;
    public static final int accessibility_custom_action_5 = 2131296300;
    public static final int accessibility_custom_action_6 = 2131296301;
    public static final int accessibility_custom_action_7 = 2131296302;
    public static final int accessibility_custom_action_8 = 2131296303;
    public static final int accessibility_custom_action_9 = 2131296304;
    /**
     * Consecutive literals are not always one apart: _9 holds 2131296304 and action_bar holds
     * 2131296308, so no code should derive one field's value from a neighbour's by adding an
     * offset.
     */
    public static final int action_bar = 2131296308;
    public static final int action_bar_activity_content = 2131296309;
    public static final int action_bar_container = 2131296310;
    public static final int action_bar_root = 2131296311;
    public static final int action_bar_spinner = 2131296312;
    public static final int action_bar_subtitle = 2131296313;
    public static final int action_bar_title = 2131296314;
    public static final int action_container = 2131296315;
    public static final int action_context_bar = 2131296316;
    public static final int action_divider = 2131296318;
    public static final int action_image = 2131296320;
    public static final int action_menu_divider = 2131296321;
    public static final int action_menu_presenter = 2131296322;
    public static final int action_mode_bar = 2131296323;
    public static final int action_mode_bar_stub = 2131296324;
    public static final int action_mode_close_button = 2131296325;
    public static final int action_text = 2131296330;
    public static final int actions = 2131296332;
    public static final int activity_chooser_view_content = 2131296334;
    public static final int add = 2131296346;
    public static final int alertTitle = 2131296349;
    public static final int async = 2131296356;
    public static final int blocking = 2131296360;
    /**
     * Unlike the literal fields around it, btCancel takes its value from R.id.btCancel instead of
     * a number written here; btSave on the next line works the same way, and a misspelt R.id name
     * fails to compile.
     */
    public static final int btCancel = R.id.btCancel;
    public static final int btSave = R.id.btSave;
    public static final int buttonPanel = 2131296389;
    public static final int checkbox = 2131296405;
    public static final int checked = 2131296409;
    public static final int chronometer = 2131296416;
    public static final int content = 2131296430;
    public static final int contentPanel = 2131296431;
    public static final int custom = 2131296446;
    public static final int customPanel = 2131296447;
    public static final int decor_content_parent = 2131296451;
    public static final int default_activity_button = 2131296453;
    public static final int dialog_button = 2131296462;
    public static final int edit_query = 2131296479;
    public static final int expand_activities_button = 2131296488;
    public static final int expanded_menu = 2131296489;
    public static final int forever = 2131296510;
    public static final int group_divider = 2131296530;
    /**
     * handlerTop is another alias of the same-named R.id field; its value is not visible in this
     * class, so do not assume it falls within the range of the neighbouring literals.
     */
    public static final int handlerTop = R.id.handlerTop;
    public static final int home = 2131296539;
    public static final int icon = 2131296542;
    public static final int icon_group = 2131296543;
    /**
     * icon_video_play is an R.id alias placed by name order among the literal icon and image
     * entries, not grouped with the other aliases.
     */
    public static final int icon_video_play = R.id.icon_video_play;
    public static final int image = 2131296546;
    public static final int info = 2131296565;
    public static final int italic = 2131296572;
    public static final int layout = 2131296581;
    /**
     * layout_surface_view likewise copies R.id, so renaming it here without renaming the R.id
     * field breaks the build.
     */
    public static final int layout_surface_view = R.id.layout_surface_view;
    public static final int line1 = 2131296634;
    public static final int line3 = 2131296635;
    public static final int lineTop = 2131296636;
    public static final int listMode = 2131296637;
    public static final int list_item = 2131296639;
    /**
     * Nothing here checks that values are distinct; a duplicated literal would compile, but a
     * switch with case labels for two equal constants would then fail to compile as a duplicate
     * label.
     */
    public static final int message = 2131296651;
    public static final int multiply = 2131296684;
    public static final int none = 2131296693;
    public static final int normal = 2131296694;
    public static final int notification_background = 2131296695;
    public static final int notification_main_column = 2131296696;
    public static final int notification_main_column_container = 2131296697;
    public static final int off = 2131296698;
    public static final int on = 2131296701;
    public static final int parentPanel = 2131296706;
    public static final int progress_circular = 2131296722;
    public static final int progress_horizontal = 2131296723;
    public static final int radio = 2131296725;
    public static final int right_icon = 2131296739;
    public static final int right_side = 2131296740;
    public static final int screen = 2131296749;
    public static final int scrollIndicatorDown = 2131296752;
    public static final int scrollIndicatorUp = 2131296753;
    public static final int scrollView = 2131296754;
    public static final int search_badge = 2131296758;
    public static final int search_bar = 2131296759;
    public static final int search_button = 2131296760;
    public static final int search_close_btn = 2131296761;
    public static final int search_edit_frame = 2131296762;
    public static final int search_go_btn = 2131296763;
    public static final int search_mag_icon = 2131296764;
    public static final int search_plate = 2131296765;
    public static final int search_src_text = 2131296766;
    public static final int search_voice_btn = 2131296767;
    public static final int select_dialog_listview = 2131296777;
    public static final int shortcut = 2131296788;
    public static final int spacer = 2131296805;
    public static final int split_action_bar = 2131296808;
    public static final int src_atop = 2131296809;
    public static final int src_in = 2131296810;
    public static final int src_over = 2131296811;
    public static final int submenuarrow = 2131296817;
    public static final int submit_area = 2131296818;
    public static final int tabMode = 2131296821;
    public static final int tag_accessibility_actions = 2131296822;
    public static final int tag_accessibility_clickable_spans = 2131296823;
    public static final int tag_accessibility_heading = 2131296824;
    public static final int tag_accessibility_pane_title = 2131296825;
    public static final int tag_screen_reader_focusable = 2131296826;
    public static final int tag_transition_group = 2131296827;
    public static final int tag_unhandled_key_event_manager = 2131296828;
    public static final int tag_unhandled_key_listeners = 2131296829;
    public static final int text = 2131296834;
    public static final int text2 = 2131296835;
    /**
     * textSize aliases R.id.textSize; it still sorts among the literal text* entries, between
     * text2 and textSpacerNoButtons.
     */
    public static final int textSize = R.id.textSize;
    public static final int textSpacerNoButtons = 2131296838;
    public static final int textSpacerNoTitle = 2131296839;
    /**
     * textTime and textTimeSelection on the next line are both R.id aliases; their relative order
     * follows the shared prefix, shorter name first.
     */
    public static final int textTime = R.id.textTime;
    public static final int textTimeSelection = R.id.textTimeSelection;
    public static final int time = 2131296876;
    /**
     * This line and the next three are consecutive R.id aliases; timeLineBar precedes timeLineView
     * and timeText because 'B' and 'V' sort before 'T' only after the common timeLine prefix is
     * compared, and timeText precedes timeVideoView.
     */
    public static final int timeLineBar = R.id.timeLineBar;
    public static final int timeLineView = R.id.timeLineView;
    public static final int timeText = R.id.timeText;
    public static final int timeVideoView = R.id.timeVideoView;
    /**
     * In ASCII order an uppercase letter sorts before an underscore, so titleDividerNoCustom comes
     * before title_template.
     */
    public static final int title = 2131296885;
    public static final int titleDividerNoCustom = 2131296886;
    public static final int title_template = 2131296890;
    public static final int topPanel = 2131296895;
    public static final int unchecked = 2131296923;
    public static final int uniform = 2131296924;
    public static final int up = 2131296926;
    /**
     * video_loader is the last R.id alias in the table and, like the others, carries no literal
     * here.
     */
    public static final int video_loader = R.id.video_loader;
    /**
     * wrap_content ends the table and its literal 2131296948 is the largest of the literal values,
     * since the literals rise with the name order throughout.
     */
    public static final int wrap_content = 2131296948;
}
