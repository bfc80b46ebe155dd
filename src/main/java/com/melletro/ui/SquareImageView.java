package com.melletro.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Square image view: both measured sides come from the width spec alone.
 */
public final class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // The width spec is used for both sides so the view stays square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightMeasureSpec is never read, so the layout's height setting has no say in the
        // measured size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
