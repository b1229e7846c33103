/*
 * An ImageView that, while being measured, can size one or both of its sides from its drawable's
 * intrinsic proportions. The constructor reads the styled attributes once into final fields: which
 * sides are fixed, an optional ancestor id, and width and height fractions. onMeasure first
 * shrinks the available content box to a fraction of that ancestor's size. It then turns the
 * drawable's proportions into EXACTLY specs for ImageView. If there is no drawable, no usable
 * intrinsic size, or no fixed side, the incoming specs pass through unchanged.
 */
package com.cyteRel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthFixed;
	private final boolean heightFixed;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        final TypedArray atts = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        final int ratioModeValue = atts.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
        // aspectRatioMode is a bit set: bit 1 fixes the width and bit 2 fixes the height, so 3
        // fixes both and 0 fixes neither.
        this.widthFixed = (ratioModeValue & 1) == 1;
        this.heightFixed = (ratioModeValue & 2) == 2;
        // -1 means no ancestor, and onMeasure then skips the ancestor walk.
        this.parentId = atts.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = atts.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = atts.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        atts.recycle();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	// A side with an unspecified size (a scrolling container) has no space to fill, so it is
    	// not fixed here.
    	final boolean widthFixed = this.widthFixed && widthMode != MeasureSpec.UNSPECIFIED;
    	final boolean heightFixed = this.heightFixed && heightMode != MeasureSpec.UNSPECIFIED;
    	
    	int paddingW = getPaddingLeft() + getPaddingRight();
    	int paddingH = getPaddingTop() + getPaddingBottom();
    	// The content box is the spec size minus padding, so it can go negative when the padding
    	// exceeds the spec.
    	double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
    	double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
    	
    	// Limit the available size by a fraction of the size of the ancestor with the given id.
    	if (parentId != -1) {
    		// With both fractions left at 1.0, the ancestor lookup is skipped even when parentId
    		// is set.
    		if (widthRatio != 1.0 || heightRatio != 1.0) {
    			ViewParent p = this.getParent();
    			// The walk climbs the parent chain, stops at the first ancestor with a matching
    			// id, and ends when a parent is not a View.
    			while (p instanceof View) {
    				View v = (View) p;
    				if (v.getId() == parentId) {
    					ViewGroup.LayoutParams lp = v.getLayoutParams();
    					if (lp != null) {
    						double limitW;
    						// A positive layout size is a fixed pixel size; MATCH_PARENT and
    						// WRAP_CONTENT are negative, so the ancestor's last measured size is
    						// used instead. For example, lp.width 400, widthRatio 0.5 and padding
    						// 20 give limitW 180.
    						if (lp.width > 0) {
    							limitW = lp.width * widthRatio - paddingW;
    						}
    						else {
    							limitW = v.getMeasuredWidth() * widthRatio - paddingW;
    						}
    						double limitH;
    						if (lp.height > 0) {
    							limitH = lp.height * heightRatio - paddingH;
    						}
    						else {
    							limitH = v.getMeasuredHeight() * heightRatio - paddingH;
    						}
    						// The limit only ever tightens the box, and a non-positive limit, such
    						// as one from an ancestor not yet measured, is ignored.
    						if (limitW > 0.0 && maxW > limitW) {
    							maxW = limitW;
    						}
    						if (limitH > 0.0 && maxH > limitH) {
    							maxH = limitH;
    						}
    					}
    					break;
    				}
    				p = v.getParent();
    			}
    		}
    	}
    	
    	Drawable d = getDrawable();
    	if (d != null) {
    		if (widthFixed && heightFixed) {
    			final double dW = d.getIntrinsicWidth();
    			final double dH = d.getIntrinsicHeight();
    			if (dW > 0.0 && dH > 0.0) {
    				// When both sides are fixed, the smaller scale fits the drawable inside the
    				// box. A 200x100 drawable in a 300x300 box gets scale min(1.5, 3) = 1.5,
    				// giving 300x150 before padding.
    				double scale = Math.min(Math.abs(maxW / dW), Math.abs(maxH / dH));
    				// Adding 0.5 before the int cast rounds a non-negative size to the nearest
    				// pixel.
    				int finalW = ((int) (dW * scale + 0.5)) + paddingW;
    				int finalH = ((int) (dH * scale + 0.5)) + paddingH;
    				super.onMeasure(MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalH, MeasureSpec.EXACTLY));
    				return;
    			}
    		}
    		else {
	    		if (widthFixed) {
	    			final double dW = d.getIntrinsicWidth();
	    			if (dW > 0.0) {
	    				final double dH = d.getIntrinsicHeight();
	    				// The height follows the width: maxW 300 with a 200x100 drawable gives
	    				// 150. The width spec is passed on unchanged.
	    				double finalH = maxW * dH / dW;
	    				int h = ((int) (finalH + 0.5)) + paddingH;
	    				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	    				return;
	    			}
		    	}
		    	else if (heightFixed) {
		    		final double dH = d.getIntrinsicHeight();
	    			if (dH > 0.0) {
	    				final double dW = d.getIntrinsicWidth();
	    				// This mirrors the width case: maxH 150 with a 200x100 drawable gives
	    				// width 300.
	    				double finalW = maxH * dW / dH;
	    				int w = ((int) (finalW + 0.5)) + paddingW;
	    				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
	    				return;
	    			}
		    	}
    		}
    	}
    	// This is reached with no drawable, with a non-positive intrinsic size, or when no side is
    	// fixed.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }	
}
