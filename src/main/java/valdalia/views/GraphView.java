/*
 * Draws a simple chart: either a filled line graph (FLOW) or a bar graph (BAR) of integer values,
 * with side labels, bottom labels and two axis lines. Callers set it up through chained setters
 * for margins, caption, graph type, values with labels, and paints, and onDraw reads all of that
 * state on every pass. The margins cut the plot area out of the view size, and the labels and
 * caption are drawn inside those margins. strokePaint is only assigned in setGraphPaint, so that
 * call must come before any draw that reaches the side grid lines.
 */
package valdalia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import valdalia.helpers.Helpers;

@Deprecated
public class GraphView extends View {
    /**
     * Values for setGraphType. FLOW is 0, so a view whose type was never set draws as a flow
     * graph, because an int field starts at 0.
     */
    public static final int BAR = 1;
    public static final int FLOW = 0;
    String[] bottomValues;
    /**
     * When true, a horizontal grid line is drawn across the plot at every side label except the
     * lowest one.
     */
    boolean drawLinesThrough = true;
    Paint fillPaintBar;
    Paint fillPaintFlow;
    Paint linePaint;
    /**
     * Margins are in pixels, converted from dp by setGraphMarginDp, and stay 0 until it is called.
     */
    float marginBottom;
    float marginLeft;
    float marginRight;
    float marginTop;
    Paint outlinePaint;
    String[] sideValues;
    Paint strokePaint;
    Paint textPaint;
    int type;
    String valueTypeText;
    /**
     * Each value is per-mille of the plot height: 1000 reaches the top of the plot and 500 reaches
     * half way.
     */
    int[] values;

    public GraphView(Context context) {
        super(context);
        Initialize();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Initialize();
    }

    public void setDrawLinesThrough(boolean drawLines) {
        this.drawLinesThrough = drawLines;
    }

    /**
     * Gives default paints, so the "No values" text, labels, fills and axes can draw before
     * setGraphPaint is called. strokePaint is not created here.
     */
    private void Initialize() {
        this.textPaint = new Paint();
        this.linePaint = new Paint();
        this.fillPaintFlow = new Paint();
        this.fillPaintBar = new Paint();
        this.outlinePaint = new Paint();
    }

    /**
     * Converts each dp margin to pixels with the view's context and returns this for chaining.
     */
    public GraphView setGraphMarginDp(int left, int top, int right, int bottom) {
        this.marginLeft = Helpers.convertDipToPixels(getContext(), left);
        this.marginTop = Helpers.convertDipToPixels(getContext(), top);
        this.marginRight = Helpers.convertDipToPixels(getContext(), right);
        this.marginBottom = Helpers.convertDipToPixels(getContext(), bottom);
        return this;
    }

    public GraphView setGraphValueType(String name) {
        this.valueTypeText = name;
        return this;
    }

    public GraphView setGraphType(int type) {
        this.type = type;
        return this;
    }

    /**
     * The arrays are kept by reference. Their lengths are independent: values sets the columns of
     * the plot, bottomValues the columns of the labels, and sideValues the rows.
     */
    public GraphView setGraphValues(int[] values, String[] sideValues, String[] bottomValues) {
        this.values = values;
        this.sideValues = sideValues;
        this.bottomValues = bottomValues;
        return this;
    }

