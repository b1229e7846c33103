/*
 * Checks how AspectRatioImageView sizes itself for an aspect mode chosen by attribute, using a
 * 200x100 shape drawable (a 2:1 ratio) and exact measure specs. Each case builds a fresh view in a
 * 400x400 parent, except the unspecified-height case, which measures the previous view again.
 */
package com.cyteRel;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from a synthetic attribute set and measures it once with exact specs. The
     * parent gets the recycler id so that combined modes (any mode string containing "|") can name
     * it as parentId with a width ratio of 0.5; single modes get neither attribute.
     */
    private static AspectRatioImageView measure(String mode, boolean drawable, int width, int height) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        if (mode.contains("|")) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        parent.addView(view);
        // Without a drawable the view has no intrinsic size whose ratio it could keep.
        if (drawable) {
            ShapeDrawable shape = new ShapeDrawable();
            shape.setIntrinsicWidth(200);
            shape.setIntrinsicHeight(100);
            view.setImageDrawable(shape);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sizesItselfFromItsDrawable() {
        // Width mode: 300 px wide, the 200x100 drawable's ratio gives the height.
        AspectRatioImageView view = measure("width", true, 300, 300);
        // 300 / 2 = 150: the drawable's 2:1 ratio is applied to the fixed width.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Both, with a parent cap: the drawable fits inside a 300x600 box whose width the parent caps
        // at 400 * 0.5.
        view = measure("width|height", true, 300, 600);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Both, in a vertical list: the unspecified height leaves the capped width to size the
        // drawable, as in width mode.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // No drawable: a plain ImageView.
        view = measure("width", false, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
