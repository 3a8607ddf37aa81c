/*
 * Robolectric tests that measure an AspectRatioImageView holding a 200x100 drawable and check its
 * size. The view helper sets keepRatio and, when given, a width or height ratio tied through
 * parentId to an ancestor id. inAncestor places the view two levels below a 400x400 FrameLayout
 * with that id and measures the whole tree.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void sizesFromTheDrawableRatioWithinBoxAndAncestor() {
        AspectRatioImageView both = view("width|height", null, null);
        both.setPadding(10, 5, 10, 5);
        // Of the 320 width, 20 is padding; 300 at the drawable's 2:1 ratio is 150 high, plus 10 of
        // padding gives 160.
        measure(both, View.MeasureSpec.AT_MOST, 320, 310);
        assertSize(both, 320, 160);

        AspectRatioImageView width = view("width", null, null);
        // An exact 300 square keeps the 300 width and halves it for the height.
        measure(width, View.MeasureSpec.EXACTLY, 300, 300);
        assertSize(width, 300, 150);

        // widthRatio alone, so a swapped ratio index would cap the height instead
        AspectRatioImageView capped = view("width|height", "widthRatio", "0.5");
        // Half of the ancestor's 400 width gives 200, so 100 high.
        inAncestor(capped);
        assertSize(capped, 200, 100);
    }

    @Test
    public void heightFlagTakesTheAncestorHeightRatio() {
        // A quarter of the ancestor's 400 height is 100, and the 2:1 ratio makes the width 200.
        AspectRatioImageView height = view("height", "heightRatio", "0.25");
        inAncestor(height);
        assertSize(height, 200, 100);
    }

    private static AspectRatioImageView view(String keepRatio, String ratio, String value) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepRatio, keepRatio);
        if (ratio != null) {
            attrs.addAttribute(ratio.equals("widthRatio") ? R.attr.widthRatio : R.attr.heightRatio, value)
                    .addAttribute(R.attr.parentId, "@id/audio_download_notification");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** A 400x400 ancestor with the id the view names, one layout between them. */
    private static void inAncestor(AspectRatioImageView view) {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        // The middle layout sits between the view and the ancestor, so the id must be found above
        // the direct parent. WRAP_CONTENT lets the view choose its own size.
        middle.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ancestor.addView(middle);
        measure(ancestor, View.MeasureSpec.EXACTLY, 400, 400);
    }

    private static void measure(View view, int mode, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
    }

    private static void assertSize(View view, int width, int height) {
        // Compared as one WxH string, so a failure shows both dimensions.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
