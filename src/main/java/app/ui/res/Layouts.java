/*
 * Holds a fixed table of named int constants, one for each layout name, so that other code can
 * refer to a layout by name rather than by its raw number. The class keeps no state and has no
 * methods; callers only read its fields.
 */
package app.ui.res;

/**
 * Declared final, so no subclass can add to or shadow these names.
 */
public final class Layouts{

    /**
     * Each field is a compile-time constant, so javac copies its number straight into any class
     * that reads it. Changing a value therefore takes effect only after those classes are
     * recompiled too. The values are distinct and rise in declaration order, but not always by
     * one: abc_tooltip is 2131427355 and custom_dialog is 2131427361, which skips five numbers.
     * Keep any new value unique so that comparisons by number still match one name.
     */
    public static final int
        abc_action_bar_title_item                       = 2131427328,
        abc_action_bar_up_container                     = 2131427329,
        abc_action_menu_item_layout                     = 2131427330,
        abc_action_menu_layout                          = 2131427331,
        abc_action_mode_bar                             = 2131427332,
        abc_action_mode_close_item_material             = 2131427333,
        abc_activity_chooser_view                       = 2131427334,
        abc_activity_chooser_view_list_item             = 2131427335,
        abc_alert_dialog_button_bar_material            = 2131427336,
        abc_alert_dialog_material                       = 2131427337,
        abc_alert_dialog_title_material                 = 2131427338,
        abc_cascading_menu_item_layout                  = 2131427339,
        abc_dialog_title_material                       = 2131427340,
        abc_expanded_menu_layout                        = 2131427341,
        abc_list_menu_item_checkbox                     = 2131427342,
        abc_list_menu_item_icon                         = 2131427343,
        abc_list_menu_item_layout                       = 2131427344,
        abc_list_menu_item_radio                        = 2131427345,
        abc_popup_menu_header_item_layout               = 2131427346,
        abc_popup_menu_item_layout                      = 2131427347,
        abc_screen_content_include                      = 2131427348,
        abc_screen_simple                               = 2131427349,
        abc_screen_simple_overlay_action_mode           = 2131427350,
        abc_screen_toolbar                              = 2131427351,
        abc_search_dropdown_item_icons_2line            = 2131427352,
        abc_search_view                                 = 2131427353,
        abc_select_dialog_material                      = 2131427354,
        abc_tooltip                                     = 2131427355,
        custom_dialog                                   = 2131427361,
        notification_action                             = 2131427412,
        notification_action_tombstone                   = 2131427413,
        notification_template_custom_big                = 2131427414,
        notification_template_icon_group                = 2131427415,
        notification_template_part_chronometer          = 2131427416,
        notification_template_part_time                 = 2131427417,
        select_dialog_item_material                     = 2131427420,
        select_dialog_multichoice_material              = 2131427421,
        select_dialog_singlechoice_material             = 2131427422,
        support_simple_spinner_dropdown_item            = 2131427426;
}
