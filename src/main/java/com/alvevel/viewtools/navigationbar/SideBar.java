/*
 * Draws the index letters in equal rows down the view and maps touches to letters using the same
 * row split. onTouchEvent keeps the touched row in choose and reports it to the listener and the
 * overlay only when it changes. Both are cleared when the finger lifts or the touch is cancelled,
 * and onDraw highlights choose. The overlay and the listener are both optional, since each is
 * null-checked.
 */
package com.alvevel.viewtools.navigationbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical index "A" to "Z" and "#". Touching or dragging over it reports each newly touched
 * letter and shows it in the overlay TextView until the finger lifts.
 */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * -1 means no row is highlighted.
     */
    private int choose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = (float) getHeight() / LETTERS.length;
        // Text is 80% of the row height, capped at 13sp, so a short bar still fits all 27 rows. At
        // 540 px tall, a row is 20 px and the text 16 px, unless 13sp is smaller.
        paint.setTextSize(Math.min(rowHeight * 0.8f,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics())));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x66, 0x66, 0x66));
            paint.setFakeBoldText(i == choose);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // ascent is negative, so this baseline centres the glyphs vertically in row i.
            float y = rowHeight * i + (rowHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else {
            // This uses the same row split as onDraw: on a 540 px bar, y = 200 gives 200/540*27 =
            // 10, "K". Indexes outside 0-26 are ignored, such as when y is at or below the bar's
            // height.
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            if (index != choose && index >= 0 && index < LETTERS.length) {
                choose = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index]);
                }
                if (textDialog != null) {
                    textDialog.setText(LETTERS[index]);
                    textDialog.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Returning true claims the down event, so the following move and up events keep coming
        // here.
        return true;
    }
}
