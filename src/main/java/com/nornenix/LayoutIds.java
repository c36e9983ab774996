package com.nornenix;

/**
 * The R.layout identifiers the screens use under this class's name; each field is the R id of the
 * same name.
 */
public final class LayoutIds {

  public static final int activity_npip_credit_card = R.layout.activity_npip_credit_card;

  public static final int activity_npselfbank = R.layout.activity_npselfbank;

  public static final int np_aeps = R.layout.np_aeps;

  public static final int np_aepsfaauthentication = R.layout.np_aepsfaauthentication;

  /**
   * np_listview_raw is the row layout that TextRowAdapter inflates. Its text view must have the id
   * desc.
   */
  public static final int np_listview_raw = R.layout.np_listview_raw;

  public static final int npprogress_dialog = R.layout.npprogress_dialog;
}
