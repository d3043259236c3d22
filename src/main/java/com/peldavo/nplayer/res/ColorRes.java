package com.peldavo.nplayer.res;

import com.peldavo.nplayer.pro.R;

/**
 * Android color resource IDs, taken from the generated resource table.
 */
public final class ColorRes {
  public static final int menu_text_color = R.color.menu_text_color;
}
