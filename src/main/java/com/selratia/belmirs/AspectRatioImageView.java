/*
 * Sizes an ImageView so that its size follows the drawable's aspect ratio, using attributes read
 * once in the constructor. onMeasure first takes the space left inside the padding and may shrink
 * it to a fraction of a chosen ancestor's size. It then turns that space into EXACTLY measure
 * specs for the superclass. When there is no drawable, neither flag is set, or the drawable
 * reports no usable intrinsic size, the incoming specs go to the superclass unchanged.
 */
package com.selratia.belmirs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally limited by a
 * fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Resource id of the ancestor whose size can cap this view; -1 means no ancestor cap.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width that may be used, with heightRatio doing the same for
     * height; when both are 1.0 the ancestor walk is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Values are read by index into this styleable array, so the indices below must follow
        // that array's order.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Flag 1: the height follows the width; flag 2: the width follows the height.
        matchWidth      = (attributes.getInt(0, 0) & 1) == 1;
        matchHeight     = (attributes.getInt(0, 0) & 2) == 2;
        // The default of -1 matches the "no ancestor" check in onMeasure.
        parentViewId    = attributes.getResourceId(2, -1);
        widthRatio      = attributes.getFloat(3, 1.0f);
        heightRatio     = attributes.getFloat(1, 1.0f);
        
        // The TypedArray must be recycled once its values have been copied into the final fields.
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSpecMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding   = getPaddingTop() + getPaddingBottom();
        
        // The available content space is the spec size minus padding, held as a double so that
        // later ratios are not truncated.
        double maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // The ancestor cap applies only when an id is set and at least one ratio differs from 1.0.
        if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            View parent = getParent() instanceof View ? (View)getParent() : null;
            // Walks up the parent chain to the first view with the configured id; if a non-View
            // parent comes first, the bounds stay as they are.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams pLP = parent.getLayoutParams();
                    if (pLP != null) {
                        double pmw, pmh;
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width. Example:
                        // a measured width of 1000, widthRatio 0.5 and horizontal padding of 20
                        // give pmw 480.
                        if (pLP.width > 0) {
                            pmw = pLP.width * widthRatio - horizontalPadding;
                        }
                        else {
                            pmw = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        
                        if (pLP.height > 0) {
                            pmh = pLP.height * heightRatio - verticalPadding;
                        }
                        else {
                            pmh = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        
                        // The cap can only tighten the bound, and a non-positive value, such as
                        // one from an ancestor not yet measured, is ignored. With a spec size of
                        // 720 and padding of 20, maxWidth drops from 700 to 480.
                        if (pmw > 0 && maxWidth > pmw) {
                            maxWidth = pmw;
                        }
                        if (pmh > 0 && maxHeight > pmh) {
                            maxHeight = pmh;
                        }
                    }
                    // Stops at the first matching ancestor, even when that ancestor has no layout
                    // params.
                    break;
                }
                else {
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                final double drawableWidth  = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                
                // Intrinsic size is -1 for drawables that have none, so those fall through to
                // default measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Scale the image so that it fits both the available width and height.
                    // A dimension with an unspecified spec mode places no bound on the scale.
                    double widthScale  = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / drawableWidth);
                    double heightScale = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / drawableHeight);
                    double scale = Math.min(widthScale, heightScale);
                    // When both modes are UNSPECIFIED there is no bound, so the drawable keeps its
                    // intrinsic size.
                    if (scale == Double.MAX_VALUE) {
                        scale = 1.0;
                    }
                    
                    // Adding .5 before the int cast rounds to the nearest pixel. Example: a
                    // 200x100 drawable with maxWidth 400 and maxHeight 300 gives scales 2 and 3,
                    // so scale 2 and a size of 400x200 plus padding.
                    int finalWidth = (int)((drawableWidth * scale) + .5) + horizontalPadding;
                    int finalHeight = (int)((drawableHeight * scale) + .5) + verticalPadding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            }
            else if (matchWidth) {
                final double drawableWidth  = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                
                if (drawableWidth > 0) {
                    // Height is derived from the available width, and the width spec is passed
                    // through unchanged. Example: maxWidth 300 with a 600x400 drawable gives 200
                    // plus vertical padding.
                    int resizedHeight = (int)((maxWidth * drawableHeight / drawableWidth) + .5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                // These are ints, but maxHeight is a double, so the ratio below is still computed
                // in floating point.
                final int drawableWidth = drawable.getIntrinsicWidth();
                final int drawableHeight = drawable.getIntrinsicHeight();
                
                if (drawableHeight > 0) {
                    // Mirrors the width case: width is derived from the available height and the
                    // height spec is kept. Example: maxHeight 150 with a 600x300 drawable gives
                    // 300 plus horizontal padding.
                    int resizedWidth = (int)((maxHeight * drawableWidth / drawableHeight) + .5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(resizedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Let super do the measures
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Let super do the measures
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
