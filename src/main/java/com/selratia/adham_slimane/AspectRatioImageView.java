/*
 * Measures an ImageView so its content keeps the drawable's intrinsic aspect ratio, with attribute
 * flags choosing which side is derived from the other. It can also cap the space by a fraction of
 * a chosen ancestor's size. The constructor reads the styled attributes once into final fields.
 * onMeasure then takes the incoming spec sizes minus padding, may shrink them using the ancestor,
 * and picks one of three sizing branches. Otherwise it falls back to ImageView's own measuring.
 */
package com.selratia.adham_slimane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * View.NO_ID here turns the ancestor lookup off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both are 1.0 the ancestor is never looked
     * up, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with default style 0.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Every field is final, so all attribute reads happen here before the TypedArray is
        // recycled below.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // Flag bits: 1 = derive height from width, 2 = derive width from height
        matchWidth  = (array.getInt(R.styleable.AspectRatioImageView_aspect_match, 0) & 1) == 1;
        matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspect_match, 0) & 2) == 2;
        parentId    =  array.getResourceId(R.styleable.AspectRatioImageView_aspect_parent_id, View.NO_ID);
        widthRatio  =  array.getFloat(R.styleable.AspectRatioImageView_aspect_parent_width_ratio, 1.0f);
        heightRatio =  array.getFloat(R.styleable.AspectRatioImageView_aspect_parent_height_ratio, 1.0f);
        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so the size acts as a bound even under UNSPECIFIED.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The content width and height left after subtracting padding.
        double availableWidth = widthSize - horizontalPadding;
        double availableHeight = heightSize - verticalPadding;
        // Limit the available size to a fraction of the matched ancestor's size
        if (parentId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            // Walks up the parent chain to the first ancestor carrying parentId; the loop ends
            // when getParent returns null.
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back
                        // to the measured size, which may still be 0, and then the bound is
                        // ignored below.
                        int width = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        int height = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
                        double ancestorWidth = width * widthRatio;
                        double ancestorHeight = height * heightRatio;
                        // The ancestor bound only replaces the available size when it is positive and
                        // smaller. Example: ancestor 1000 wide, ratio 0.5, padding 20 gives 480.
                        availableWidth = (ancestorWidth - horizontalPadding <= 0.0d || ancestorWidth - horizontalPadding >= availableWidth) ? availableWidth : ancestorWidth - horizontalPadding;
                        availableHeight = (ancestorHeight - verticalPadding <= 0.0d || ancestorHeight - verticalPadding >= availableHeight) ? availableHeight : ancestorHeight - verticalPadding;
                    }
                    // Stops at the first ancestor with the id, even if it has no layout params.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as color drawables reporting -1, get
                // ImageView's default measuring.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double widthScale = availableWidth / intrinsicWidth;
                double heightScale = availableHeight / intrinsicHeight;
                // The smaller scale fits both bounds. Example: a 200x100 drawable with 400 by 100
                // available gives scales 2 and 1, so the result is 200x100.
                double ratio = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                // The spec variables are reused as pixel sizes; adding 0.5 before the cast rounds
                // to nearest, e.g. 200 times 1.5 gives 300.
                widthMeasureSpec = (int) (0.5d + (intrinsicWidth * ratio));
                heightMeasureSpec = (int) (0.5d + (ratio * intrinsicHeight));
                // Padding is added back and EXACTLY is used, so ImageView takes these sizes as
                // final.
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasureSpec + verticalPadding, MeasureSpec.EXACTLY));
                return;
            } else if (matchWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Width keeps its incoming spec. Example: 300 available with a 600x400 drawable
                // gives height 200 plus vertical padding.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) (0.5d + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth)) + verticalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (matchHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Mirror of the width case: 300 available height with a 600x400 drawable gives
                // width 450 plus horizontal padding.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) (0.5d + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight)) + horizontalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Neither flag set: the computed bounds are dropped and the incoming specs are used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Without a drawable, no ratio applies.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
