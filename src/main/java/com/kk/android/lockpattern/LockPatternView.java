/*
 * Turns one touch stroke into an ordered list of grid cells and paints it. The touch handler fills
 * cells (join order) and selected (membership) together through addCell, and onDraw reads both, so
 * the two must only change together. Each ACTION_DOWN starts afresh via clearPattern. Lifting the
 * finger hands the cells to the listener but keeps them on screen, which is what lets setWrong
 * colour the finished stroke red. Stealth mode changes only the drawing, never what is recorded.
 */
package com.kk.android.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins with one stroke. Cells are numbered 0 to 8, row by row;
 * the finished pattern is handed on as the chars '1' to '9' in the order they were joined.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(char[] pattern);
    }

    /**
     * Cells in the order they were joined; a cell is never held twice, since addCell adds only
     * cells that selected does not already mark.
     */
    private final List<Integer> cells = new ArrayList<>();
    private final boolean[] selected = new boolean[9];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealthMode;
    private boolean wrong;
    /**
     * Latest touch point; onDraw extends the path to it while a stroke is in progress.
     */
    private float touchX, touchY;
    private boolean drawing;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * In stealth mode neither the joined dots nor the path are drawn.
     */
    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return stealthMode;
    }

    /**
     * Shows the drawn pattern as wrong until the next touch clears it.
     */
    public void setWrong() {
        wrong = true;
        invalidate();
    }

    public void clearPattern() {
        cells.clear();
        Arrays.fill(selected, false);
        wrong = false;
        drawing = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square on the smaller side, so cellSize, taken from the width alone, fits both axes.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return getWidth() / 3f;
    }

    /**
     * Example: with width 300, cell 5 (column 2, row 1) is centred at (250, 150).
     */
    private float centerX(int cell) {
        return (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * cellSize();
    }

    // The cell whose dot lies within a third of a cell's size of the point, or -1.
    private int cellAt(float x, float y) {
        // With width 300, a touch within 33.3 of a centre hits, and the gaps between dots hit
        // nothing.
        float radius = cellSize() / 3f;
        for (int cell = 0; cell < 9; cell++) {
            if (Math.hypot(x - centerX(cell), y - centerY(cell)) <= radius) {
                return cell;
            }
        }
        return -1;
    }

    private void addCell(int cell) {
        if (!cells.isEmpty()) {
            // A stroke straight over an unused dot joins it too.
            int last = cells.get(cells.size() - 1);
            // Row sums and column sums are both even only when a dot lies exactly halfway: 0 and 8
            // give middle 4, 0 and 2 give 1, while 0 and 5 give none.
            if ((last % 3 + cell % 3) % 2 == 0 && (last / 3 + cell / 3) % 2 == 0) {
                int middle = (last + cell) / 2;
                // An already joined middle dot is passed over, not added again.
                if (!selected[middle]) {
                    selected[middle] = true;
                    cells.add(middle);
                }
            }
        }
        selected[cell] = true;
        cells.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new stroke wipes the previous pattern and its wrong colour.
                clearPattern();
                drawing = true;
                // fall through: the first touch can start on a dot
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Batched points between events are checked first, in order, so a quick swipe
                    // does not skip dots it crossed.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        int cell = cellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                        if (cell >= 0 && !selected[cell]) {
                            addCell(cell);
                        }
                    }
                    int cell = cellAt(touchX, touchY);
                    if (cell >= 0 && !selected[cell]) {
                        addCell(cell);
                    }
                    invalidate();
                }
                // Returning true for the down event keeps the move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    invalidate();
                    // A tap that joined no dot reports nothing, and the cells stay shown after the
                    // lift.
                    if (!cells.isEmpty() && listener != null) {
                        char[] pattern = new char[cells.size()];
                        for (int i = 0; i < pattern.length; i++) {
                            // Cell 0 becomes '1', cell 8 becomes '9'.
                            pattern[i] = (char) ('1' + cells.get(i));
                        }
                        listener.onPatternDetected(pattern);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        int color = wrong ? Color.RED : Color.WHITE;
        if (!stealthMode && !cells.isEmpty()) {
            pathPaint.setColor(color);
            // Alpha is set after the colour, since setColor replaces the alpha too.
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(size / 12f);
            Path path = new Path();
            path.moveTo(centerX(cells.get(0)), centerY(cells.get(0)));
            for (int i = 1; i < cells.size(); i++) {
                path.lineTo(centerX(cells.get(i)), centerY(cells.get(i)));
            }
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            canvas.drawPath(path, pathPaint);
        }
        for (int cell = 0; cell < 9; cell++) {
            boolean shown = selected[cell] && !stealthMode;
            dotPaint.setColor(shown ? color : Color.LTGRAY);
            // Joined dots are drawn larger (a seventh of a cell) than idle ones (a twelfth); in
            // stealth mode all dots look idle.
            canvas.drawCircle(centerX(cell), centerY(cell), size / (shown ? 7f : 12f), dotPaint);
        }
    }
}
