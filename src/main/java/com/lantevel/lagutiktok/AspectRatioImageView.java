package com.lantevel.lagutiktok;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself from its drawable's aspect ratio. The available bounds may be
 * further limited to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Get XML attributes
    TypedArray attributes = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    // Attribute 0 is a bit set. Bit 1 adjusts the width, bit 2 the height, and a value of 3
    // adjusts both.
    adjustWidth = (attributes.getInt(0, 0) & 1) == 1;
    adjustHeight = (attributes.getInt(0, 0) & 2) == 2;
    // -1 means no ratio parent, so the ancestor lookup below never runs.
    ratioParentId = attributes.getResourceId(2, -1);
    // Both ratios default to 1. When both stay at 1, the ancestor is ignored even if an id is set.
    widthRatio = attributes.getFloat(3, 1f);
    heightRatio = attributes.getFloat(1, 1f);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int measureWidthSpec = MeasureSpec.getMode(widthMeasureSpec);
    final int measureHeightSpec = MeasureSpec.getMode(heightMeasureSpec);

    final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingX = getPaddingLeft() + getPaddingRight();
    final int paddingY = getPaddingTop() + getPaddingBottom();

    // Padding is removed here and added back to the final specs, so scaling applies to the content
    // area only.
    double adjMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    double adjMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

    // If a ratio parent is specified and either ratio is not 1:1, determine the ViewGroup
    // to use with the ratio (look for View with matching ID by walking the hierarchy)
    if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent parent = getParent();
      View view;
      ViewGroup.LayoutParams params;
      // Walks up through View parents only. It stops at the first matching id, or at the first
      // parent that is not a View.
      while (parent != null) {
        if (parent instanceof View) {
          view = (View) parent;
          if (view.getId() == ratioParentId) {
            params = view.getLayoutParams();
            if (params != null) {
              // A fixed layout size is preferred. For match_parent or wrap_content (values of 0 or
              // less) it uses the ancestor's last measured size, which can still be 0. Example:
              // width 400, ratio 0.5 and padding 20 give 180.
              double ratioMaxWidth = (params.width > 0 ? params.width * widthRatio
                      : view.getMeasuredWidth() * widthRatio) - paddingX;
              double ratioMaxHeight = (params.height > 0 ? params.height * heightRatio
                      : view.getMeasuredHeight() * heightRatio) - paddingY;
              // The ratio parent may only shrink the available bounds
              adjMaxHeight = ratioMaxHeight > 0.0 && adjMaxHeight > ratioMaxHeight ? ratioMaxHeight : adjMaxHeight;
              // Results of 0 or less are ignored, so the incoming bounds are kept.
              adjMaxWidth = ratioMaxWidth > 0.0 && adjMaxWidth > ratioMaxWidth ? ratioMaxWidth : adjMaxWidth;
            }
            break;
          }
          parent = parent.getParent();
        } else {
          break;
        }
      }
    }

    // Obtain the image drawable
    final Drawable drawable = this.getDrawable();

    // If no drawable specified, do no adjustments
    if (drawable != null) {
      // Leave width or height unadjusted if not specified in XML

      // Adjust width and height
      if (adjustWidth && adjustHeight) {

        final double w = drawable.getIntrinsicWidth();
        final double h = drawable.getIntrinsicHeight();

        // Only continue if we have an image with current state drawables
        // (Because we could be called with a 0 size drawable for
        // ListView/GridView rows)
        if (w > 0 && h > 0) {

          // Determine the largest scale to fit the drawable to either
          // width or height of the maximum bounds
          double xScale = Math.abs(adjMaxWidth / w);
          double yScale = Math.abs(adjMaxHeight / h);
          // The smaller scale keeps both sides within bounds. Example: a 200x100 drawable in
          // 300x300 bounds gives xScale 1.5 and yScale 3, so it becomes 300x150 plus padding.
          // An unspecified side is unbounded, so only the other side limits the scale.
          double scale = measureWidthSpec == MeasureSpec.UNSPECIFIED
              ? (measureHeightSpec == MeasureSpec.UNSPECIFIED ? 1.0 : yScale)
              : (measureHeightSpec == MeasureSpec.UNSPECIFIED ? xScale : Math.min(xScale, yScale));

          // Create the new measure specs and measure child
          final int scaledW = (int) ((w * scale) + 0.5) + paddingX;
          final int scaledH = (int) ((h * scale) + 0.5) + paddingY;
          int xSpec = MeasureSpec.makeMeasureSpec(scaledW, MeasureSpec.EXACTLY);
          int ySpec = MeasureSpec.makeMeasureSpec(scaledH, MeasureSpec.EXACTLY);
          // EXACTLY forces ImageView to take the computed size, whatever the incoming modes were.
          super.onMeasure(xSpec, ySpec);

        } else {
          // Can't calculate size, either be called later or we'll give
          // up on scaling this image
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustWidth) {

        // Keep the width and derive the height from the drawable's aspect ratio
        final double w = drawable.getIntrinsicWidth();
        if (w > 0) {

          // Scale and create the new measure spec
          int ySpec;
          final double h = drawable.getIntrinsicHeight();
          // Example: a bound of 300 and a 400x200 drawable give a height of 150. The original
          // width spec is passed on unchanged.
          final double scaledH = adjMaxWidth * h / w;
          ySpec = MeasureSpec.makeMeasureSpec((int) (scaledH + 0.5) + paddingY,
              MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, ySpec);

        } else {
          // Can't calculate size, either be called later or we'll give
          // up on scaling this image
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustHeight) {

        // Keep the height and derive the width from the drawable's aspect ratio
        final double h = drawable.getIntrinsicHeight();
        if (h > 0) {

          // Scale and create the new measure spec
          int xSpec;
          final double w = drawable.getIntrinsicWidth();
          // Mirror of the width case. The original height spec is kept, and only the width follows
          // adjMaxHeight.
          final double scaledW = w * adjMaxHeight / h;
          xSpec = MeasureSpec.makeMeasureSpec((int) (scaledW + 0.5) + paddingX,
              MeasureSpec.EXACTLY);
          super.onMeasure(xSpec, heightMeasureSpec);

        } else {
          // Can't calculate size, either be called later or we'll give
          // up on scaling this image
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else {
        // Don't adjust the size; measure image as normal
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      // No drawable specified, do not perform scaling
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  }
}
