/*
 * An image view that sizes itself from its width. When a drawable is set, the height follows the
 * drawable's proportions; without one, normal image-view measuring applies.
 */
package com.melletro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public final class WidthImageView extends AppCompatImageView {
    public WidthImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Fills the given width and derives the height from the drawable's aspect ratio.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Only the size in the width spec is used. The height spec is ignored while a drawable
            // is set.
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            int intrinsicWidth = drawable.getIntrinsicWidth();
            // For example, width 300 and a 400x200 drawable give 300*200/400 = 150. A fractional
            // result such as 150.5 rounds up to 151.
            setMeasuredDimension(size, (int) Math.ceil((float) size * drawable.getIntrinsicHeight() / intrinsicWidth));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