    /**
     * Changes the given Paint objects in place: text alignment, stroke widths, anti-aliasing and
     * styles. Any caller sharing these paints sees the change. Centre alignment means every x
     * passed to drawText in onDraw is the centre of the label.
     */
    public GraphView setGraphPaint(Paint text, Paint line, Paint fillFlow, Paint fillBar, Paint outline, Paint stroke) {
        this.textPaint = text;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.linePaint = line;
        this.linePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 2.0f));
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.fillPaintFlow = fillFlow;
        this.fillPaintFlow.setStyle(Paint.Style.FILL);
        this.fillPaintBar = fillBar;
        this.fillPaintBar.setStyle(Paint.Style.FILL);
        this.outlinePaint = outline;
        this.outlinePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 1.0f));
        this.strokePaint = stroke;
        this.strokePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 1.0f));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The plot area is the view size minus the margins. For example, a 400px wide view with
        // margins of 40 left and 20 right gives a 340px wide plot.
        float graphWidth = getWidth() - this.marginLeft;
        graphWidth -= this.marginRight;
        float graphHeight = getHeight() - this.marginTop;
        graphHeight -= this.marginBottom;
        // With no values, only a message is drawn, centred on the plot size rather than offset by
        // the margins.
        if (this.values == null) {
            canvas.drawText("No values set", graphWidth / 2.0f, graphHeight / 2.0f, this.textPaint);
            return;
        }
        // The caption is centred in the top-left corner, where the left and top margins meet.
        if (this.valueTypeText != null) {
            canvas.drawText(this.valueTypeText, this.marginLeft / 2.0f, this.marginTop / 2.0f, this.textPaint);
        }
        // Pixel offsets. yOffsetDips moves bottom labels down. xOffsetDips moves side labels down,
        // lifts the y axis above the plot, and spaces the two lines of a split label.
        int yOffsetDips = Helpers.convertDipToPixels(getContext(), 10.0f);
        int xOffsetDips = Helpers.convertDipToPixels(getContext(), 8.0f);
        if (this.sideValues != null) {
            for (int i = 0; i < this.sideValues.length; i++) {
                // Labels are spread evenly from the bottom (index 0) to the top (last index); e.g.
                // 5 labels on 200px fall at 200, 150, 100, 50, 0 below marginTop. A single label
                // sits at the top.
                float y = this.marginTop + graphHeight / Math.max(1, this.sideValues.length - 1) * (this.sideValues.length - i - 1);
                canvas.drawText(this.sideValues[i], this.marginLeft / 2.0f, xOffsetDips + y, this.textPaint);
                // Index 0 sits on the x axis, so it gets no grid line.
                if (i != 0 && this.drawLinesThrough) {
                    canvas.drawLine(this.marginLeft, y, this.marginLeft + graphWidth, y, this.strokePaint);
                }
            }
        }
        if (this.bottomValues != null) {
            // Each bottom label is centred in an equal column. With a 340px plot and 4 labels, the
            // columns are 85px wide and the centres fall at marginLeft + 42.5, 127.5, 212.5 and
            // 297.5.
            float columnWidth = graphWidth / this.bottomValues.length;
            for (int i = 0; i < this.bottomValues.length; i++) {
                // A label containing a newline is drawn as two smaller lines.
                if (this.bottomValues[i].indexOf('\n') == -1) {
                    canvas.drawText(this.bottomValues[i], this.marginLeft + graphWidth / this.bottomValues.length * i + columnWidth / 2.0f,
                            yOffsetDips / 2 + this.marginTop + graphHeight + this.marginBottom / 2.0f, this.textPaint);
                } else {
                    // Two-line label: draw both lines at half the text size
                    float originalTextSize = this.textPaint.getTextSize();
                    this.textPaint.setTextSize(originalTextSize / 2.0f);
                    Rect bounds = new Rect();
                    // The bounds are measured on the whole string at half size. Their height lifts
                    // the first line above the second.
                    this.textPaint.getTextBounds(this.bottomValues[i], 0, this.bottomValues[i].length(), bounds);
                    canvas.drawText(this.bottomValues[i].substring(0, this.bottomValues[i].indexOf('\n')),
                            this.marginLeft + graphWidth / this.bottomValues.length * i + columnWidth / 2.0f,
                            this.marginTop + yOffsetDips + graphHeight + this.marginBottom / 2.0f - bounds.height() - xOffsetDips / 4,
                            this.textPaint);
                    canvas.drawText(this.bottomValues[i].substring(this.bottomValues[i].indexOf('\n') + 1),
                            this.marginLeft + graphWidth / this.bottomValues.length * i + columnWidth / 2.0f,
                            yOffsetDips + this.marginTop + graphHeight + this.marginBottom / 2.0f, this.textPaint);
                    // Restores the size, so later labels and the axis drawing use the caller's
                    // text size again.
                    this.textPaint.setTextSize(originalTextSize);
                }
            }
        }
        // flowPath runs from the baseline under the first column centre, through each value point,
        // down to the baseline under the last centre, and is closed and filled. lightPath follows
        // the same points but stays open, so its stroke shows the rises at both ends but no
        // baseline.
        if (this.type == FLOW) {
            float columnWidth = graphWidth / this.values.length;
            Path flowPath = new Path();
            Path lightPath = new Path();
            flowPath.moveTo(this.marginLeft + (columnWidth / 2.0f), this.marginTop + graphHeight);
            lightPath.moveTo(this.marginLeft + (columnWidth / 2.0f), this.marginTop + graphHeight);
            for (int i = 0; i < this.values.length; i++) {
                // Values are per-mille of the graph height
                float x = this.values[i] * (int) graphHeight / 1000;
                flowPath.lineTo(this.marginLeft + i * columnWidth + (columnWidth / 2.0f), (this.marginTop + graphHeight) - x);
                lightPath.lineTo(this.marginLeft + i * columnWidth + (columnWidth / 2.0f), (this.marginTop + graphHeight) - x);
            }
            lightPath.lineTo((this.marginLeft + graphWidth) - (columnWidth / 2.0f), this.marginTop + graphHeight);
            flowPath.lineTo((this.marginLeft + graphWidth) - (columnWidth / 2.0f), this.marginTop + graphHeight);
            flowPath.close();
            canvas.drawPath(flowPath, this.fillPaintFlow);
            canvas.drawPath(lightPath, this.linePaint);
        } else if (this.type == BAR) {
            float columnWidth = graphWidth / this.values.length;
            for (int i = 0; i < this.values.length; i++) {
                // Bars cover the middle 60% of each column, from 20% to 80% of its width. An 85px
                // column gives a bar from 17px to 68px.
                int fillTop = this.values[i] * (int) graphHeight / 1000;
                canvas.drawRect(this.marginLeft + i * columnWidth + (0.2f * columnWidth), (this.marginTop + graphHeight) - fillTop,
                        this.marginLeft + i * columnWidth + (0.8f * columnWidth), this.marginTop + graphHeight, this.fillPaintBar);
            }
        }
        // The y axis reaches xOffsetDips above the plot top, and the x axis runs along the plot
        // bottom.
        canvas.drawLine(this.marginLeft, this.marginTop - xOffsetDips, this.marginLeft, this.marginTop + graphHeight, this.outlinePaint);
        canvas.drawLine(this.marginLeft, this.marginTop + graphHeight, this.marginLeft + graphWidth, this.marginTop + graphHeight, this.outlinePaint);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Takes the size from both specs regardless of mode, so wrap_content gets all the space
        // the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
    }
}
