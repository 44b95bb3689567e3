package com.lantevel.lagutiktok;

import android.content.Context;

/** The app's name, for share texts that have nothing else to name. */
public final class AppUtils {
  private AppUtils() {
  }

  /** The string id of the app's name (the manifest's label). */
  public static int getAppNameId(Context context) {
    return R.string.app_name;
  }

  /** The app's name, read from the id getAppNameId gave. */
  public static String getAppName(Context context, int nameId) {
    return context.getString(nameId);
  }
}
