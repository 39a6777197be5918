/*
 * Adds vertical padding above the first and below the last item of a RecyclerView list, using the
 * padding_top_bottom dimension on the outer edge and zero on the inner one.
 */
package com.obdero.owd5.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdero.owd5.R;

public class FirstLastItemSpaceDecoration extends RecyclerView.ItemDecoration{

    private final int directSpace;
    private final int reverseSpace;

    public FirstLastItemSpaceDecoration(Context context){
        this.directSpace = (int)context.getResources().getDimension(R.dimen.padding_top_bottom);
        this.reverseSpace = 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A one-item list is both first and last, and the first-item check runs second, so that
        // item gets top padding and no bottom padding.
        if(parent.getChildAdapterPosition(view) == state.getItemCount()-1) {
            outRect.bottom = directSpace;
            outRect.top = reverseSpace;
        }

        if(parent.getChildAdapterPosition(view) == 0) {
            outRect.bottom = reverseSpace;
            outRect.top = directSpace;
        }
    }
}
