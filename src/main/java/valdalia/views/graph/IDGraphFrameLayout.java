/*
 * Frames a graph with up to four side strips, one per edge, each inflated from a layout attribute
 * and added as a child during construction. After each measure pass, every strip gets a fixed size
 * on its edge, its inset plus insetPadding thick. Every other child gets the four insets as
 * margins, so it fills the inner area. Strip padding is set once, in the constructor.
 */
package valdalia.views.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdalia.R;

public class IDGraphFrameLayout extends FrameLayout {

    /**
     * Indexed by LEFT, BOTTOM, RIGHT and TOP. A slot stays null when its layout attribute is
     * absent, and setChildInsets matches children to slots by identity.
     */
    View[] insideViews = new View[4];

    int insetLeft;
    int insetBottom;
    int insetRight;
    int insetTop;
    int insetPadding;

    public static final int LEFT = 0;
    public static final int BOTTOM = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;

    public IDGraphFrameLayout(Context context) {
        super(context);
    }

    public IDGraphFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IDGraphFrameLayout);

        insideViews[LEFT] = getLayout(context, array, R.styleable.IDGraphFrameLayout_leftLayout);
        insideViews[BOTTOM] = getLayout(context, array, R.styleable.IDGraphFrameLayout_bottomLayout);
        insideViews[RIGHT] = getLayout(context, array, R.styleable.IDGraphFrameLayout_rightLayout);
        insideViews[TOP] = getLayout(context, array, R.styleable.IDGraphFrameLayout_topLayout);

        // Dimensions arrive in pixels, are truncated to int and default to 0.
        insetLeft = (int) array.getDimension(R.styleable.IDGraphFrameLayout_leftInset, 0);
        insetBottom = (int) array.getDimension(R.styleable.IDGraphFrameLayout_bottomInset, 0);
        insetRight = (int) array.getDimension(R.styleable.IDGraphFrameLayout_rightInset, 0);
        insetTop = (int) array.getDimension(R.styleable.IDGraphFrameLayout_topInset, 0);
        insetPadding = (int) array.getDimension(R.styleable.IDGraphFrameLayout_paddingInset, 0);
        array.recycle();

        // Each strip is padded by insetPadding on its inner side and by the neighbouring insets
        // along its length. For example, insetTop 20, insetBottom 40 and insetPadding 8 give the
        // left strip padding 0, 20, 8, 40.
        for(int i = 0; i < insideViews.length; i++) {
            if(insideViews[i] != null) {
                switch(i) {
                    case LEFT:
                        insideViews[i].setPadding(0, insetTop, insetPadding, insetBottom);
                        break;
                    case BOTTOM:
                        insideViews[i].setPadding(insetLeft, insetPadding, insetRight, 0);
                        break;
                    case RIGHT:
                        insideViews[i].setPadding(insetPadding, insetTop, 0, insetBottom);
                        break;
                    case TOP:
                        insideViews[i].setPadding(insetLeft, 0, insetRight, insetPadding);
                        break;
                }
            }
        }

        // FrameLayout skips its own drawing by default; this turns drawing on.
        setWillNotDraw(false);

        // In the layout editor only, a graph view is added after the strips as a preview.
        if(isInEditMode()) {
            IDGraphView v = new IDGraphView(context, attrs, defStyle);
            addView(v);
        }
    }

    public IDGraphFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int getInsetTop() {
        return insetTop;
    }

    /**
     * The inset setters only request a new measure pass, which recomputes strip sizes and margins;
     * strip padding keeps its constructor values.
     */
    public void setInsetTop(int insetTop) {
        this.insetTop = insetTop;
        requestLayout();
    }

    public int getInsetRight() {
        return insetRight;
    }

    public void setInsetRight(int insetRight) {
        this.insetRight = insetRight;
        requestLayout();
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    public void setInsetBottom(int insetBottom) {
        this.insetBottom = insetBottom;
        requestLayout();
    }

    public int getInsetLeft() {
        return insetLeft;
    }

    public void setInsetLeft(int insetLeft) {
        this.insetLeft = insetLeft;
        requestLayout();
    }

    @Nullable
    private View getLayout(Context context, TypedArray array, int id) {
        // -1 marks an unset attribute, in which case nothing is inflated or added.
        int chartLayoutId = array.getResourceId(id, -1);
        if(chartLayoutId != -1) {
            View layout = View.inflate(context, chartLayoutId, null);
            // Lets the strip's children draw into its padding instead of being clipped there.
            if(layout instanceof ViewGroup)
                ((ViewGroup) layout).setClipToPadding(false);
            addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return layout;
        }
        return null;
    }

    void setChildInsets(int width, int height) {
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            boolean sideView = false;
            for(int j = 0; j < insideViews.length; j++) {
                if(view == insideViews[j]) {
                    switch(j) {
                        case LEFT:
                            // insetLeft 50 and insetPadding 10 on a 400-pixel width give a
                            // 60-pixel strip with a 340-pixel right margin. Each other strip
                            // follows the same pattern on its own edge.
                            params = new LayoutParams(insetLeft + insetPadding, height);
                            params.setMargins(0, 0, width - insetLeft - insetPadding, 0);
                            break;
                        case BOTTOM:
                            params = new LayoutParams(width, insetBottom + insetPadding);
                            params.setMargins(0, height - insetBottom - insetPadding, 0, 0);
                            break;
                        case RIGHT:
                            params = new LayoutParams(insetRight + insetPadding, height);
                            params.setMargins(width - insetRight - insetPadding, 0, 0, 0);
                            break;
                        case TOP:
                            params = new LayoutParams(width, insetTop + insetPadding);
                            params.setMargins(0, 0, 0, height - insetTop - insetPadding);
                            break;
                    }
                    view.setLayoutParams(params);
                    view.requestLayout();
                    sideView = true;
                    break;
                }
            }
            // Other children keep their params object, which is changed in place. insetPadding is
            // not part of these margins, so with insetLeft 50 and insetPadding 10 the left strip
            // spans 0 to 60 while the child starts at 50.
            if(!sideView) {
                params.setMargins(insetLeft, insetTop, insetRight, insetBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // super.onMeasure has already measured the children with their previous params before
        // these sizes and margins are written.
        setChildInsets(width, height);
    }
}
