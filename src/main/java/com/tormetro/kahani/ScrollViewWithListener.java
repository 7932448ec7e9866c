/*
 * Scroll view that reports large scroll moves to a listener as up or down. Each scroll change
 * compares the new offset with previousY, the offset saved at the last finger lift. So once a
 * gesture has moved 100 pixels away from that point, every further change fires the listener
 * again. currentY follows the latest offset while a listener is set, and onTouchEvent copies it to
 * previousY on ACTION_UP.
 */
package com.tormetro.kahani;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithListener extends ScrollView {

    int previousY = 0, currentY = 0;

    public ScrollViewWithListener(Context context) {
        super(context);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static interface OnScrollListener {
        public void onScrolledUp(int fromY, int toY);

        public void onScrolledDown(int fromY, int toY);
    }

    OnScrollListener scrollListener;

    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {

            int diff = Math.abs(t - previousY);
            if (diff >= 100) {
                // Down needs both a non-decreasing offset and an offset of at least 500. For
                // example, previousY 0 to t 150 calls onScrolledUp(0, 150) even though the view
                // moved down.
                if (t >= 500 && t >= previousY) {
                    scrollListener.onScrolledDown(previousY, t);
                } else {
                    scrollListener.onScrolledUp(previousY, t);
                }
            }

            currentY = t;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP: {
                previousY = currentY;
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
