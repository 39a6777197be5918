/*
 * Builder that collects single view animations (alpha, translate, rotate, scale) and merges them
 * into one AnimationSet. Each addX call appends an animation and makes it the target of the withX
 * calls that follow, which configure only that animation. setSharedX values are only stored, and
 * are applied to the set and to every collected animation when getAnimation builds it. fadeView is
 * a ready-made use: one timed alpha animation whose listener switches the view's visibility.
 */
package valdalia.helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class IDAnimation {
	
	public static int INFINITE = Animation.INFINITE;
	public static int RESTART = Animation.RESTART;
	public static int REVERSE = Animation.REVERSE;
	
	/**
	 * Empty bodies let a subclass override only the callbacks it needs, as fadeView does.
	 */
	public static abstract class IDAnimationListener implements AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	private AnimationListener sharedListener = null;
	private Interpolator sharedInterpolator = null;
	/**
	 * The fill flags are tri-state: -1 leaves the flag untouched, 0 means false and 1 means true;
	 * getAnimation applies them only when they are >= 0.
	 */
	private int sharedFillAfter = -1;
	private int sharedFillBefore = -1;
	/**
	 * At -1 each animation keeps its own duration; any value >= 0 overrides durations given
	 * through withDuration.
	 */
	private long sharedDuration = -1;
	private long sharedStartTime = -1;
	/**
	 * While the count stays at its default of 1, the set's repeat settings are left alone. Any
	 * other count applies both count and mode to the set, which is why setSharedRepeat always sets
	 * them together.
	 */
	private int sharedRepeatCount = 1;
	private int sharedRepeatMode = -1;

	private ArrayList<Animation> animations = new ArrayList<Animation>();
	
	/**
	 * Target of the withX calls; it is null until the first addX, so withX calls made before any
	 * addX are ignored.
	 */
	private Animation lastAnimation = null;
	
	/**
	 * Fading in sets VISIBLE when the animation starts, and fading out sets INVISIBLE when it
	 * ends, so the view keeps its layout space. The animation starts at once, and the built set is
	 * returned to the caller.
	 */
	public static Animation fadeView(final View view, int duration, final boolean fadeIn) {
		IDAnimation a = new IDAnimation()
				.addAlpha(fadeIn ? 0f : 1f, fadeIn ? 1f : 0f)
				.withDuration(duration);
		
		a.setSharedAnimationListener(new IDAnimationListener() {
			 @Override
			 public void onAnimationEnd(Animation animation) {
				 if(!fadeIn) {
					 view.setVisibility(View.INVISIBLE);
				 }
			 }
			 
			 @Override
			 public void onAnimationStart(Animation animation) {
				 if(fadeIn) {
					 view.setVisibility(View.VISIBLE);
				 }
			 }
		});
		
		Animation anim = a.getAnimation();
		
		view.startAnimation(anim);
		
		return anim;
	}
	
	public Animation getAnimation() {
		// The set shares an interpolator only when one was given; otherwise each child keeps any
		// interpolator set through withInterpolator.
		AnimationSet set = new AnimationSet(sharedInterpolator != null);
		
		if(sharedInterpolator != null) {
			set.setInterpolator(sharedInterpolator);
		}
		if(sharedListener != null) {
			set.setAnimationListener(sharedListener);
		}
		if(sharedRepeatCount != 1) {
			set.setRepeatCount(sharedRepeatCount);
			set.setRepeatMode(sharedRepeatMode);
		}
		if(sharedFillAfter >= 0) {
			set.setFillAfter(sharedFillAfter == 1);
		}
		if(sharedFillBefore >= 0) {
			set.setFillBefore(sharedFillBefore == 1);
		}
		
		// Shared duration, fill and start time overwrite each child's own values, but start
		// offsets from withDelay are kept, so delayed children still run after earlier ones.
		for(Animation anim : animations) {
			if(sharedDuration >= 0) {
				anim.setDuration(sharedDuration);
			}
			if(sharedFillAfter >= 0) {
				anim.setFillAfter(sharedFillAfter == 1);
			}
			if(sharedFillBefore >= 0) {
				anim.setFillBefore(sharedFillBefore == 1);
			}
			if(sharedStartTime >= 0) {
				anim.setStartTime(sharedStartTime);
			}
			
			set.addAnimation(anim);
		}
		
		return set;
	}
	
	public IDAnimation setSharedInterpolator(Interpolator sharedInterpolator) {
		this.sharedInterpolator = sharedInterpolator;
		return this;
	}

	public IDAnimation setSharedRepeat(int count, int mode) {
		sharedRepeatCount = count;
		sharedRepeatMode = mode;
		return this;
	}

	public IDAnimation setSharedDuration(long sharedDuration) {
		this.sharedDuration = sharedDuration;
		return this;
	}
	
	public IDAnimation setSharedFillAfter(boolean sharedFillAfter) {
		this.sharedFillAfter = sharedFillAfter ? 1 : 0;
		return this;
	}


	public IDAnimation setSharedFillBefore(boolean sharedFillBefore) {
		this.sharedFillBefore = sharedFillBefore ? 1 : 0;
		return this;
	}
	
	public IDAnimation setSharedAnimationListener(AnimationListener sharedListener) {
		this.sharedListener = sharedListener;
		return this;
	}
	
	
	
	//starts the chaining addX single animation operations
	public IDAnimation addAlpha(float fromAlpha, float toAlpha) {
		lastAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		animations.add(lastAnimation);
		return this;
	}

	//starts the chaining addX single animation operations
	public IDAnimation addTranslate(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		// The four-float constructor takes absolute pixel deltas, relative to the view's current
		// position.
		lastAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		animations.add(lastAnimation);
		return this;
	}

	//starts the chaining addX single animation operations
	public IDAnimation addRotate(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
		// The pivot is given in pixels from the view's left and top edges.
		lastAnimation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
		animations.add(lastAnimation);
		return this;
	}

	//starts the chaining addX single animation operations
	public IDAnimation addScale(float fromX, float toX, float fromY, float toY) {
		// This constructor scales around the view's top-left corner.
		lastAnimation = new ScaleAnimation(fromX, toX, fromY, toY);
		animations.add(lastAnimation);
		return this;
	}


	//sets start delay
	public IDAnimation withDelay(long startOffset) {
		// For example, addAlpha(0f, 1f).withDuration(300).addScale(1f, 2f, 1f, 2f).withDelay(300)
		// starts the scale when the fade ends.
		if(lastAnimation != null) {
			lastAnimation.setStartOffset(startOffset);
		}
		return this;
	}

	//sets duration
	public IDAnimation withDuration(long duration) {
		if(lastAnimation != null) {
			lastAnimation.setDuration(duration);
		}
		return this;
	}

	//sets interpolator
	public IDAnimation withInterpolator(Interpolator interpolator) {
		if(lastAnimation != null) {
			lastAnimation.setInterpolator(interpolator);
		}
		return this;
	}

	//sets fill
	public IDAnimation withFillAfter(boolean fillAfter) {
		if(lastAnimation != null) {
			lastAnimation.setFillAfter(fillAfter);
		}
		return this;
	}

	//sets fill
	public IDAnimation withFillBefore(boolean fillBefore) {
		if(lastAnimation != null) {
			lastAnimation.setFillBefore(fillBefore);
		}
		return this;
	}

	//sets repeat count and mode
	public IDAnimation withRepeat(int count, int mode) {
		// The count and mode apply only to the most recently added animation, unlike
		// setSharedRepeat, which applies to the whole set.
		if(lastAnimation != null) {
    		lastAnimation.setRepeatCount(count);
    		lastAnimation.setRepeatMode(mode);
		}
		return this;
	}

	public IDAnimation withAnimationListener(AnimationListener listener) {
		if(lastAnimation != null) {
	    	lastAnimation.setAnimationListener(listener);
		}
		return this;
	}

	
}
