package com.nornenix;

/**
 * The R.array identifiers the screens use under this class's name; each field is the R id of the
 * same name.
 */
public final class ArrayIds {

  /**
   * Each value is read from R, so renaming a resource breaks the build here.
   */
  public static final int NPRDservicePackage = R.array.NPRDservicePackage;

  public static final int NPRDserviceType = R.array.NPRDserviceType;

  public static final int np_statusttOption = R.array.np_statusttOption;
}
