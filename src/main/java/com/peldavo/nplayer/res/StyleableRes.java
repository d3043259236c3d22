package com.peldavo.nplayer.res;

import com.peldavo.nplayer.pro.R;

/**
 * Attribute sets for obtainStyledAttributes and the index of each attribute in its set, taken
 * from the generated resource table.
 */
public final class StyleableRes {
  public static final int[] VideoView = R.styleable.VideoView;
  public static final int VideoView_useSurfaceView = R.styleable.VideoView_useSurfaceView;
}
