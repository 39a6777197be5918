package valdalia.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * SwipeItemView is a view that shows a list of any kind of items, one at a time, and supports swiping to show the
 * previous and next items. onEnterView() is called when a different view becomes visible. If you override
 * overridePageWidth(), the each view may be smaller than the screen width due to the swiping.
 */
@Deprecated
public abstract class SwipeItemView<T> extends ViewPager {

	/**
	 * The adapter owns both the item list and the cache of live page views; this class only reads
	 * them.
	 */
	SwipeViewAdapter adapter;
	/**
	 * -1 means no page has been entered yet, so the first scroll callback always fires
	 * onEnterView().
	 */
	int currentItem = -1;
	
	boolean swipeable = true;
	
	/**
	 * Constructor
	 * @param context
	 * @param layout	The layout for the page view.
	 * @param items		List of items, or null.
	 */
	public SwipeItemView(Context context, int layout, ArrayList<T> items) {
		super(context);
		
		adapter = new SwipeViewAdapter(getContext(), layout, items);
		
		setAdapter(adapter);
	}

    /**
     * Constructor
     * @param context
     * @param layout    The layout for the page view.
     */
    public SwipeItemView(Context context, int layout) {
        super(context);

        adapter = new SwipeViewAdapter(getContext(), layout, null);

        setAdapter(adapter);
    }

    /**
     * Returns the items of the SwipeItemView.
     * @return  items or null if no items specified
     */
    public ArrayList<T> getItems() {
		return adapter.items;
	}
	
	/**
	 * Sets the items of the SwipeItemView.
	 * @param list		The new list of items.
	 */
	public void setItems(ArrayList<T> list) {
		// Resetting to -1 makes onEnterView() fire again for the page shown after the new list is
		// set, even if its index is unchanged.
		currentItem = -1;
		adapter.setItems(list);

		// Setting the same adapter again makes ViewPager rebuild its pages from the new list.
		setAdapter(adapter);
	}

    /**
     * Use this if you do not want the user to be able to swipe to adjacent pages. onEnterView() will still be triggered for adjacent views.
     * @param swipeable
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
	
	/**
	 * Returns the View that is currently at the center of the screen.
	 * @return
	 */
	public View getCurrentView() {
		return getViewAtPosition(currentItem);
	}
	
	/**
	 * Return the View at the position in the list of items.
	 * @param position
	 * @return
	 */
	public View getViewAtPosition(int position) {
		// Only pages the pager currently keeps alive are in the cache; any other position,
		// including -1 before the first scroll, yields null.
		return adapter.views.get(position);
	}
	
	/**
	 * Overriding ViewPager.onPageScrolled to get current item when its view is centered.
	 */
	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
		// With no items there is nothing to pass to onEnterView(), and items.get() would throw.
		if(adapter.items == null || adapter.items.size() == 0)
			return;
		
		//TODO: Improve (?) way of getting the boundary position
		if(positionOffset > 0.5f)
			position += 1;
		else if(positionOffset < -0.5f)
			position -= 1;
		
		// onEnterView() fires only when the rounded position changes, not on every scroll frame.
		if(position != currentItem) {
			currentItem = position;
			
			onEnterView(currentItem, adapter.items.get(currentItem));
		}
	}
	
	//This is needed to prevent the gallery from scrolling when scrolling horizontally in child views
	@Override
	protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
		// Any nested ViewPager claims the horizontal drag, so an inner pager scrolls instead of
		// this one.
		if (view != this && view instanceof ViewPager) {
			return true;
		}
		return super.canScroll(view, checkV, dx, x, y);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in both touch methods drops all drags while setScrollPosition-free
        // paging through setCurrentItem() still works.
        if(!swipeable)
            return false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!swipeable)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    /**
	 * Override this method to set up the view when it is made visible.
	 * @param position
	 * @param item
	 */
	public abstract void onEnterView(int position, T item);
	
	/**
	 * Implement this method to specify the View for the current item to be shown.
	 * @param view
	 * @param position
	 * @param item
	 * @return
	 */
	public abstract View getView(View view, int position, T item);

    /**
     * Override this to set the width of the children. The returned width is treated as a fraction of the pager width.
     * @param position
     * @return
     */
    public float overridePageWidth(int position) {
        return 1;
    }
	
	/**
	 * Keeps views keyed by position so getViewAtPosition() and notifyDataSetChanged() can reach
	 * pages already on screen.
	 */
	private class SwipeViewAdapter extends PagerAdapter
	{
		final SparseArray<View> views = new SparseArray<View>();
		int layout;
        ArrayList<T> items;
		
		private LayoutInflater inf;
		
		public SwipeViewAdapter(Context context, int layout, ArrayList<T> items)
		{
			this.items = items;
			this.layout = layout;
			
			inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setItems(ArrayList<T> list) {
			// Same list reference is a no-op, so changes made inside a list already set are not
			// pushed to visible pages by this call.
			if(items == list)
				return;
			items = list;
			notifyDataSetChanged();
		}

        @Override
        public float getPageWidth(int position) {
            return overridePageWidth(position);
        }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; getView() may return this view or a different one, and
			// only the returned view is cached and added.
			View view = inf.inflate(layout, null);

			View view2 = getView(view, position, items.get(position));
			views.append(position, view2);
			container.addView(view2);
			return view2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			views.remove(position);
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Pages already instantiated are rebound in place; cached positions past the end of
            // the new list are left untouched.
            for(int i = 0; i < adapter.views.size(); i++) {
                int id = adapter.views.keyAt(i);
                if(adapter.items != null && adapter.items.size() > id) {
                    View view = adapter.views.get(id);
                    T item = adapter.items.get(id);
                    getView(view, id, item);
                }
            }
        }
	}
}
