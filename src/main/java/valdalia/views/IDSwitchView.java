/*
 * CompoundButton drawn as a background plus a knob that slides between the left and right edges of
 * the padded area. Each part is a cross-fading TransitionDrawable whose layer 0 is the on image
 * and layer 1 the off image, tinted by a multiply color filter. setChecked starts both fades
 * together and records a start time, and onDraw uses that time to place the knob until
 * animationDuration has passed, redrawing while the fades invalidate through invalidateDrawable.
 * The measured size follows the background's intrinsic size, and onSizeChanged sets both bounds
 * for the resting state.
 */
package valdalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.valdalia.R;

public class IDSwitchView extends CompoundButton implements Drawable.Callback {

	Drawable switchOn;
	Drawable switchOff;
	Drawable bgOn;
	Drawable bgOff;
	/**
	 * Empty 1x1 bitmap used for any drawable attribute left unset, so neither transition holds a
	 * null layer.
	 */
	Drawable nothing;
	int switchOnColor;
	int switchOffColor;
	int bgOnColor;
	int bgOffColor;

	TransitionDrawable switchDrawable;
	TransitionDrawable bgDrawable;
	int animationDuration = 200;
	/**
	 * Wall-clock start of the current knob slide in milliseconds; 0 means no slide is running.
	 */
	long animationStart = 0;
	/**
	 * Knob bounds; top and bottom come from updateBounds, while onDraw moves left and right during
	 * a slide.
	 */
	Rect switchRect = new Rect();
	
	public IDSwitchView(Context context) {
		this(context, null);
	}
	
