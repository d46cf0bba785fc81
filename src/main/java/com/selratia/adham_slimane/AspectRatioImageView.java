package com.selratia.adham_slimane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes one or both sides from the drawable's intrinsic aspect ratio. The space it works from can
 * be capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defaultStyle, 0);
        // Flag bits: 1 = derive height from width, 2 = derive width from height
        matchWidth  = (array.getInt(0, 0) & 1) == 1;
        matchHeight = (array.getInt(0, 0) & 2) == 2;
        // The styleable entries are read by index: 0 holds the flags, 2 the ancestor id, 3 the
        // width ratio and 1 the height ratio.
        parentId    =  array.getResourceId(2, View.NO_ID);
        // Both ratios default to 1.0. When both stay at 1.0, the ancestor cap is skipped.
        widthRatio  =  array.getFloat(3, 1.0f);
        heightRatio =  array.getFloat(1, 1.0f);
        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int padding2 = getPaddingTop() + getPaddingBottom();
        // d and d2 are the content width and height left after subtracting padding.
        double d = ((double) widthSize) - ((double) padding);
        double d2 = ((double) heightSize) - ((double) padding2);
        // Limit the available size to a fraction of the matched ancestor's size
        if (parentId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit layout size wins over the measured one. An ancestor not yet
                        // measured reports 0, and the check below then ignores it.
                        int width = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        int height = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
                        double d3 = ((double) width) * widthRatio;
                        double d4 = ((double) height) * heightRatio;
                        // The ancestor bound only replaces d when it is positive and smaller.
                        // Example: ancestor 1000 wide, ratio 0.5, padding 20 gives 480.
                        d = (d3 - ((double) padding) <= 0.0d || d3 - ((double) padding) >= d) ? d : d3 - ((double) padding);
                        d2 = (d4 - ((double) padding2) <= 0.0d || d4 - ((double) padding2) >= d2) ? d2 : d4 - ((double) padding2);
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // A non-positive intrinsic size gives no aspect ratio to keep, so default
                // measuring is used.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double widthRatio2 = d / intrinsicWidth;
                double heightRatio2 = d2 / intrinsicHeight;
                // The smaller scale fits both bounds. Example: a 200x100 drawable with d=400 and
                // d2=100 gives scales 2 and 1, so the result is 200x100.
                double ratio = Math.min(Math.abs(widthRatio2), Math.abs(heightRatio2));
                widthMeasureSpec = (int) (0.5d + (intrinsicWidth * ratio));
                heightMeasureSpec = (int) (0.5d + (ratio * intrinsicHeight));
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec + padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasureSpec + padding2, MeasureSpec.EXACTLY));
                return;
            } else if (matchWidth) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Width keeps its incoming spec. Example: d=300 with a 600x400 drawable gives
                // height 200 plus vertical padding.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) (0.5d + d * drawable.getIntrinsicHeight() / intrinsicWidth)) + padding2, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (matchHeight) {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) (0.5d + d2 * drawable.getIntrinsicWidth() / intrinsicHeight)) + padding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // With neither flag set, the size is not adjusted.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
