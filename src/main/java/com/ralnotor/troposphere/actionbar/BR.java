/*
 * Declares the single binding id, zero, which the mapper names "_all".
 */
package com.ralnotor.troposphere.actionbar;

public class BR {
  public static final int _all = 0;
}