	public IDSwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IDSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IDSwitchView);
		nothing = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		switchOn = ta.getDrawable(R.styleable.IDSwitchView_onSwitch);
		switchOff = ta.getDrawable(R.styleable.IDSwitchView_offSwitch);
		bgOn = ta.getDrawable(R.styleable.IDSwitchView_onBackground);
		bgOff = ta.getDrawable(R.styleable.IDSwitchView_offBackground);
		switchOnColor = ta.getColor(R.styleable.IDSwitchView_onSwitchColor, Color.WHITE);
		switchOffColor = ta.getColor(R.styleable.IDSwitchView_offSwitchColor, Color.WHITE);
		bgOnColor = ta.getColor(R.styleable.IDSwitchView_onBackgroundColor, Color.WHITE);
		bgOffColor = ta.getColor(R.styleable.IDSwitchView_offBackgroundColor, Color.WHITE);
		animationDuration = ta.getInt(R.styleable.IDSwitchView_animationDuration, 200);
		ta.recycle();
		switchOn = (switchOn == null ? nothing : switchOn);
		switchOff = (switchOff == null ? nothing : switchOff);
		bgOn = (bgOn == null ? nothing : bgOn);
		bgOff = (bgOff == null ? nothing : bgOff);

		switchDrawable = new TransitionDrawable(new Drawable[] { switchOn, switchOff });
		bgDrawable = new TransitionDrawable(new Drawable[] { bgOn, bgOff });
		switchDrawable.setCallback(this);
		bgDrawable.setCallback(this);
		switchDrawable.setCrossFadeEnabled(true);
		bgDrawable.setCrossFadeEnabled(true);
		// A new TransitionDrawable shows layer 0, so an unchecked switch starts a zero-length fade
		// toward the off layers and draws once onto a throwaway 1x1 canvas rather than the view.
		if (!isChecked()) {
			Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			switchDrawable.startTransition(0);
			bgDrawable.startTransition(0);
			switchDrawable.draw(c);
			bgDrawable.draw(c);
		}
		this.setClickable(true);
		update();
	}
	
	private void update(){
		// MULTIPLY tints each image; the default white leaves its colors unchanged.
		switchOn.setColorFilter(switchOnColor, PorterDuff.Mode.MULTIPLY);
		switchOff.setColorFilter(switchOffColor, PorterDuff.Mode.MULTIPLY);
		bgOn.setColorFilter(bgOnColor, PorterDuff.Mode.MULTIPLY);
		bgOff.setColorFilter(bgOffColor, PorterDuff.Mode.MULTIPLY);
		if(switchDrawable.getDrawable(0) != switchOn || switchDrawable.getDrawable(1) != switchOff) {
			switchDrawable.setDrawableByLayerId(switchDrawable.getId(0), switchOn);
			switchDrawable.setDrawableByLayerId(switchDrawable.getId(1), switchOff);
		}
		if(bgDrawable.getDrawable(0) != bgOn || bgDrawable.getDrawable(1) != bgOff) {
			bgDrawable.setDrawableByLayerId(bgDrawable.getId(0), bgOn);
			bgDrawable.setDrawableByLayerId(bgDrawable.getId(1), bgOff);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bgDrawable.draw(canvas);
		if (animationStart != 0) {
			if (animationStart + animationDuration > System.currentTimeMillis()) {
				// Fraction of the slide done; the knob travels the padded width minus its own
				// width, e.g. width 100, no padding, a 40-wide knob halfway into checking gets
				// left 30.
				float progress = (float)(System.currentTimeMillis() - animationStart) / animationDuration;
				switchRect.left = (int)((getWidth() - getPaddingLeft() - getPaddingRight() - switchDrawable.getIntrinsicWidth()) * (isChecked() ? progress : (1 - progress)) + getPaddingLeft());
				switchRect.right = switchRect.left + switchDrawable.getIntrinsicWidth();
			} else {
				// Once the duration has passed the knob snaps to its end position and the slide
				// stops.
				animationStart = 0;
				switchRect.left = (getWidth() - getPaddingLeft() - getPaddingRight() - switchDrawable.getIntrinsicWidth()) * (isChecked() ? 1 : 0) + getPaddingLeft();
				switchRect.right = switchRect.left + switchDrawable.getIntrinsicWidth();
			}
			switchDrawable.setBounds(switchRect);
		}
		switchDrawable.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Desired size is the background's intrinsic size plus padding; EXACTLY takes the parent's
		// size, AT_MOST caps the desired size, UNSPECIFIED keeps it, e.g. a 120-wide background
		// with 4px side padding asks for 128, or 100 under AT_MOST 100.
		int width = bgDrawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
		int height = bgDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		
		this.setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateBounds(w, h);
		update();
	}

	private void updateBounds(int w, int h) {
		bgDrawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());

		// The knob rests at the right edge when checked and the left when not, centred vertically,
		// e.g. height 68, padding 4 and a 40-high knob give top 14.
		switchRect = new Rect(
				getPaddingLeft() + (isChecked() ? (w - getPaddingLeft() - getPaddingRight() - switchDrawable.getIntrinsicWidth()) : 0),
				getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - switchDrawable.getIntrinsicHeight()) / 2, 0, 0);
		switchRect.right = switchRect.left + switchDrawable.getIntrinsicWidth();
		switchRect.bottom = switchRect.top + switchDrawable.getIntrinsicHeight();
		
		switchDrawable.setBounds(switchRect);
	}
	
	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Any drawable change, including each step of a running fade, redraws the whole view.
		this.invalidate();
	}
	
	@Override
	public void setChecked(boolean checked) {
		boolean lastChecked = isChecked();
		super.setChecked(checked);
		// Calls made while the superclass constructor runs arrive before the drawables exist,
		// hence the null check.
		if (switchDrawable != null) {
			if(lastChecked != isChecked()) {
				animationStart = System.currentTimeMillis();
				// Unchecking fades toward the off layer and checking reverses back to the on
				// layer, in step with the knob slide.
				if (!isChecked()) {
					switchDrawable.startTransition(animationDuration);
					bgDrawable.startTransition(animationDuration);
				} else {
					switchDrawable.reverseTransition(animationDuration);
					bgDrawable.reverseTransition(animationDuration);
				}
				this.invalidate();
			}
		}
	}
}
