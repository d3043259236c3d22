/*
 * Integer resource identifiers exposed as final constants for code to reference. Like any static
 * final int with a constant value, each is inlined into its callers at compile time. The numbering
 * is not contiguous; gaps appear between entries such as default_screen_rotation and
 * google_play_services_version. The class has no state and no methods.
 */
package com.peldavo.nplayer.res;

public final class Dimen {
  public static final int abc_config_activityDefaultDur=0x7f0a0000;
  public static final int abc_config_activityShortDur=0x7f0a0001;
  public static final int cancel_button_image_alpha=0x7f0a0004;
  public static final int cast_libraries_material_featurehighlight_pulse_base_alpha=0x7f0a0005;
  public static final int config_tooltipAnimTime=0x7f0a0006;
  public static final int default_buffer_size=0x7f0a0007;
  public static final int default_fast_back_foward=0x7f0a0008;
  public static final int default_fast_foward=0x7f0a0009;
  public static final int default_navigation=0x7f0a000a;
  public static final int default_screen_rotation=0x7f0a000b;
  public static final int google_play_services_version=0x7f0a000e;
  public static final int mc_ui_hide_time=0x7f0a0010;
  public static final int mr_cast_volume_slider_layout_animation_duration_ms=0x7f0a0011;
  public static final int mr_controller_volume_group_list_animation_duration_ms=0x7f0a0012;
  public static final int mr_controller_volume_group_list_fade_in_duration_ms=0x7f0a0013;
  public static final int mr_controller_volume_group_list_fade_out_duration_ms=0x7f0a0014;
  public static final int mr_update_routes_delay_ms=0x7f0a0015;
  public static final int num_cols=0x7f0a001a;
  public static final int status_bar_notification_info_maxnum=0x7f0a001e;
}
