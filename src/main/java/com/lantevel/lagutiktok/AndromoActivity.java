package com.lantevel.lagutiktok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, puts the toolbar up as the action bar,
 * offers Up to the parent screen and one options-menu item for each other screen of
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether an activity's parent screen can be reached with Up. */
  public static class ParentChecker {
    /**
     * True when the first declared screen of the activity's getParentClassNamesArray() is
     * another screen. The app has one navigation style, so navigationStyle is not read.
     */
    public boolean isReachable(Activity activity, String navigationStyle) {
      String parent = ((AndromoActivity) activity).getParentClassName();
      return parent != null && !parent.equals(activity.getClass().getName());
    }
  }

  /** Sets the screen's layout; called from onCreate. */
  protected abstract void setContentView();

  /** The screen's title as analytics would name it (no analytics is sent). */
  protected abstract String getActivityTitleForAnalytics();

  /** The screen's kind as analytics would name it (no analytics is sent). */
  protected abstract String getActivityTypeForAnalytics();

  /**
   * Full class names of the screens the user can open from here; the first declared one is the
   * parent.
   */
  public abstract String[] getParentClassNamesArray();

  /** A detail screen goes back with Up instead of opening its parent. */
  protected boolean isDetailActivity() {
    return false;
  }

  /** Whether the toolbar shows the Up arrow. */
  protected boolean isParentReachable() {
    return false;
  }

  /** Whether the layout's toolbar becomes the action bar. */
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Whether the screen colours the window itself; this base never does. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Called with a colour swatch for the toolbar; -1 means none. This base has no swatch source,
   * so it never calls it.
   */
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /** Shows the title in the toolbar and as the activity's title. */
  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  /**
   * Adds one item for each other declared screen of getParentClassNamesArray(), titled with its
   * label, which opens that screen. Every caller passes false for flag, which this base ignores.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    for (String name : getParentClassNamesArray()) {
      ActivityInfo info = getScreenInfo(name);
      if (info != null && !name.equals(getClass().getName())) {
        menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, info.loadLabel(getPackageManager()))
            .setIntent(new Intent().setClassName(this, name));
      }
    }
    return true;
  }

  /** Opens the parent screen on Up (or finishes when there is none) and the screen items. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      String parent = isDetailActivity() ? null : getParentClassName();
      if (parent == null) {
        finish();
      } else {
        startActivity(new Intent().setClassName(this, parent)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      return true;
    }
    if (item.getIntent() != null) {
      startActivity(item.getIntent());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** The first screen of getParentClassNamesArray() declared in the manifest, or null. */
  private String getParentClassName() {
    for (String name : getParentClassNamesArray()) {
      if (getScreenInfo(name) != null) {
        return name;
      }
    }
    return null;
  }

  /** The manifest entry of a screen of this app, or null when it is not declared. */
  private ActivityInfo getScreenInfo(String className) {
    try {
      return getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
