/*
 * Draws one Path given in graph units, mapping the range minX..maxX by minY..maxY onto the whole
 * view with the y axis flipped so that larger y sits higher. The path, paint and range come from
 * layout attributes or setters, and each setter except setDrawDelegate redraws the view. onDraw
 * rebuilds the graph-to-pixel matrix from the current size and range, copies the path through it
 * into drawPath, and paints it between the delegate's beforeDraw and afterDraw calls on the same
 * canvas.
 */
package valdalia.views;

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

public class IDGraphView extends View {
    public interface DrawDelegate {
        void beforeDraw(Canvas canvas);
        void afterDraw(Canvas canvas);
    }

	/**
	 * Path in graph units as passed to setPath; when null, only the delegate callbacks run.
	 */
	Path realPath = new Path();
    /**
     * Pixel-space copy of realPath, rebuilt on every draw so realPath itself is never transformed.
     */
    Path drawPath = new Path();
    DrawDelegate delegate;
    Paint drawPaint = new Paint();

    float minX = 0;
    float maxX = 1;
    float minY = 0;
    float maxY = 1;
    /**
     * Graph-to-pixel transform; identity until the first onDraw, then whatever the latest draw
     * computed.
     */
    Matrix scaleMatrix = new Matrix();

    public IDGraphView(Context context) {
        super(context);
    }

    public IDGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IDGraphView(Context context, AttributeSet attrs, int default_style) {
        super(context, attrs, default_style);

        // In the layout editor the path is a diagonal from (0,0) to (1,1); it is built before the
        // range attributes are read, so it uses the default range.
        if (isInEditMode()) {
            realPath.moveTo(minX, minY);
            realPath.lineTo(maxX, maxY);
        }

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IDGraphView);
        // The style attribute is an index into Paint.Style's declaration order; the default 1
        // selects STROKE.
        drawPaint.setStyle(Paint.Style.values()[ta.getInt(R.styleable.IDGraphView_paintStyle, 1)]);
        // The default width is 3dp, converted with the system display density.
        drawPaint.setStrokeWidth(ta.getDimension(R.styleable.IDGraphView_paintWidth, 3 * Resources.getSystem().getDisplayMetrics().density));
        drawPaint.setColor(ta.getColor(R.styleable.IDGraphView_paintColor, Color.DKGRAY));

        minX = ta.getFloat(R.styleable.IDGraphView_minX, 0);
        maxX = ta.getFloat(R.styleable.IDGraphView_maxX, 1);
        minY = ta.getFloat(R.styleable.IDGraphView_minY, 0);
        maxY = ta.getFloat(R.styleable.IDGraphView_maxY, 1);
        ta.recycle();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public Paint.Style getPaintStyle() {
    	return drawPaint.getStyle();
    }
    
    public void setPaintStyle(Paint.Style paintStyle) {
    	this.drawPaint.setStyle(paintStyle);
    	this.invalidate();
    }
    
    public float getPaintWidth() {
    	return drawPaint.getStrokeWidth();
    }
    
    public void setPaintWidth(float width) {
    	this.drawPaint.setStrokeWidth(width);
    	this.invalidate();
    }
    
    public int getPaintColor() {
    	return drawPaint.getColor();
    }
    
    public void setPaintColor(int color) {
    	this.drawPaint.setColor(color);
    	this.invalidate();
    }

    public float getMinX() {
        return this.minX;
    }

    public void setMinX(float minX) {
        this.minX = minX;
        this.invalidate();
    }

    public float getMaxX() {
        return this.maxX;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
        this.invalidate();
    }

    public float getMinY() {
        return this.minY;
    }

    public void setMinY(float minY) {
        this.minY = minY;
        this.invalidate();
    }

    public float getMaxY() {
        return this.maxY;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
        this.invalidate();
    }

    /**
     * Maps graph units to view pixels with the matrix of the last draw, e.g. with range 0..1 on a
     * 200x100 view (0.5, 1) becomes (100, 0); before any draw the point comes back unchanged.
     */
    public PointF getGraphPoint(PointF point) {
        float[] pts = {point.x, point.y};
        scaleMatrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }
    
    /**
     * Keeps the caller's Path object, so later edits to it appear only when something else
     * triggers a redraw.
     */
    public void setPath(Path path) {
    	this.realPath = path;
    	this.invalidate();
    }

    public void setDrawDelegate(DrawDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Map graph coordinates onto the view, with the y axis pointing up
        scaleMatrix.reset();
        // Pixels per graph unit; minX must differ from maxX and minY from maxY, or the scale is
        // not finite.
        float scaleX = getWidth() / (maxX - minX);
        float scaleY = getHeight() / (maxY - minY);
        scaleMatrix.preScale(scaleX, -scaleY);
        // With the flipped scale this gives x' = (x - minX) * scaleX and y' = (maxY - y) * scaleY,
        // so minY lands on the bottom edge and maxY on the top.
        scaleMatrix.postTranslate(-minX * scaleX, maxY * scaleY);

        drawPath.reset();
        
        if (realPath != null) {
        	drawPath.addPath(realPath, scaleMatrix);
        }

        if (delegate != null) {
            delegate.beforeDraw(canvas);
        }

        canvas.drawPath(drawPath, drawPaint);

        if (delegate != null) {
            delegate.afterDraw(canvas);
        }
    }
}
