/*
 * Draws a Path given in data units, mapping minX to maxX and minY to maxY onto the view's pixels
 * with Y pointing up. Each onDraw rebuilds the scale matrix from the current size and range, then
 * transforms the path. An optional DrawDelegate is called before and after the path is drawn.
 * Range and paint setters redraw and pass this view to each registered IDGraphBars.
 */
package valdalia.views.graph;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.valdalia.R;

import java.util.ArrayList;

public class IDGraphView extends View {
    public interface DrawDelegate {
        void beforeDraw(Canvas canvas);
        void afterDraw(Canvas canvas);
    }

    protected Path realPath = new Path();
    Path drawPath = new Path();
    protected Paint drawPaint = new Paint();
    float minX = 0f;
    float maxX = 1f;
    float minY = 0f;
    float maxY = 1f;
    protected Matrix scaleMatrix = new Matrix();
    ArrayList<IDGraphBars> graphDelegates = new ArrayList<>();
    DrawDelegate delegate;

    public IDGraphView(Context context) {
        super(context);
    }

    public IDGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs before the attributes are read, so the preview line always goes from data (0, 0) to
        // (1, 1).
        if(isInEditMode()) {
            realPath.moveTo(minX, minY);
            realPath.lineTo(maxX, maxY);
        }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IDGraphView);
        // The attribute is a Paint.Style ordinal; the default 1 is STROKE.
        drawPaint.setStyle(Paint.Style.values()[array.getInt(R.styleable.IDGraphView_paintStyle, 1)]);
        drawPaint.setStrokeWidth(array.getDimension(R.styleable.IDGraphView_paintWidth, 3 * Resources.getSystem().getDisplayMetrics().density));
        drawPaint.setColor(array.getColor(R.styleable.IDGraphView_paintColor, Color.DKGRAY));

        minX = array.getFloat(R.styleable.IDGraphView_minX, 0);
        maxX = array.getFloat(R.styleable.IDGraphView_maxX, 1);
        minY = array.getFloat(R.styleable.IDGraphView_minY, 0);
        maxY = array.getFloat(R.styleable.IDGraphView_maxY, 1);
        array.recycle();

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public IDGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Paint.Style getPaintStyle() {
        return drawPaint.getStyle();
    }

    public void setPaintStyle(Paint.Style style) {
        if(style == drawPaint.getStyle())
            return;
        drawPaint.setStyle(style);
        invalidate();
        updateDelegates();
    }

    public float getPaintWidth() {
        return drawPaint.getStrokeWidth();
    }

    public void setPaintWidth(float width) {
        if(drawPaint.getStrokeWidth() == width)
            return;
        drawPaint.setStrokeWidth(width);
        invalidate();
        updateDelegates();
    }

    public int getPaintColor() {
        return drawPaint.getColor();
    }

    public void setPaintColor(int color) {
        if(drawPaint.getColor() == color)
            return;
        drawPaint.setColor(color);
        invalidate();
        updateDelegates();
    }

    public float getMinX() {
        return minX;
    }

    public void setMinX(float minX) {
        if(minX == this.minX)
            return;
        this.minX = minX;
        invalidate();
        updateDelegates();
    }

    public float getMaxX() {
        return maxX;
    }

    public void setMaxX(float maxX) {
        if(maxX == this.maxX)
            return;
        this.maxX = maxX;
        invalidate();
        updateDelegates();
    }

    public float getMinY() {
        return minY;
    }

    public void setMinY(float minY) {
        if(minY == this.minY)
            return;
        this.minY = minY;
        invalidate();
        updateDelegates();
    }

    public float getMaxY() {
        return maxY;
    }

    public void setMaxY(float maxY) {
        if(maxY == this.maxY)
            return;
        this.maxY = maxY;
        invalidate();
        updateDelegates();
    }

    /**
     * Uses the matrix from the last onDraw. It is the identity before the first draw and stays
     * stale after a range change until the next draw.
     */
    public PointF getGraphPoint(PointF real) {
        float[] floats = new float[] {real.x, real.y};
        scaleMatrix.mapPoints(floats);
        return new PointF(floats[0], floats[1]);
    }

    public PointF getRealPoint(PointF graph) {
        float[] floats = new float[] {graph.x, graph.y};
        Matrix matrix = new Matrix();
        // If the matrix cannot be inverted, as with zero width or height, matrix stays the
        // identity and the point comes back unchanged.
        scaleMatrix.invert(matrix);
        matrix.mapPoints(floats);
        return new PointF(floats[0], floats[1]);
    }

    public void setPath(Path path) {
        // Keeps the given Path itself, so later edits to it show on the next redraw; null draws
        // nothing.
        this.realPath = path;
        invalidate();
    }

    private void updateDelegates() {
        for(IDGraphBars graphBars : graphDelegates) {
            graphBars.update(this);
        }
    }

    public void addDelegate(IDGraphBars graphBars) {
        if(!graphDelegates.contains(graphBars))
            graphDelegates.add(graphBars);
        // Runs even for an already registered bars view, so each call hands it this graph and
        // redraws it.
        graphBars.update(this);
    }

    public void setDrawDelegate(DrawDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        scaleMatrix.reset();
        // Each max must differ from its min, or the scale is infinite. Width 200 with X from 0 to
        // 10 gives 20, and height 100 with Y from 0 to 5 gives 20.
        float scaleHor = getWidth() / (maxX - minX);
        float scaleVer = getHeight() / (maxY - minY);
        scaleMatrix.preScale(scaleHor, -scaleVer);
        // The negative Y scale flips the axis, and the translation puts minX and maxY at pixel 0.
        // A point therefore maps to ((x - minX) * scaleHor, (maxY - y) * scaleVer); with the
        // numbers above, (0, 0) lands at (0, 100) and (5, 5) at (100, 0).
        scaleMatrix.postTranslate(-minX * scaleHor, maxY * scaleVer);

        drawPath.reset();
        if(realPath != null)
            drawPath.addPath(realPath, scaleMatrix);

        // The delegate draws in pixels on the same canvas, under the path before it and over it
        // after. It can already use getGraphPoint with this frame's matrix.
        if(delegate != null) {
            delegate.beforeDraw(canvas);
        }

        canvas.drawPath(drawPath, drawPaint);

        if(delegate != null) {
            delegate.afterDraw(canvas);
        }
    }
}
