/*
 * ViewPager that reports the item in view to an IDSwipeViewAdapter through onEnterView, can have
 * dragging turned off, and in continuous mode makes a finite list wrap around. The continuous flag
 * is read from the layout and copied into the adapter in setAdapter, so it must be known before
 * the adapter is set. onPageScrolled folds page positions back to item indices and re-centres the
 * pager near either end of the repeated list.
 */
package valdalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdalia.R;

public class IDSwipeView extends ViewPager {

	IDSwipeViewAdapter swipeAdapter;
	/**
	 * Last item index sent to onEnterView; starting at -1 lets the first scroll report item 0.
	 */
	int currentItem = -1;
    boolean swipeable = true;
    boolean continuous = false;
	
	public IDSwipeView(Context context) {
		super(context);
	}
	
	public IDSwipeView(Context context, AttributeSet attr) {
		super(context, attr);
		
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.IDSwipeView);
		continuous = ta.getBoolean(R.styleable.IDSwipeView_continuous, false);
		ta.recycle();
	}
	
	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (adapter instanceof IDSwipeViewAdapter) {
			swipeAdapter = (IDSwipeViewAdapter)adapter;
            swipeAdapter.continuous = continuous;
		} else {
			swipeAdapter = null;
		}
		super.setAdapter(adapter);
	}
	
	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
		if (swipeAdapter != null) {
            if (continuous) {
                // Jump back to the second copy of the items when nearing either end
                if ((positionOffset == 0 && position < (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS)) ||
                    (position > (swipeAdapter.getCount() - (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS)))) {
                    // With 3 items the count is 303; resting on page 1, or scrolling on page 301,
                    // both jump without animation to page 4, the same item in the second copy.
                    setCurrentItem((position % (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS)) + (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS), false);
                    return;
                } else if (swipeAdapter.getCount() != 0) {
                    position = position % (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS);
                }
            }
    		if (swipeAdapter.getCount() == 0) return;
            
    		// A page dragged more than halfway counts as the next one, e.g. 3 items, page 5 with
    		// offset 0.7 gives 3, which the wrap below turns into item 0.
    		if(positionOffset > 0.5f)
    			position++;
    		else if(positionOffset < -0.5f)
    			position --;
    		
    		if (position != currentItem) {
    			currentItem = position;
                if (continuous) {
                    if (currentItem < 0) {
                        currentItem = (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS) - 1;
                    } else if (currentItem >= (swipeAdapter.getCount() / IDSwipeViewAdapter.CONTINUOUS_MODULUS)) {
                        currentItem = 0;
                    }
                }
    			// Fires only when the item index changes, not on every scroll frame.
    			swipeAdapter.onEnterView(currentItem, swipeAdapter.getItemAtPosition(currentItem));
    		}
		}
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// A nested ViewPager is treated as able to scroll, so drags over it go to the inner pager
		// instead of turning this one's pages.
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When not swipeable, touches are neither consumed nor intercepted, so pages change only
		// through setCurrentItem.
		return swipeable ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return swipeable ? super.onInterceptTouchEvent(event) : false;
	}
	
}
