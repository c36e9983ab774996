package com.nornenix;

/**
 * The R.anim identifiers the screens use under this class's name; each field is the R id of the
 * same name.
 */
public final class AnimIds {

  /**
   * Forward navigation pairs pull_in_right as enter with push_out_left as exit.
   */
  public static final int pull_in_left = R.anim.pull_in_left;

  public static final int pull_in_right = R.anim.pull_in_right;

  public static final int push_out_left = R.anim.push_out_left;

  public static final int push_out_right = R.anim.push_out_right;
}
