/*
 * Vertical index strip of A to Z plus "#". onDraw splits the height into equal slots, one per
 * letter, and highlights the chosen one. dispatchTouchEvent maps the finger's y to a slot and
 * tells the listener and the optional letter TextView only when the slot changes. On release it
 * hides the TextView and clears the highlight.
 */
package com.quaralia.mobileoa.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条
 */
public class SideBar extends View {

    public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * -1 means no letter is highlighted.
     */
    private int choose = -1;
    private Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 触摸时居中显示当前字母的TextView
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // Equal slots: a view 540 px tall gives 20 px per letter across the 27 entries.
        float itemHeight = (float) getHeight() / LETTERS.length;
        paint.setAntiAlias(true);
        // Text size is 80% of the smaller of slot height and width, so letters fit in both
        // directions.
        paint.setTextSize(Math.min(itemHeight * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
            float x = (width - paint.measureText(LETTERS[i])) / 2;
            // The baseline sits 20% of a slot above each slot's bottom: with 20 px slots, "A" is
            // drawn at y 16.
            canvas.drawText(LETTERS[i], x, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // y as a fraction of the height picks the slot: y 270 of 540 gives 13.5, truncated to
        // index 13, "N".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Up or cancel clears the highlight and hides the letter view. Otherwise the listener
        // fires only on a slot change inside 0..26, so drags past the view's ends are ignored.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        // Returning true keeps every event of the gesture coming to this view.
        return true;
    }
}
