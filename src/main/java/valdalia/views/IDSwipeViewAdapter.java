/*
 * PagerAdapter base that inflates a layout per page, lets subclasses bind an item into it through
 * getView, and keeps live page views in a SparseArray keyed by item index so changed data can be
 * rebound in place. In continuous mode the count is the list size times CONTINUOUS_MODULUS, and
 * adapter positions are folded to item indices with the modulo, so repeated copies share one key
 * in views.
 */
package valdalia.views;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class IDSwipeViewAdapter<T> extends PagerAdapter {
	/**
	 * Live page views by item index; filled in instantiateItem, emptied in destroyItem or when the
	 * list shrinks.
	 */
	SparseArray<View> views = new SparseArray<View>();
	public ArrayList<T> items;
	int layoutResource;

    protected boolean continuous = false;
    /**
     * How many times the list repeats in continuous mode; IDSwipeView divides getCount by it to
     * recover the item count.
     */
    protected static int CONTINUOUS_MODULUS = 101;
	
	public IDSwipeViewAdapter() { }
	
	public IDSwipeViewAdapter(int layoutResource) {
		super();
		this.layoutResource = layoutResource;
	}
	
	public IDSwipeViewAdapter(ArrayList<T> items) {
		super();
		this.items = items;
	}
	
	public IDSwipeViewAdapter(int layoutResource, ArrayList<T> items) {
		super();
		this.items = items;
		this.layoutResource = layoutResource;
	}
	
	public View getViewAtPosition(int position) {
		return views.get(position);
	}
	
	public void setItems(ArrayList<T> items) {
		// Passing the same list instance does nothing, so after editing the list in place call
		// notifyDataSetChanged directly.
		if (this.items == items) return;
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public int getLayoutResourceForPosition(int position) {
		return layoutResource;
	}
	
	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return v == obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        if (continuous) {
            position = position % items.size();
        }
        // getView receives the freshly inflated layout and returns the view that is actually
        // stored and added.
        View v = getView(View.inflate(container.getContext(), getLayoutResourceForPosition(position), null), position, getItemAtPosition(position));
		views.append(position, v);
		container.addView(v);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        // An empty or null list has no item index to fold to.
        if (continuous && items != null && !items.isEmpty()) {
            position = position % items.size();
        }
		views.remove(position);
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : continuous ? items.size() * CONTINUOUS_MODULUS : items.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Walks from the end, so removing an entry does not skip the next one.
		for(int i = views.size() - 1; i >= 0; i--) {
			int position = views.keyAt(i);
			View v = views.get(position);
			// Views past the end of the new list are removed; the rest are rebound to their
			// current item.
			if (items == null || items.size() <= position) {
				destroyItem((ViewGroup)v.getParent(), position, v);
			} else {
				getView(v, position, items.get(position));
			}
		}
	}
	
	/**
	 * In continuous mode items must be non-null and non-empty, since the modulo by its size would
	 * fail.
	 */
	public T getItemAtPosition(int position) {
        if (continuous) {
            position = position % items.size();
        }
		return items.get(position);
	}
	
	public abstract View getView(View v, int position, T item);
	public abstract void onEnterView(int position, T item);
}
