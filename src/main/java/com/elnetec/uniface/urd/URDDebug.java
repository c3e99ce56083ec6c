/*
 * Holds a public static debug mask that other classes read, plus single-bit flags. A kind of trace
 * output is on when the mask ANDed with its flag is non-zero, so -1 turns every kind on.
 */
package com.elnetec.uniface.urd;

public class URDDebug
{
  // debug flag (0=no debug -1=all debug)
  public static int debug = 0;
  // debug flags - used as bit-masks
  public static final int DBG_MW         = 0x0001;
  public static final int DBG_REQUEST    = 0x0002;
  public static final int DBG_RESOURCE   = 0x0004;
  public static final int DBG_CONNECTION = 0x0008;
  public static final int DBG_ASV        = 0x0010;
  public static final int DBG_INIT       = 0x0020;
  public static final int DBG_PARAMS     = 0x0040;
  public static final int DBG_COOKIE     = 0x0080;
  public static final int DBG_ERROR      = 0x0100;
  public static final int DBG_URLENCODED = 0x0200;
  public static final int DBG_MULTIPART  = 0x0400;
}
