package com.lantevel.lagutiktok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks for code that holds no Context. */
public final class ConnectivityUtils {
  private static volatile Context appContext;

  private ConnectivityUtils() {
  }

  /** Keeps the application Context that isConnected asks; the app calls it once, as it starts. */
  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /** Whether the device has a connected network. */
  public static boolean isConnected() {
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
