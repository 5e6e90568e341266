/*
 * Six integer constants naming the enter and exit animations for fragment open, close and fade
 * transitions, held in a class that cannot be instantiated.
 */
package app.res;

public final class FragmentAnimRes {
  public static final int fragment_close_enter = 2130837504;

  public static final int fragment_close_exit = 2130837505;

  public static final int fragment_fade_enter = 2130837506;

  public static final int fragment_fade_exit = 2130837507;

  public static final int fragment_open_enter = 2130837508;

  public static final int fragment_open_exit = 2130837509;

  private FragmentAnimRes() {
  }
}
