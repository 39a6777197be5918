/*
 * Plain View subclass with the three standard constructors and no drawing or state of its own.
 */
package valdalia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IDBlurView extends View {
    public IDBlurView(Context context) {
        super(context);
    }

    public IDBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IDBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
