package com.melletro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Square layout: both measured sides come from the width spec alone.
 */
public final class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // The width spec is used for both sides so the layout stays square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightMeasureSpec is never read, so the layout's height setting has no say in the
        // measured size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
