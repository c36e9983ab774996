package com.nornenix;

/**
 * The R.color identifiers the screens use under this class's name; each field is the R id of the
 * same name.
 */
public final class ColorIds {

  /**
   * Dialog backgrounds by kind: error, info and success. Renaming a resource breaks the build
   * here.
   */
  public static final int dialogErrorBackgroundColor = R.color.dialogErrorBackgroundColor;

  public static final int dialogInfoBackgroundColor = R.color.dialogInfoBackgroundColor;

  public static final int dialogSuccessBackgroundColor = R.color.dialogSuccessBackgroundColor;

  public static final int white = R.color.white;
}
