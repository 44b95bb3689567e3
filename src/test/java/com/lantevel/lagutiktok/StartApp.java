/*
 * Takes the AudioListAdapter from the launched screen's recycler view and waits through
 * host.waitFor until it holds at least one item, since the print loop reads the count as it stands
 * at that moment. It then prints the screen title, each item numbered from 1, and a player line.
 */
package com.lantevel.lagutiktok;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): launches the app as Android would, under Robolectric, with the
 * stand-in server running, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ManagedDialogs.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    AndroidHost host = new AndroidHost();
    Activity screen = host.launch();
    AudioListAdapter list = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    host.waitFor(() -> list.getItemCount() > 0);
    System.out.println("Screen: " + screen.getTitle());
    for (int i = 0; i < list.getItemCount(); i++) {
      AudioItem item = (AudioItem) list.getItem(i);
      System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
    }
    // A visible pause view is read as playing, and the line ends with whatever the track title
    // view shows.
    System.out.println("Player: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "playing" : "stopped")
        + " - " + ((TextView) screen.findViewById(R.id.track_title)).getText());
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }
}
