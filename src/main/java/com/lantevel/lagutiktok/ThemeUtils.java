package com.lantevel.lagutiktok;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from themes, for colouring the music controls like the toolbar. */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource id the context's theme gives attr, or 0 when the theme does not set it. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The context seen through the style themeResId, e.g. the toolbar's theme. */
  public static Context getThemedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary text colour: what the toolbar draws its title and icons in. */
  public static int getTextColor(Context themed) {
    return getColor(themed, android.R.attr.textColorPrimary, 0);
  }

  /** The theme's secondary text colour, for inactive indicators, or activeColor without one. */
  public static int getDimColor(Context themed, int activeColor) {
    return getColor(themed, android.R.attr.textColorSecondary, activeColor);
  }

  /** The colour the context's theme gives attr, or 0 when the theme does not set it. */
  public static int getAttrColor(Context context, int attr) {
    return getColor(context, attr, 0);
  }

  /** Reads a colour or colour state list (its default colour) for attr from the theme. */
  private static int getColor(Context context, int attr, int defaultColor) {
    TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    int color = values.getColor(0, defaultColor);
    values.recycle();
    return color;
  }
}
