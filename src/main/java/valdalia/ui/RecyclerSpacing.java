/*
 * Item decoration for lists that use a LinearLayoutManager: the first and last items get padding
 * on their outer edge, and every inner edge gets half the spacing, so two neighbours add up to the
 * full gap. Reversing the layout swaps which side counts as the start, and other layout managers
 * get no offsets.
 */
package valdalia.ui;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RecyclerSpacing extends RecyclerView.ItemDecoration {
    int verticalSpacing = 10;
    int horizontalSpacing = 10;
    int padding = 40;

    public RecyclerSpacing(float blockWidth, float padding) {
        this.verticalSpacing = (int) blockWidth;
        this.horizontalSpacing = (int) blockWidth;
        this.padding = (int) padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int itemCount = state.getItemCount(); // number of items
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
            boolean reversed = linearLayoutManager.getReverseLayout();
            if (linearLayoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
                outRect.right = (reversed && position == 0) || (!reversed && position == itemCount - 1) ? padding : horizontalSpacing / 2;
                outRect.left = (!reversed && position == 0) || (reversed && position == itemCount - 1) ? padding : horizontalSpacing / 2;
            } else {
                // For example, with blockWidth 10, padding 40 and three unreversed vertical items,
                // item 0 gets top 40 and bottom 5, item 1 gets 5 and 5, and item 2 gets 5 and 40.
                // A width of 11 halves to 5, giving gaps of 10.
                outRect.bottom = (reversed && position == 0) || (!reversed && position == itemCount - 1) ? padding : verticalSpacing / 2;
                outRect.top = (!reversed && position == 0) || (reversed && position == itemCount - 1) ? padding : verticalSpacing / 2;
            }
        }
    }

}
