/*
 * ViewPager with a pageScrolling flag: when the flag is off, both touch handlers return false
 * without calling the superclass, so the pager neither takes touches from its children nor
 * scrolls.
 */
package system;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; the pages are then changed from code only.
 */
public class CViewPager extends ViewPager {

    private boolean pageScrolling = true;

    public CViewPager(Context context) {
        super(context);
    }

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageScrolling(boolean enabled) {
        pageScrolling = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // && short-circuits, so the superclass never sees the event while scrolling is off.
        return pageScrolling && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pageScrolling && super.onInterceptTouchEvent(event);
    }
}
