/*
 * ArrayAdapter that can show its items in the order given by the subclass's compare without
 * reordering the backing list. internalSort builds sortedPositions, which maps each display
 * position to a list index, and getItem reads through that map. Subclasses bind an item into a
 * recycled or newly inflated row through the abstract getView(View, T). The default compare keeps
 * list order.
 */
package valdalia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class IDAdapter<T> extends ArrayAdapter<T> implements Comparator<T> {
    boolean autoSort = false;
    int layout;
    List<T> items;
    /**
     * Only allocated when autoSort is true, and null otherwise.
     */
    int[] sortedPositions;

    public abstract View getView(View view, T t);

    public IDAdapter(Context context, int layout, List<T> items, boolean autoSort) {
        super(context, layout, items);
        this.layout = layout;
        this.items = items;
        this.autoSort = autoSort;
        if (autoSort) {
            this.sortedPositions = new int[items.size()];
            for (int i = 0; i < this.sortedPositions.length; i++) {
                this.sortedPositions[i] = i;
            }
            internalSort();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-sorts before notifying, so the list views read the new order. After the list changes,
        // this call must be made before positions are read again, or sortedPositions is out of
        // date.
        if (this.autoSort) {
            internalSort();
        }
        super.notifyDataSetChanged();
    }

    private void internalSort() {
        // Sorts a copy, using this adapter as the comparator. Items that are equal by equals all
        // map to the first matching index, because indexOf is used.
        List<T> sortedItems = new ArrayList<>(this.items);
        Collections.sort(sortedItems, this);
        if (this.sortedPositions.length != this.items.size()) {
            this.sortedPositions = new int[this.items.size()];
        }
        for (int i = 0; i < this.items.size(); i++) {
            // Stores the backing-list index of the item at sorted position i, which getItem reads.
            this.sortedPositions[i] = this.items.indexOf(sortedItems.get(i));
        }
    }

    @Override
    public T getItem(int position) {
        if (this.autoSort) {
            return super.getItem(this.sortedPositions[position]);
        }
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(this.layout, parent, false);
        }
        return getView(convertView, getItem(position));
    }

    @Override
    public int compare(T lhs, T rhs) {
        if (lhs == rhs) {
            return 0;
        }
        // Orders by list index. An item missing from the list gets index -1.
        return this.items.indexOf(lhs) - this.items.indexOf(rhs);
    }
}
