package com.peldavo.nplayer.res;

import com.peldavo.nplayer.pro.R;

/**
 * Android drawable resource IDs, taken from the generated resource table.
 */
public final class DrawableRes {
  public static final int connected_normal = R.drawable.connected_normal;
  public static final int musicplay_normal = R.drawable.musicplay_normal;
}
