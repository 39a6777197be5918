/*
 * Draws a row of dots centred horizontally and vertically, e.g. a page indicator. There are
 * dotCount drawables placed betweenSpace apart: the one at selectedDot uses the selected drawable
 * and the others the unselected one. The drawables and spacing come from XML attributes, with
 * resource fallbacks. Each setter calls invalidate, so the next onDraw shows the change. In the
 * layout editor it shows five dots with the second selected.
 */
package valdalia.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valdalia.R;

public class IDDotLineView extends View {
    int betweenSpace;
    int dotCount = 0;
    /**
     * -1 means none is selected. Any index outside 0..dotCount-1 also draws every dot unselected.
     */
    int selectedDot = -1;
    Drawable selectedDrawable;
    Drawable unselectedDrawable;
    public IDDotLineView(Context context) {
        this(context, null);
    }
    public IDDotLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public IDDotLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IDDotLineView);
        Drawable drawable = ta.getDrawable(R.styleable.IDDotLineView_selectedDrawable);
        if (drawable != null) {
            selectedDrawable = drawable;
        } else {
            // Fallbacks when the layout gives no drawable, so onDraw always has both drawables
            // after this constructor.
            selectedDrawable = context.getResources().getDrawable(R.drawable.dot_selected);
        }
        drawable = ta.getDrawable(R.styleable.IDDotLineView_unselectedDrawable);
        if (drawable != null) {
            unselectedDrawable = drawable;
        } else {
            unselectedDrawable = context.getResources().getDrawable(R.drawable.dot_unselected);
        }
        // The default spacing is 10dp, converted with the system display density.
        betweenSpace = (int) ta.getDimension(R.styleable.IDDotLineView_betweenSpace, 10 * Resources.getSystem().getDisplayMetrics().density);
        // Must come after the last attribute read, because recycle gives the TypedArray back for
        // reuse.
        ta.recycle();
        if (isInEditMode()) {
            dotCount = 5;
            selectedDot = 1;
        }
    }
    public void setBetweenSpace(int betweenSpace) {
        this.betweenSpace = betweenSpace;
        invalidate();
    }
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        invalidate();
    }
    public void setSelectedDot(int selectedDot) {
        this.selectedDot = selectedDot;
        invalidate();
    }
    /**
     * onDraw reads both drawables' sizes, so they must stay non-null.
     */
    public void setSelectedDrawable(Drawable selectedDrawable) {
        this.selectedDrawable = selectedDrawable;
        invalidate();
    }
    public void setUnselectedDrawable(Drawable unselectedDrawable) {
        this.unselectedDrawable = unselectedDrawable;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int unselectedWidth = unselectedDrawable.getIntrinsicWidth();
        int unselectedHeight = unselectedDrawable.getIntrinsicHeight();
        int selectedWidth = selectedDrawable.getIntrinsicWidth();
        int selectedHeight = selectedDrawable.getIntrinsicHeight();
        // Total row width. For example, 3 dots 8px wide with a 10px space give 44px. If one is
        // selected and its drawable is 12px wide, the row becomes 48px.
        int dotLineWidth = dotCount * unselectedWidth + betweenSpace * (dotCount - 1);
        if (selectedDot >= 0 && selectedDot < dotCount)
            dotLineWidth = dotLineWidth - unselectedWidth + selectedWidth;
        // Each kind of dot is centred on its own height, so drawables of different sizes share one
        // centre line.
        int selectedStartY = (getHeight() - selectedHeight) / 2;
        int unselectedStartY = (getHeight() - unselectedHeight) / 2;
        // Starts the row so that it is centred. A row wider than the view gives a negative start.
        int startX = (getWidth() - dotLineWidth) / 2;
        for (int i = 0; i < dotCount; i++) {
            if (i == selectedDot) {
                selectedDrawable.setBounds(startX, selectedStartY, startX + selectedWidth, selectedStartY + selectedHeight);
                selectedDrawable.draw(canvas);
                // Moves along by the width of the drawable just drawn.
                startX += betweenSpace + selectedWidth;
            } else {
                unselectedDrawable.setBounds(startX, unselectedStartY, startX + unselectedWidth, unselectedStartY + unselectedHeight);
                unselectedDrawable.draw(canvas);
                startX += betweenSpace + unselectedWidth;
            }
        }
    }
    public int getSelectedDot() {
        return selectedDot;
    }
}
