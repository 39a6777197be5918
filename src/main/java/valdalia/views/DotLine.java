/*
 * Draws a centred row of total dots, each in a cell width by height in size, and shows the dot at
 * index selected with the select paint. Bitmaps replace the circles only when both image fields
 * are set.
 */
package valdalia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@Deprecated
public class DotLine extends View {
	
	public DotLine(Context context) {
		super(context);
	}
	
	public DotLine(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DotLine(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * A selected value of -1 matches no index, so no dot is highlighted.
	 */
	int total = 0,selected = -1;	
	Paint paintSelect = new Paint(Paint.ANTI_ALIAS_FLAG),paintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);	
	Bitmap imageNormal,imageSelect;	
	/**
	 * These are the size of each dot's cell and the circle radius; all are 0 until
	 * setIndividualSize is called.
	 */
	float width,height,radius;
	
	public void setSelected(int index) {
		selected = index;
		invalidate();
		postInvalidate();
	}
	
	public void setTotal(int number) {
		total = number;
		invalidate();
		postInvalidate();
	}
	
	public void setIndividualSize(int width,int height,int radius) {
		this.width = width;
		this.height = height;
		this.radius = radius;
	}
	
	public void setPaints(Paint normal,Paint select) {
		paintNormal = normal;
		paintSelect = select;
	}
	
	/**
	 * The arguments are colour resource ids; they recolour whichever paints are current, so
	 * calling setPaints afterwards discards them.
	 */
	public void setColors(int normal,int select) {
		paintNormal.setColor(getContext().getResources().getColor(normal));
		paintSelect.setColor(getContext().getResources().getColor(select));
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Centres the row: a view width of 200 with 5 cells of 20 gives x = 50, so the dots span
		// 50 to 150.
		float x = (getWidth() - total * width) / 2.0f;// start X
		float y = (getHeight() - height) / 2.0f;// start Y
		
		boolean image = imageNormal != null && imageSelect != null;
		
		//time to draw
		for (int i = 0; i < total; i++) {
			if(image) {
				canvas.drawBitmap(selected == i ? imageSelect : imageNormal, (x + (width * i)), y, paintNormal);
			} else {				
				canvas.drawCircle(width / 2.0f + x + (width * i), height / 2.0f + y, radius, selected == i ? paintSelect : paintNormal);				
			}
		}		
	}	
}
