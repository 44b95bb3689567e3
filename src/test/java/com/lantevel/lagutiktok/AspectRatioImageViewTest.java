/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 200x100 drawable.
 * measure builds the view from the given attributes, places it in a FrameLayout with the id
 * android.R.id.content, and measures it with AT_MOST 300 both ways. The tests compare the measured
 * sizes with the drawable's 2:1 ratio.
 */
package com.lantevel.lagutiktok;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  /** A view of a 200x100 drawable, inflated with the given attributes, measured in 300x300. */
  private AspectRatioImageView measure(String adjust, String widthRatio, int parentWidth) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
    if (widthRatio != null) {
      // ratioParent points at the FrameLayout made below, because that layout gets the id
      // android.R.id.content.
      attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, "@android:id/content");
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    FrameLayout parent = new FrameLayout(activity);
    parent.setId(android.R.id.content);
    parent.addView(view);
    // Only the parent's width is parentWidth, for widthRatio to scale; the view itself is still
    // measured against 300.
    activity.setContentView(parent, new FrameLayout.LayoutParams(parentWidth, 300));
    int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
    view.measure(spec, spec);
    return view;
  }

  @Test
  public void measuresToItsDrawablesRatio() {
    AspectRatioImageView both = measure("width|height", null, 300);
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());
    // Adjusting one side is expected to keep it at 300 and derive the other: a width of 300 gives
    // a height of 150, and a height of 300 gives a width of 600.
    assertEquals(150, measure("width", null, 300).getMeasuredHeight());
    assertEquals(600, measure("height", null, 300).getMeasuredWidth());
  }

  @Test
  public void ratioParentShrinksTheBounds() {
    // Half of a 240 wide ratio parent leaves 120: the drawable becomes 120x60.
    AspectRatioImageView view = measure("width|height", "0.5", 240);
    assertEquals(120, view.getMeasuredWidth());
    assertEquals(60, view.getMeasuredHeight());
  }
}
