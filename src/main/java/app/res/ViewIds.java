/*
 * Integer ids for views and view tags, held as static final fields with literal values. Their
 * names are in alphabetical order and their values rise in that same order, with gaps between some
 * neighbours, so no value lies between two listed names. Because each field is a compile-time
 * constant, javac copies its value into every class that reads it. A changed value here only
 * reaches those classes once they are recompiled.
 */
package app.res;

public final class ViewIds {
  public static final int accessibility_action_clickable_span = 2131296267;

  /**
   * The 32 custom action ids, numbered 0 to 31, take the consecutive values from
   * accessibility_custom_action_0 to accessibility_custom_action_9. They are ordered by name as
   * text, not by number, so an id cannot be found by adding N to the id of action 0.
   */
  public static final int accessibility_custom_action_0 = 2131296268;

  public static final int accessibility_custom_action_1 = 2131296269;

  public static final int accessibility_custom_action_10 = 2131296270;

  public static final int accessibility_custom_action_11 = 2131296271;

  public static final int accessibility_custom_action_12 = 2131296272;

  public static final int accessibility_custom_action_13 = 2131296273;

  public static final int accessibility_custom_action_14 = 2131296274;

  public static final int accessibility_custom_action_15 = 2131296275;

  public static final int accessibility_custom_action_16 = 2131296276;

  public static final int accessibility_custom_action_17 = 2131296277;

  public static final int accessibility_custom_action_18 = 2131296278;

  public static final int accessibility_custom_action_19 = 2131296279;

  /**
   * Ordering by text puts action 2 after action 19, so it holds 2131296280, twelve above action 0,
   * and not 2131296270, which belongs to action 10.
   */
  public static final int accessibility_custom_action_2 = 2131296280;

  public static final int accessibility_custom_action_20 = 2131296281;

  public static final int accessibility_custom_action_21 = 2131296282;

  public static final int accessibility_custom_action_22 = 2131296283;

  public static final int accessibility_custom_action_23 = 2131296284;

  public static final int accessibility_custom_action_24 = 2131296285;

  public static final int accessibility_custom_action_25 = 2131296286;

  public static final int accessibility_custom_action_26 = 2131296287;

  public static final int accessibility_custom_action_27 = 2131296288;

  public static final int accessibility_custom_action_28 = 2131296289;

  public static final int accessibility_custom_action_29 = 2131296290;

  public static final int accessibility_custom_action_3 = 2131296291;

  public static final int accessibility_custom_action_30 = 2131296292;

  public static final int accessibility_custom_action_31 = 2131296293;

  public static final int accessibility_custom_action_4 = 2131296294;

  public static final int accessibility_custom_action_5 = 2131296295;

  public static final int accessibility_custom_action_6 = 2131296296;

  public static final int accessibility_custom_action_7 = 2131296297;

  public static final int accessibility_custom_action_8 = 2131296298;

  public static final int accessibility_custom_action_9 = 2131296299;

  /**
   * The values jump here from 2131296299 to 2131296310, and no name in this class uses the ten
   * values in between.
   */
  public static final int action_container = 2131296310;

  public static final int action_divider = 2131296314;

  public static final int action_image = 2131296315;

  public static final int action_text = 2131296328;

  public static final int actions = 2131296330;

  public static final int async = 2131296346;

  public static final int blocking = 2131296356;

  public static final int chronometer = 2131296381;

  public static final int dialog_button = 2131296405;

  public static final int forever = 2131296443;

  public static final int fragment_container_view_tag = 2131296444;

  public static final int icon = 2131296461;

  public static final int icon_group = 2131296462;

  public static final int info = 2131296475;

  public static final int italic = 2131296481;

  public static final int line1 = 2131296489;

  public static final int line3 = 2131296490;

  public static final int normal = 2131296520;

  public static final int notification_background = 2131296522;

  public static final int notification_main_column = 2131296523;

  public static final int notification_main_column_container = 2131296524;

  public static final int right_icon = 2131296548;

  public static final int right_side = 2131296549;

  public static final int special_effects_controller_view_tag = 2131296582;

  public static final int tag_accessibility_actions = 2131296604;

  public static final int tag_accessibility_clickable_spans = 2131296605;

  public static final int tag_accessibility_heading = 2131296606;

  public static final int tag_accessibility_pane_title = 2131296607;

  public static final int tag_screen_reader_focusable = 2131296611;

  public static final int tag_transition_group = 2131296613;

  public static final int tag_unhandled_key_event_manager = 2131296614;

  public static final int tag_unhandled_key_listeners = 2131296615;

  public static final int text = 2131296618;

  public static final int text2 = 2131296619;

  public static final int time = 2131296622;

  public static final int title = 2131296623;

  public static final int view_tree_lifecycle_owner = 2131296653;

  public static final int view_tree_saved_state_registry_owner = 2131296654;

  public static final int view_tree_view_model_store_owner = 2131296655;

  public static final int visible_removing_fragment_view_tag = 2131296657;

  /**
   * The private constructor leaves the class usable only through its static fields.
   */
  private ViewIds() {
  }
}
