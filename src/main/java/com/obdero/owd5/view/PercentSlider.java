/*
 * Shows a value from 0 to 1 as a pie wedge inside a ring with a 70-degree gap at the bottom, and
 * lets the user drag a thumb along the ring. onSizeChanged builds every paint, path and bound from
 * the view size, and onDraw and onTouchEvent rely on them. A drag changes the value only when the
 * callback's onChange accepts it, and release reports onLift. While a drag is in progress,
 * setPercent and thumbEnabled are ignored.
 */
package com.obdero.owd5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdero.owd5.R;

import valdalia.IDMath;

/**
 * Represents a percent as a slice of a pie segment.
 * Controlled by a thumb that is dragged around the ring
 */
public class PercentSlider extends View {
	PercentSliderCallback callback;

	/**
	 * Canvas angles are degrees clockwise from the positive x axis, so 90 points straight down and
	 * the arc runs from 125 to 415 degrees.
	 */
	final float centerAngle = 90; //the 0% position (below)
	final float cutoffAngle = 35; //the 0% position from center
	final float startAngle = 90 + cutoffAngle; //125, the 0% position (below)
	final float sweepAngle = 360 - (cutoffAngle * 2); //290 - Start to end
	final int thumbWidth = 25;

	float radius;
	float centerX;
	float centerY;

	float percent = .5f; // 0-1

	RectF rectOuter;
	float line;

	boolean touching = false; //is the user touching the slider
	boolean thumbenabled = true;

	Paint paint;
	Paint backgroundPaint;
	Drawable mThumbDrawable;
	Path path;
	PathMeasure pm;
	float pathLength;
	float[] pos = new float[2]; //x,y coordinates

	Drawable mask;

	public PercentSlider( Context context ) {
		super( context );
	}

	public PercentSlider( Context context,
						  @Nullable AttributeSet attrs ) {
		super( context, attrs );
	}

	public PercentSlider( Context context, @Nullable AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );

		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( ContextCompat.getColor( getContext(), R.color.colorPrimary ) );

		backgroundPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		backgroundPaint.setStyle( Paint.Style.FILL );
		backgroundPaint.setColor( ContextCompat.getColor( getContext(), R.color.primary_10 ) );

		line = thumbWidth * getResources().getDisplayMetrics().density;
		int margin = (int)(line / 2);

		path = new Path();
		// The thumb path is inset half a ring width inside rectOuter.
		path.arcTo( new RectF( margin + line / 2, margin + line / 2, w - line / 2 - margin,
				h - line / 2 - margin ), startAngle, sweepAngle );

		pm = new PathMeasure( path, false );
		pathLength = pm.getLength();

		centerX = w / 2;
		centerY = h / 2;
		radius = centerX - line / 2;

		if ( mThumbDrawable == null )
			mThumbDrawable = ResourcesCompat.getDrawable( getResources(), R.drawable.icon_indicator, null );

		rectOuter = new RectF( margin, margin, w - margin, h - margin );

		mask = VectorDrawableCompat.create( getResources(), R.drawable.mask_circle, null );
		mask.setBounds( margin, margin, w - margin, h - margin );
		int c = ContextCompat.getColor( getContext(), R.color.white );
		// Before Lollipop the colour filter goes on a mutated drawable, so the change is not
		// shared with other users of the same drawable state.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			DrawableCompat.setTint( mask, c );
		} else {
			mask.mutate().setColorFilter( c, PorterDuff.Mode.SRC_IN );
		}
	}

	@Override public boolean onTouchEvent( MotionEvent event ) {
		if ( !thumbenabled )
			return false;

		switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				double distFromCenter = Math.sqrt(
						Math.pow( event.getX() - centerX, 2 ) + Math.pow( event.getY() - centerY, 2 ) );
				// Only a press within line of the ring radius starts a drag; returning false here
				// means the view receives no further events of this gesture.
				touching = Math.abs( radius - distFromCenter ) < line;
				return touching;

			case MotionEvent.ACTION_MOVE:
				// atan2 gives radians clockwise from the right; dividing by 2π and subtracting
				// 0.25 makes straight down zero, and the +2 and %360 keep the result between 0 and
				// 360. A touch to the left of centre gives 0.25 turns, which is 90 degrees, so the
				// new percent is (90-35)/290 ≈ 0.19.
				double angle = (
						(Math.atan2( event.getY() - centerY, event.getX() - centerX ) / Math.PI / 2 - 0.25)
								+ 2) * 360 % 360;
				float newPercent;

				if ( angle < cutoffAngle ) {
					newPercent = 0;
				} else if ( angle > 360 - cutoffAngle ) {
					newPercent = 1;
				} else {
					newPercent = (float)(((angle - cutoffAngle) / sweepAngle));
				}

				// For example, a move from 0.98 to 0.02 is ignored, and the value stays where it
				// was.
				if ( Math.abs( newPercent - percent ) > 0.25f ) {   //prevent wrapping around the top
					return false;
				}

				// Without a callback, or when onChange returns false, the value does not move.
				if ( callback != null && callback.onChange( newPercent ) ) {
					this.percent = newPercent;
					invalidate();
				}

				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				touching = false;
				if ( callback != null )
					callback.onLift( percent );
				return true;

			default:
				invalidate();
				return touching;
		}
	}

	@Override protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
		canvas.drawRect( rectOuter, backgroundPaint );

		if ( percent > 0 ) { //don't draw arc if 0
			// useCenter true draws a pie wedge from the centre instead of a thin arc.
			canvas.drawArc( rectOuter, startAngle, sweepAngle * percent, true, paint );
		}

		mask.draw( canvas );

		if ( thumbenabled ) {
			// The thumb centre is the point at the value's fraction of the arc length; the local
			// thumbWidth is 1.4 ring widths, which is half the drawable's square side.
			pm.getPosTan( pathLength * percent, pos, null );
			int thumbWidth = (int)(line * 1.4f);
			int thumbSize = thumbWidth * 2;
			mThumbDrawable.setBounds( 0, 0, thumbSize, thumbSize );
			canvas.save();
			canvas.translate( pos[0] - thumbWidth, pos[1] - thumbWidth );
			mThumbDrawable.draw( canvas );
			canvas.restore();
		}
	}

	public void setCallback( PercentSliderCallback callback ) {
		this.callback = callback;
	}

	public void setPercent( float percent ) {
		if ( !touching ) {
			// Clamped through IDMath.between with bounds 0 and 1, and skipped mid-drag so the
			// user's position is not overwritten.
			this.percent = IDMath.between( percent, 0, 1 ).floatValue();
			invalidate();
		}
	}

	/**
	 * Shows or hides the thumb.
	 * Won't update when touching
	 * @param enabled whether the thumb is shown and can be dragged
	 */
	public void thumbEnabled( boolean enabled ) {
		if ( !touching ) {
			this.thumbenabled = enabled;
			invalidate();
		}
	}

	public interface PercentSliderCallback {
		boolean onChange( float percent );

		/**
		 * The view ignores the value returned by onLift.
		 */
		boolean onLift( float percent );
	}
}
