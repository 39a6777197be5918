/*
 * Animates a view's layout height between two pixel values. On each frame it rewrites the height
 * in the view's LayoutParams and requests a new layout, and it reports that the view's bounds
 * change.
 */
package valdalia.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    View view;
    int originalHeight;
    int offsetHeight;
    int targetHeight;

    public ResizeAnimation(final View view, int from, int to) {
        this.view = view;
        this.originalHeight = from;
        this.targetHeight = to;
        
        offsetHeight = to - from;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, from 100 to 300 at an interpolatedTime of 0.25 gives 200 × 0.25 = 50, so
        // the height is 150. The cast truncates the fraction, and the view must already have
        // layout params.
        int newHeight = (int) (offsetHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight + originalHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
    
}
