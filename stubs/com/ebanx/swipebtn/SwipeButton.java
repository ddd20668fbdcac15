// Stand-in for com.ebanx:swipe-button (not served by any registry here): a bar with its text that calls
// OnActiveListener.onActive() once the user drags it from its start to its end, pressed while dragged.
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeButton extends TextView {

    private OnActiveListener onActiveListener;
    private boolean dragging;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() < getWidth() / 2f;
                setPressed(dragging);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && event.getX() >= getWidth() * 0.9f && onActiveListener != null) {
                    onActiveListener.onActive();
                }
                dragging = false;
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
