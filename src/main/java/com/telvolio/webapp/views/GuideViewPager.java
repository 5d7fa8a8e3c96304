/*
 * A ViewPager that calls the listener set with setLastPagerListener whenever a touch ends while
 * the last page is current. The ViewPager's own touch handling still runs afterwards.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The guide pages; tells its listener when the last page is touched.
 */
public class GuideViewPager extends ViewPager {
    private LastPageListener lastPageListener;

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLastPagerListener(LastPageListener listener) {
        lastPageListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every lift on the last page fires again, so onTouchLast may be called more than once. An
        // empty adapter never matches, because its count - 1 is -1 and the current item is never
        // -1.
        if (ev.getAction() == MotionEvent.ACTION_UP && lastPageListener != null && getAdapter() != null
                && getCurrentItem() == getAdapter().getCount() - 1) {
            lastPageListener.onTouchLast();
        }
        return super.onTouchEvent(ev);
    }

    public interface LastPageListener {
        void onTouchLast();
    }
}
