/*
 * Holds one int constant per string, each equal to the matching R.string field, so callers write
 * StringRes.name where they would write R.string.name.
 */
package com.peldavo.nplayer.res;

import com.peldavo.nplayer.pro.R;

/**
 * Android string resource IDs, taken from the generated resource table.
 */
public final class StringRes {
  /**
   * Each value is taken from R, so renaming or removing a string resource breaks this file when it
   * is compiled rather than at run time.
   */
  public static final int ok = R.string.ok;
  public static final int media_error_server_died = R.string.media_error_server_died;
  public static final int media_error_unknown = R.string.media_error_unknown;
  public static final int media_error_io = R.string.media_error_io;
  public static final int media_error_malformed = R.string.media_error_malformed;
  public static final int media_error_timed_out = R.string.media_error_timed_out;
  public static final int media_error_unsupported = R.string.media_error_unsupported;
  /**
   * The numbered media_error entries are kept under their resource names. Only the numbers listed
   * here exist as constants; a number without a line below has no constant in this class.
   */
  public static final int media_error_1 = R.string.media_error_1;
  public static final int media_error_2 = R.string.media_error_2;
  public static final int media_error_3 = R.string.media_error_3;
  public static final int media_error_4 = R.string.media_error_4;
  public static final int media_error_5 = R.string.media_error_5;
  public static final int media_error_6 = R.string.media_error_6;
  public static final int media_error_7 = R.string.media_error_7;
  public static final int media_error_8 = R.string.media_error_8;
  public static final int media_error_9 = R.string.media_error_9;
  public static final int media_error_10 = R.string.media_error_10;
  public static final int media_error_11 = R.string.media_error_11;
  public static final int media_error_13 = R.string.media_error_13;
}
