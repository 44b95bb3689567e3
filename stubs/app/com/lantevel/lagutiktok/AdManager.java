package com.lantevel.lagutiktok;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK that would fill the screens' ad area: it loads and shows
 * nothing and sends nothing.
 */
public final class AdManager {
  private AdManager() {
  }

  /** Would load an ad into container; the stand-in leaves it empty. */
  public static void attach(Activity activity, LinearLayout container) {
  }

  /** Would load a fresh ad; the stand-in does nothing. */
  public static void refresh() {
  }
}
