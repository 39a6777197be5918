/*
 * Image view that draws its image only in the frame around a centred rounded square, then strokes
 * that square's outline in the accent colour. onSizeChanged rebuilds the clip path, outline path
 * and paint from the new size, and draw applies them on every frame.
 */
package com.obdero.owd5.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.obdero.owd5.R;

public class CameraOverlay extends AppCompatImageView{
	Paint paint = new Paint();
	Path clip = new Path();
	Path outline = new Path();

	public CameraOverlay( Context context ) {
		super( context );
	}

	public CameraOverlay( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public CameraOverlay( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	@Override protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		int offset = getResources().getDimensionPixelSize( R.dimen.qr_camera_offset );
		//Box Formula
		int y = (getHeight() - (getWidth() - (2 * offset))) / 2;

		clip = new Path();
		// Each corner arc sits in an offset-by-offset box, so the corner radius is offset/2; the
		// arcs run clockwise, and arcTo joins them with straight edges.
		clip.arcTo( new RectF( offset, y, offset + offset, y + offset ), -180, 90, false );
		clip.arcTo( new RectF( w - offset - offset, y, w - offset, y + offset ), -90, 90, false );
		clip.arcTo( new RectF( w - offset - offset, h - y - offset, w - offset, h - y ), 0, 90, false );
		clip.arcTo( new RectF( offset, h - y - offset, offset + offset, h - y ), 90, 90, false );

		outline = new Path( clip );
		outline.close();

		// The outer rectangle runs the opposite way round from the square, so under the path's
		// default winding fill the square drops out of the clip.
		clip.lineTo( offset, y );
		clip.lineTo( 0, 0 );
		clip.lineTo( 0, h );
		clip.lineTo( w, h );
		clip.lineTo( w, 0 );
		clip.lineTo( 0, 0 );
		clip.close();

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( ContextCompat.getColor( getContext(), R.color.colorAccent ) );
		paint.setStrokeWidth( getResources().getDisplayMetrics().density * 2 );
		paint.setStyle( Paint.Style.STROKE );
	}

	@Override
	public void draw( Canvas canvas ) {
		canvas.save();
		canvas.clipPath( clip );
		super.draw( canvas );
		canvas.restore();

		// Drawn after restore, so the stroke is not clipped at the square's edge.
		canvas.drawPath( outline, paint );
	}
}
