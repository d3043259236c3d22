/*
 * Integer attribute resource identifiers exposed as constants so code can name these entries.
 * Because each is a static final int with a constant value, the compiler inlines it into callers,
 * so changing a value needs those callers recompiled. The class holds no state, and being final it
 * cannot be subclassed.
 */
package com.peldavo.nplayer.res;

public final class Attr {
  /**
   * Most settings come as a pair: a name and a matching ...Values constant exactly one higher, as
   * with bufferSize and bufferSizeValues. The two cast_ entries and tv_subtitle_colors have no
   * pair, and the numbering has gaps.
   */
  public static final int SubtitleScalable=0x7f030000;
  public static final int SubtitleScalableValues=0x7f030001;
  public static final int bufferSize=0x7f030004;
  public static final int bufferSizeValues=0x7f030005;
  public static final int cast_expanded_controller_default_control_buttons=0x7f030008;
  public static final int cast_mini_controller_default_control_buttons=0x7f030009;
  public static final int foward=0x7f03000d;
  public static final int fowardValues=0x7f03000e;
  public static final int horizontalDragMode=0x7f03000f;
  public static final int horizontalDragModeValues=0x7f030010;
  public static final int leftVerticalDragMode=0x7f030019;
  public static final int leftVerticalDragModeValues=0x7f03001a;
  public static final int navigation=0x7f03001b;
  public static final int navigationValues=0x7f03001c;
  public static final int outputSubtitle=0x7f030021;
  public static final int outputSubtitleValues=0x7f030022;
  public static final int rightVerticalDragMode=0x7f030027;
  public static final int rightVerticalDragModeValues=0x7f030028;
  public static final int screenRotation=0x7f03002d;
  public static final int screenRotationValues=0x7f03002e;
  public static final int statusBar=0x7f03002f;
  public static final int statusBarValues=0x7f030030;
  public static final int subtitleHorizontalDragMode=0x7f030031;
  public static final int subtitleHorizontalDragModeValues=0x7f030032;
  public static final int subtitleVerticalDragMode=0x7f030035;
  public static final int subtitleVerticalDragModeValues=0x7f030036;
  public static final int tapMode=0x7f030037;
  public static final int tapModeValues=0x7f030038;
  public static final int tv_subtitle_colors=0x7f030039;
  public static final int videoScalable=0x7f03003c;
  public static final int videoScalableValues=0x7f03003d;
}
