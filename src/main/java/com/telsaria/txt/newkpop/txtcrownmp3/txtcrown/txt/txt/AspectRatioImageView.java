/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using XML attributes read once in
 * the constructor. onMeasure first takes the content box from the incoming measure specs minus
 * padding and may shrink it to a fraction of a named ancestor's size. It then fits the drawable
 * inside that box, derives height from width, derives width from height, or falls back to
 * ImageView's normal measurement.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean keepHeightRatio;
    private final boolean keepWidthRatio;
    /**
     * Resource id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the
     * measured box.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0; when both stay at 1.0 the ancestor lookup is skipped even if
     * parentId is set.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // keepRatio is a bit set: bit 1 keeps the width ratio (height follows width), bit 2
        // keeps the height ratio, and both fit the drawable inside the box.
        keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 1) == 1;
        keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 2) == 2;
        // NO_ID means no ancestor cap is applied.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The fields are final, so every attribute has to be read before the TypedArray is
        // released here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is taken whatever the spec mode and padding is removed from it, so the box
        // can be zero or negative when padding exceeds the size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // Limit the size to a fraction of the ancestor with the configured id.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout width wins; MATCH_PARENT or WRAP_CONTENT
                        // (negative values) fall back to the ancestor's last measured width, which
                        // is 0 before it has been measured.
                        int w = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        double mW = w * widthRatio - hPadding;
                        double mH;
                        if (layoutParams.height > 0) {
                            mH = layoutParams.height * heightRatio - vPadding;
                        } else {
                            mH = parent.getMeasuredHeight() * heightRatio - vPadding;
                        }
                        // A cap can only shrink the box, and a non-positive cap is ignored; e.g.
                        // ancestor width 1000, widthRatio 0.5 and hPadding 20 give mW 480, so a
                        // maxWidth of 700 becomes 480.
                        if (mW > 0 && maxWidth > mW) {
                            maxWidth = mW;
                        }
                        if (mH > 0 && maxHeight > mH) {
                            maxHeight = mH;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepWidthRatio && keepHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Fits by the smaller scale: a 400x300 box and a 200x100 drawable give ratioW
                    // 2 and ratioH 3, so ratio 2 and an exact 400x200 content size plus padding;
                    // +0.5 rounds before truncation.
                    double ratioW = Math.abs(maxWidth / intrinsicWidth);
                    double ratioH = Math.abs(maxHeight / intrinsicHeight);
                    double ratio = Math.min(ratioW, ratioH);
                    int w = (int) (ratio * intrinsicWidth + 0.5) + hPadding;
                    int h = (int) (ratio * intrinsicHeight + 0.5) + vPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports 0 or -1, so no ratio can be
                    // taken.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepWidthRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows the available width while the width spec passes through
                    // unchanged; e.g. maxWidth 300 with a 600x400 drawable gives height 200 plus
                    // vPadding.
                    double scaledHeight = maxWidth * intrinsicHeight / intrinsicWidth;
                    int h = (int) (scaledHeight + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicHeight > 0) {
                    // Width follows the available height; e.g. maxHeight 150 with a 600x400
                    // drawable gives width 225 plus hPadding.
                    double scaledWidth = maxHeight * intrinsicWidth / intrinsicHeight;
                    int w = (int) (scaledWidth + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
