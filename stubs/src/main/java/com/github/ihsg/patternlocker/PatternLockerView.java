// Stand-in for PatternLocker's PatternLockerView (com.github.ihsg.patternlocker), written from this
// app's callers: a 3x3 grid the finger draws a pattern on. Hit lists hold 0-based row-major cell
// indices 0..8 without repeats; after the finger lifts, onComplete is called and the pattern is
// cleared (calling onClear) about a second later unless clearHitState came first.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    private static final long CLEAR_DELAY = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> hitList = new ArrayList<>();
    private int hitColor = 0xFF3F51B5;
    private boolean isError;
    private float touchX = -1, touchY = -1;
    private OnPatternChangeListener listener;
    private final Runnable autoClear = new Runnable() {
        @Override
        public void run() {
            clearHitState();
        }
    };

    public PatternLockerView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes only reach View here, whereas the library's PatternLockerView reads its own
     * style attributes, such as colours and line width, from them; this stub ignores them, so
     * layout styling has no effect.
     */
    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHitColor(int hitColor) {
        this.hitColor = hitColor;
    }

    public void buildWithDefaultStyle() {
        invalidate();
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the current pattern as wrong (true) or right (false). */
    public void updateStatus(boolean isError) {
        this.isError = isError;
        invalidate();
    }

    public void clearHitState() {
        removeCallbacks(autoClear);
        hitList.clear();
        isError = false;
        touchX = touchY = -1;
        invalidate();
        if (listener != null) {
            listener.onClear(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (280 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(autoClear);
                hitList.clear();
                isError = false;
                if (listener != null) {
                    listener.onStart(this);
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hit(event.getX(), event.getY());
                touchX = touchY = -1;
                invalidate();
                if (!hitList.isEmpty()) {
                    postDelayed(autoClear, CLEAR_DELAY);
                    if (listener != null) {
                        listener.onComplete(this, new ArrayList<>(hitList));
                    }
                }
                return true;
            default:
                return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    /** Adds the cell under (x, y) once; reports the new list through onChange. */
    private void hit(float x, float y) {
        float radius = PatternIndicatorView.cellSize(this) * 0.35f;
        for (int i = 0; i < 9; i++) {
            float dx = x - PatternIndicatorView.center(this, i, 0);
            float dy = y - PatternIndicatorView.center(this, i, 1);
            if (dx * dx + dy * dy <= radius * radius && !hitList.contains(i)) {
                hitList.add(i);
                if (listener != null) {
                    listener.onChange(this, new ArrayList<>(hitList));
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PatternIndicatorView.drawGrid(canvas, this, paint, hitList, hitColor, isError, true, touchX, touchY);
    }
}
