/*
 * Extends the AppCompat image view with a foreground drawable, read from android:foreground or set
 * in code. It is drawn after the image at full view size and follows the view's pressed and other
 * drawable states.
 */
package app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that draws a foreground drawable (the pressed highlight of a tile) over its image.
 */
public class ForegroundImageView extends AppCompatImageView {

    private Drawable foreground;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array must be recycled once read, as is done below.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.foreground });
        setForegroundDrawable(a.getDrawable(0));
        a.recycle();
    }

    public void setForegroundDrawable(Drawable drawable) {
        if (foreground != null) {
            // Detaches the old drawable so its invalidations no longer reach this view.
            foreground.setCallback(null);
        }
        foreground = drawable;
        if (foreground != null) {
            foreground.setCallback(this);
            // Copies the view's current state, so a newly set drawable shows the right look at
            // once.
            foreground.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the foreground's state changes and animations invalidate this view; otherwise they
        // would be ignored.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foreground != null) {
            // Bounds are reset on every draw, so a size change needs no separate handler.
            foreground.setBounds(0, 0, getWidth(), getHeight());
            foreground.draw(canvas);
        }
    }
}
