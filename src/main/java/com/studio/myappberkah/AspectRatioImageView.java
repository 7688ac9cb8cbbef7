/*
 * An ImageView that can size itself to its drawable's aspect ratio. The constructor reads XML
 * attributes once into final fields: which axes to adjust, an optional ancestor view ID, and width
 * and height ratios. onMeasure starts from the space offered minus padding and can shrink it to a
 * fraction of the named ancestor's size. It then builds exact measure specs from the drawable's
 * intrinsic proportions and passes them to ImageView.onMeasure. Whenever a case cannot be
 * computed, it passes the original specs through unchanged.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: 0x1 adjusts width and 0x2 adjusts height, so 3 adjusts both.
        // With the default 0 it measures like a plain ImageView.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Both ratios default to 1. When both are 1, onMeasure skips the ancestor lookup entirely.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Only the spec size is read and the mode is ignored, so padding larger than the offered
        // size makes these values negative.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (this.parentViewId != View.NO_ID && !(this.widthRatio == 1 && this.heightRatio == 1)) {
            // Find the ancestor view with the matching ID.
            // The search ends with null at the root, whose parent is not a View.
            View parentView = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == this.parentViewId) {
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }

            // Check if we were able to find the right ancestor view.
            if (parentView != null) {
                ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // Prefer the ancestor's explicit layout size over its measured size.
                    double parentConstrainedWidth = ((lp.width > 0) ? lp.width : parentView.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                    double parentConstrainedHeight = ((lp.height > 0) ? lp.height : parentView.getMeasuredHeight()) * this.heightRatio - verticalPadding;

                    // Ensure everything is a positive number and shrink down the available space as necessary.
                    if (parentConstrainedWidth > 0 && availableWidth > parentConstrainedWidth) {
                        availableWidth = parentConstrainedWidth;
                    }
                    if (parentConstrainedHeight > 0 && availableHeight > parentConstrainedHeight) {
                        availableHeight = parentConstrainedHeight;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to plain
                // ImageView measurement.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale non-negative when padding exceeds the offered size.
                    // The smaller scale keeps the whole drawable inside: a 200x100 drawable in
                    // 300x300 space gives scales 1.5 and 3, so it picks 1.5 and measures 300x150
                    // plus padding.
                    double widthScale = Math.abs(availableWidth / intrinsicWidth);
                    double heightScale = Math.abs(availableHeight / intrinsicHeight);
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds these non-negative values to the
                    // nearest pixel.
                    int scaledWidth = (int) ((scale * intrinsicWidth) + 0.5);
                    int scaledHeight = (int) ((scale * intrinsicHeight) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Example: 300 available width for a 200x100 drawable gives 300 * 100 / 200 =
                    // 150, plus vertical padding, as an exact height. The original width spec is
                    // passed on unchanged, even when the ancestor constraint shrank
                    // availableWidth.
                    double scaledHeight = availableWidth * d.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width-only case: the width is derived from the available
                    // height, and the original height spec is kept.
                    double scaledWidth = availableHeight * d.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither adjust bit set, the view measures like an ordinary ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there are no proportions to scale by.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
