/*
 * Assigns each bindable variable name a fixed integer id; the binding classes compare these ids in
 * setVariable and pass them to notifyPropertyChanged, with _all as zero.
 */
package com.ralnotor.troposphere.drugmonograph;

public class BR {
  public static final int _all = 0;

  public static final int bulletMargin = 1;

  public static final int color = 2;

  public static final int content = 3;

  public static final int controller = 4;

  public static final int data = 5;

  public static final int handler = 6;

  public static final int hasKeyboard = 7;

  public static final int item = 8;

  public static final int note = 9;

  public static final int title = 10;

  public static final int url = 11;

  public static final int view = 12;
}
