package com.elnetec.uniface.net.version8.msg;

/**
 * Model for Field Header.
 */
public class FieldHeader  {
  /** Identifier. */
  public int ID = 0;
  /**
   * type selects the field within an ID group. length is the number of value bytes that follow,
   * which parsers skip for unknown types.
   */
  public int type = 0;
  public int length = 0;
}
