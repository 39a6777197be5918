/*
 * Draws numeric labels along the X range of a linked IDGraphView. update() hands over the graph,
 * and each draw reads the graph's current range and picks label values as equal steps. The steps
 * are either a fixed count across the range or a fixed step from a start value, and each label is
 * centred at the pixel X the graph maps it to.
 */
package valdalia.views.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class IDGraphBars extends View {
    public interface Formatter {
        String format(float value);
    }

    /**
     * Raw codes for setOrientation. The mode setters store values without invalidating, so a new
     * mode shows only on the next redraw.
     */
    final int HORIZONTAL = 1;
    final int VERTICAL = 2;
    final int MODE_VALUES = 1;
    final int MODE_COUNT = 2;
    final int MODE_DIFFERENCE = 3;

    int orientation = HORIZONTAL;
    String format;
    Formatter formatter;
    IDGraphView graphView;
    int mode;
    float[] values;
    int count;
    float startValue;
    float difference;
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().density);
    }

    public IDGraphBars(Context context) {
        super(context);
    }

    public IDGraphBars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IDGraphBars(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setModeValues(float[] values) {
        mode = MODE_VALUES;
        this.values = values;
    }

    public void setModeCount(int count) {
        mode = MODE_COUNT;
        this.count = count;
    }

    public void setModeDifference(float start, float difference) {
        mode = MODE_DIFFERENCE;
        startValue = start;
        this.difference = difference;
    }

    public void setFormat(String format) {
        this.formatter = null;
        this.format = format;
        invalidate();
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        this.format = null;
        invalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void update(IDGraphView graphView) {
        this.graphView = graphView;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // graphView is set through update(), which IDGraphView.addDelegate calls; a bars view drawn
        // before that dereferences null.
        float from = orientation == HORIZONTAL ? graphView.getMinX() : graphView.getMinY();
        float to = orientation == HORIZONTAL ? graphView.getMaxX() : graphView.getMaxY();

        if(orientation == HORIZONTAL) {
            // Count mode derives the step and then falls through. From 0, to 10 and count 5 give
            // startValue 0 and difference 2, overwriting any values from setModeDifference.
            switch(mode) {
                case MODE_COUNT:
                    startValue = from;
                    difference = (to - from) / count;
                case MODE_DIFFERENCE:
                    break;
                default:
                    return;
            }


            // Skips whole steps without passing from. Start 0.5, step 2 and from 5 skip 2 steps,
            // so the first label, 4.5, lies just left of the range.
            if(startValue < from) {
                int stepsTooSmall = (int) ((from - startValue) / difference);
                startValue += stepsTooSmall * difference;
            }

            // Each step's value is written centred on its X on the graph's scale.
            for(float x = startValue; x <= to; x += difference) {
                // A Formatter wins over the format string; with neither set, %s is used.
                String text = formatter != null ? formatter.format(x) : String.format(format != null ? format : "%s", x);
                // getGraphPoint uses the matrix from the graph's last onDraw. The baseline centres
                // the text vertically because ascent is negative.
                canvas.drawText(text, graphView.getGraphPoint(new PointF(x, 0)).x, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
            }
        }
    }
}
