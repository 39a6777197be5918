/*
 * Base RecyclerView holder that binds Layout annotations on the subclass to its item view at
 * construction, then receives each item through bindObject.
 */
package valdalia.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class IDHolder<T> extends RecyclerView.ViewHolder {

    public IDHolder(View itemView) {
        super(itemView);
        Layout.bindClass(this, itemView);
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    public abstract void bindObject(T model);
}
