/*
 * FrameLayout that surrounds a central area with up to four side panels, inflated from layout
 * resources named in XML attributes. Each panel is stored in insideViews at index LEFT, BOTTOM,
 * RIGHT or TOP, and is padded so its contents line up with the insets. On every measure,
 * setChildInsets turns each panel into a strip along its edge, insetPadding thicker than its
 * inset. It also gives every other child margins equal to the insets, so that child fills the
 * middle. In the layout editor an IDGraphView is added as a preview child.
 */
package valdalia.views;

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
     * Indices into insideViews, also used as the switch cases in the constructor and in
     * setChildInsets.
     */
    public static final int BOTTOM = 1;
    public static final int LEFT = 0;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    View[] insideViews = new View[4];
    int insetBottom;
    int insetLeft;
    /**
     * Extra strip thickness beyond each inset. It is applied as padding on the panel's side that
     * faces the centre.
     */
    int insetPadding;
    int insetRight;
    int insetTop;

    /**
     * Reads no attributes, so there are no side panels, the insets are 0 and setWillNotDraw is not
     * called.
     */
    public IDGraphFrameLayout(Context context) {
        super(context);
    }

    public IDGraphFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IDGraphFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IDGraphFrameLayout);
        this.insideViews[LEFT] = getLayout(context, a, R.styleable.IDGraphFrameLayout_leftLayout);
        this.insideViews[BOTTOM] = getLayout(context, a, R.styleable.IDGraphFrameLayout_bottomLayout);
        this.insideViews[RIGHT] = getLayout(context, a, R.styleable.IDGraphFrameLayout_rightLayout);
        this.insideViews[TOP] = getLayout(context, a, R.styleable.IDGraphFrameLayout_topLayout);
        this.insetLeft = (int) a.getDimension(R.styleable.IDGraphFrameLayout_leftInset, 0.0f);
        this.insetBottom = (int) a.getDimension(R.styleable.IDGraphFrameLayout_bottomInset, 0.0f);
        this.insetRight = (int) a.getDimension(R.styleable.IDGraphFrameLayout_rightInset, 0.0f);
        this.insetTop = (int) a.getDimension(R.styleable.IDGraphFrameLayout_topInset, 0.0f);
        this.insetPadding = (int) a.getDimension(R.styleable.IDGraphFrameLayout_paddingInset, 0.0f);
        a.recycle();
        for (int i = 0; i < 4; i++) {
            if (this.insideViews[i] != null) {
                switch (i) {
                    case LEFT:
                        // The top and bottom padding match those insets, so the left panel's
                        // contents line up vertically with the central area.
                        this.insideViews[i].setPadding(0, this.insetTop, this.insetPadding, this.insetBottom);
                        break;
                    case BOTTOM:
                        this.insideViews[i].setPadding(this.insetLeft, this.insetPadding, this.insetRight, 0);
                        break;
                    case RIGHT:
                        this.insideViews[i].setPadding(this.insetPadding, this.insetTop, 0, this.insetBottom);
                        break;
                    case TOP:
                        this.insideViews[i].setPadding(this.insetLeft, 0, this.insetRight, this.insetPadding);
                        break;
                    default:
                        break;
                }
            }
        }
        // Lets this FrameLayout's own onDraw run.
        setWillNotDraw(false);
        if (isInEditMode()) {
            addView(new IDGraphView(context, attrs, defStyle));
        }
    }

    public int getInsetTop() {
        return this.insetTop;
    }

    /**
     * requestLayout makes the next onMeasure apply the new inset through setChildInsets. Panel
     * padding is only set in the constructor and does not change here.
     */
    public void setInsetTop(int insetTop) {
        this.insetTop = insetTop;
        requestLayout();
    }

    public int getInsetRight() {
        return this.insetRight;
    }

    public void setInsetRight(int insetRight) {
        this.insetRight = insetRight;
        requestLayout();
    }

    public int getInsetBottom() {
        return this.insetBottom;
    }

    public void setInsetBottom(int insetBottom) {
        this.insetBottom = insetBottom;
        requestLayout();
    }

    public int getInsetLeft() {
        return this.insetLeft;
    }

    public void setInsetLeft(int insetLeft) {
        this.insetLeft = insetLeft;
        requestLayout();
    }

    @Nullable
    private View getLayout(Context context, TypedArray array, int res) {
        // -1 marks an attribute with no layout resource.
        int resourceId = array.getResourceId(res, -1);
        if (resourceId != -1) {
            // Inflated with no parent. Turning off clip-to-padding lets the panel's children draw
            // into its padding.
            View inflatedLayout = View.inflate(context, resourceId, null);
            if (inflatedLayout instanceof ViewGroup) {
                ((ViewGroup) inflatedLayout).setClipToPadding(false);
            }
            // setChildInsets replaces these params on measure.
            addView(inflatedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return inflatedLayout;
        }
        return null;
    }

    void setChildInsets(int width, int height) {
        for (int i = 0; i < getChildCount(); i++) {
            boolean sideView = false;
            View view = getChildAt(i);
            // A cast to FrameLayout.LayoutParams, which carry margins.
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            int j = 0;
            while (j < 4) {
                if (view != this.insideViews[j]) {
                    j++;
                } else {
                    switch (j) {
                        case LEFT:
                            // Left strip is insetLeft plus insetPadding wide and full height,
                            // pushed to the left edge by a right margin. For example, width 400,
                            // inset 40 and padding 8 give a 48px strip with a 352px margin.
                            lp = new LayoutParams(this.insetLeft + this.insetPadding, height);
                            lp.setMargins(0, 0, (width - this.insetLeft) - this.insetPadding, 0);
                            break;
                        case BOTTOM:
                            lp = new LayoutParams(width, this.insetBottom + this.insetPadding);
                            lp.setMargins(0, (height - this.insetBottom) - this.insetPadding, 0, 0);
                            break;
                        case RIGHT:
                            lp = new LayoutParams(this.insetRight + this.insetPadding, height);
                            lp.setMargins((width - this.insetRight) - this.insetPadding, 0, 0, 0);
                            break;
                        case TOP:
                            lp = new LayoutParams(width, this.insetTop + this.insetPadding);
                            // Top strip, pushed up by a bottom margin. For example, height 300,
                            // inset 20 and padding 8 give a 28px strip with a 272px margin.
                            lp.setMargins(0, 0, 0, (height - this.insetTop) - this.insetPadding);
                            break;
                        default:
                            break;
                    }
                    this.insideViews[j].setLayoutParams(lp);
                    this.insideViews[j].requestLayout();
                    sideView = true;
                    break;
                }
            }
            if (!sideView) {
                // Other children keep their params object and only get new margins.
                // super.onMeasure has already measured them with their earlier params.
                lp.setMargins(this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the size just measured, so the strips and margins always match the current size of
        // the view.
        setChildInsets(getMeasuredWidth(), getMeasuredHeight());
    }
}
