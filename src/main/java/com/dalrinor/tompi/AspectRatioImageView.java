package com.dalrinor.tompi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A View that looks like an ImageView but keeps the width:height ratio.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Whether the image's width should be matched to the View.
   */
  private final boolean matchWidth;

  /**
   * Whether the image's height should be matched to the View.
   */
  private final boolean matchHeight;

  /**
   * ID of the ancestor View whose size limits this View's width/height, or -1.
   */
  private final int referenceViewId;

  /**
   * Multiplier of the reference View's width that limits this View's width.
   */
  private final double widthRatio;

  /**
   * Multiplier of the reference View's height that limits this View's height.
   */
  private final double heightRatio;

  /**
   * Inflation constructor. It passes a defStyle of 0, so no default style attribute applies.
   */
  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectMatch is a bit set: bit 1 turns on width matching and bit 2 turns on height
    // matching, so a value of 3 enables both. A missing reference ID reads as -1 and a missing
    // ratio reads as 1.
    this.matchWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
    this.matchHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2);
    this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    array.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    // horizontalPaddings holds left+right and verticalPaddings holds top+bottom. They are
    // subtracted from the width and height, and added back after scaling.
    final int horizontalPaddings = this.getPaddingLeft() + this.getPaddingRight();
    final int verticalPaddings = this.getPaddingTop() + this.getPaddingBottom();

    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;

    // The reference view is used only when at least one ratio differs from 1, so a reference ID
    // with both ratios at 1 has no effect.
    if (this.referenceViewId != -1
            && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      View parent = (View) this.getParent();
      View v = null;
      // Only ancestors are searched, starting at the direct parent. A sibling or child with the ID
      // is never matched.
      while (parent != null) {
        if (parent.getId() == this.referenceViewId) {
          v = parent;
          break;
        } else {
          parent = (View) parent.getParent();
        }
      }

      if (v != null) {

        final ViewGroup.LayoutParams rvLp = v.getLayoutParams();
        if (rvLp != null) {

          // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
          // negative, so the measured width is used for them. Example: measured 1080, widthRatio
          // 0.5 and paddings 40 give a cap of 500.
          final double awReference
                  = (rvLp.width > 0 ? rvLp.width : v.getMeasuredWidth()) * this.widthRatio -
                  horizontalPaddings;

          final double ahReference
                  = (rvLp.height > 0 ? rvLp.height : v.getMeasuredHeight()) * this.heightRatio - verticalPaddings;

          // The reference can only shrink the available space. A result of zero or less, such as
          // from an unmeasured reference, leaves the space unchanged.
          if (awReference > 0 && availableWidth > awReference) {
            availableWidth = awReference;
          }

          if (ahReference > 0 && availableHeight > ahReference) {
            availableHeight = ahReference;
          }
        }
      }
    }

    final Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (this.matchWidth && this.matchHeight) {

        // when both the drawable's width and height need matching

        final double dWidth = drawable.getIntrinsicWidth();
        final double dHeight = drawable.getIntrinsicHeight();

        // A drawable without an intrinsic size reports -1, and then measuring falls back to the
        // normal ImageView path.
        if (dWidth > 0 && dHeight > 0) {

          final double factorWidth = availableWidth / dWidth;
          final double factorHeight = availableHeight / dHeight;
          // The smaller factor keeps the image inside both limits. Example: 600x400 available with
          // a 300x100 drawable gives factors 2 and 4, so the result is 600x200 plus paddings.
          // Adding 0.5 before the cast rounds to nearest.
          final double factor = Math.min(Math.abs(factorWidth), Math.abs(factorHeight));

          super.onMeasure(
                  MeasureSpec.makeMeasureSpec(
                          (int) (dWidth * factor + 0.5) + horizontalPaddings,
                          MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(
                          (int) (dHeight * factor + 0.5) + verticalPaddings,
                          MeasureSpec.EXACTLY)
          );

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (this.matchWidth) {

        // when the drawable's width needs matching

        final double dWidth = drawable.getIntrinsicWidth();
        if (dWidth > 0) {

          // The width spec passes through unchanged and only the height is fixed. Example:
          // available width 500 with a 200x100 drawable gives a height of 250 plus top and bottom
          // padding.
          final int desiredHeight =
                  (int) (availableWidth * drawable.getIntrinsicHeight() / dWidth + 0.5) + verticalPaddings;

          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (this.matchHeight) {

        // when the drawable's height needs matching

        final double dHeight = drawable.getIntrinsicHeight();
        if (dHeight > 0) {

          // Mirror of the width case: the height spec passes through and the width follows the
          // drawable's ratio.
          final int desiredWidth =
                  (int) (availableHeight * drawable.getIntrinsicWidth() / dHeight + 0.5) + horizontalPaddings;

          super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
