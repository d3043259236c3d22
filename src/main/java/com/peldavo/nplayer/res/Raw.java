package com.peldavo.nplayer.res;

/**
 * Integer resource identifiers, one constant per entry, numbered consecutively from 0x7f0e0000
 * through 0x7f0e0009 with no gaps.
 */
public final class Raw {
  public static final int dcc_init_db=0x7f0e0000;
  public static final int dither_16b_2c_48k_1s_s16be=0x7f0e0001;
  public static final int dts_decoder=0x7f0e0002;
  public static final int dts_eagle=0x7f0e0003;
  public static final int dts_eagle_v2=0x7f0e0004;
  public static final int temptrack=0x7f0e0005;
  public static final int track4_2000z_s16be=0x7f0e0006;
  public static final int track5_4000z_s16be=0x7f0e0007;
  public static final int track6_8000z_s16be=0x7f0e0008;
  public static final int track7_12000z_s16be=0x7f0e0009;
}
