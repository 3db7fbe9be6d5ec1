// Stand-in for PatternLocker's PatternIndicatorView (com.github.ihsg.patternlocker), written from
// this app's callers: a small 3x3 grid showing the cells of the last pattern.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternIndicatorView extends View {
    static final int NORMAL_COLOR = 0xFFBDBDBD;
    static final int ERROR_COLOR = Color.RED;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> hitList = new ArrayList<>();
    private int hitColor = 0xFF3F51B5;
    private boolean isError;

    public PatternIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes only reach View here, whereas the library's PatternIndicatorView reads its
     * own style attributes, such as its colours, from them; this stub ignores them and draws with
     * its fixed colours.
     */
    public PatternIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHitColor(int hitColor) {
        this.hitColor = hitColor;
    }

    public void buildWithDefaultStyle() {
        invalidate();
    }

    public void updateState(List<Integer> hitList, boolean isError) {
        this.hitList.clear();
        if (hitList != null) {
            this.hitList.addAll(hitList);
        }
        this.isError = isError;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGrid(canvas, this, paint, hitList, hitColor, isError, false, -1, -1);
    }

    /** Side of one cell: a third of the largest square inside the padding. */
    static float cellSize(View view) {
        return Math.min(view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
    }

    /** Centre x (axis 0) or y (axis 1) of cell index 0..8, the square centred in the view. */
    static float center(View view, int index, int axis) {
        float cell = cellSize(view);
        if (axis == 0) {
            return view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - 3 * cell) / 2 + (index % 3 + 0.5f) * cell;
        }
        return view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom() - 3 * cell) / 2 + (index / 3 + 0.5f) * cell;
    }

    /** Rings for free cells, filled dots for hit ones, and optionally the path up to (x, y). */
    static void drawGrid(Canvas canvas, View view, Paint paint, List<Integer> hits, int hitColor,
                         boolean isError, boolean lines, float x, float y) {
        float cell = cellSize(view);
        int color = isError ? ERROR_COLOR : hitColor;
        paint.setStrokeWidth(Math.max(1, cell / 25));
        if (lines && !hits.isEmpty()) {
            paint.setColor(color);
            for (int i = 1; i < hits.size(); i++) {
                canvas.drawLine(center(view, hits.get(i - 1), 0), center(view, hits.get(i - 1), 1),
                        center(view, hits.get(i), 0), center(view, hits.get(i), 1), paint);
            }
            if (x >= 0) {
                int last = hits.get(hits.size() - 1);
                canvas.drawLine(center(view, last, 0), center(view, last, 1), x, y, paint);
            }
        }
        for (int i = 0; i < 9; i++) {
            boolean hit = hits.contains(i);
            paint.setColor(hit ? color : NORMAL_COLOR);
            paint.setStyle(hit && !lines ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(center(view, i, 0), center(view, i, 1), cell * 0.3f, paint);
            if (hit && lines) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(center(view, i, 0), center(view, i, 1), cell * 0.1f, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
    }
}
