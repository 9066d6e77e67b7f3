/*
 * Replaces ViewAnimator's child switching with its own bookkeeping. displayedChild, the in and out
 * animations, and the first-view flags all live in this class, and every add, remove and show path
 * ends in updateChildVisibility. setModeAnim picks the transition: modes 1 and 2 use slide
 * animations loaded from resources, modes 3 and 4 build 3D flips around the parent's centre, and
 * any other value uses no animation. For the flips only the outgoing animation is installed; its
 * listener swaps the visibility of viewFrom and viewTo and then starts the matching incoming flip,
 * so setViewFrom and setViewTo must be called before a flip is triggered.
 */
package com.welvelia.android.sbtconso.appmgr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.welvelia.android.sbtconso.R;

public class AppMgrViewAnimator extends ViewAnimator {
	private static final String TAG = AppMgrViewAnimator.class.getSimpleName();

	/**
	 * Chains the two halves of a flip. The listener is attached only to the out animations and
	 * also compares by identity, so events from any other animation are ignored.
	 */
	final class FlipAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			
			// When the first half ends, the old view is edge-on, so the new view takes its place
			// and turns in from the opposite edge. In mode 3 the out half goes from 0 to -90
			// degrees on Y and the in half from 90 to 0; in mode 4 the signs are reversed.
			if( animation == flipOutModeThree || animation == flipOutModeFour) {
				viewTo.setVisibility(View.VISIBLE);
				viewFrom.setVisibility(View.GONE);
				if( animation == flipOutModeThree) {
					viewTo.startAnimation(flipInModeThree);
				} else {
					viewTo.startAnimation(flipInModeFour);
				}
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
			// Keeps the target hidden and the source shown for the whole first half of the flip.
			if( animation == flipOutModeThree || animation == flipOutModeFour) {
				viewTo.setVisibility(View.GONE);
				viewFrom.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private Animation slideInLeftAnim;
	private Animation slideOutLeftAnim;
	private Animation slideInRightAnim;
	private Animation slideOutRightAnim;

	/**
	 * Built on the first switch to mode 3 or 4 and reused after that; the in halves are started
	 * only by the listener, never by updateChildVisibility.
	 */
	Flip3DAnimation flipInModeThree;
	Flip3DAnimation flipOutModeThree;
	Flip3DAnimation flipInModeFour;
	Flip3DAnimation flipOutModeFour;

	/**
	 * Source and target of a flip, set from outside with setViewFrom and setViewTo; the listener
	 * dereferences them without a null check.
	 */
	View viewFrom;
	View viewTo;
	
	Animation inAnimation;
	Animation outAnimation;
	int displayedChild = 0;
	/**
	 * firstViewPending stays true until a child has been selected once, and is reset whenever all
	 * children are removed. Together with animateFirstView set to false, it suppresses animation
	 * for that first display.
	 */
	boolean firstViewPending = true;
	boolean animateFirstView = true;

	final FlipAnimationListener listener = new FlipAnimationListener();

	/**
	 * Unlike the two-argument constructor, this one loads no slide animations and does not call
	 * setModeAnim, so mode stays -1 and modes 1 and 2 would install null animations.
	 */
	public AppMgrViewAnimator(Context context) {
		super(context);
	}
	
	public AppMgrViewAnimator(Context c, AttributeSet attrs) {
		super(c, attrs);
		slideInLeftAnim = AnimationUtils.loadAnimation(c, R.anim.applicationmanager_slide_in_left);
        slideOutLeftAnim = AnimationUtils.loadAnimation(c, R.anim.applicationmanager_slide_out_left);
        slideInRightAnim = AnimationUtils.loadAnimation(c, R.anim.applicationmanager_slide_in_right);
        slideOutRightAnim = AnimationUtils.loadAnimation(c, R.anim.applicationmanager_slide_out_right);
        // Because mode starts at -1, this call takes the default branch: it sets no animations and
        // leaves mode at 0.
        setModeAnim(0);
	}
	
	void updateChildVisibility(int selectedIndex) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View thisView = getChildAt(i);
			// True only for the first selection while first-view animation is off; in that case
			// the selected child is shown directly and no out animation runs.
			boolean noAnimation = firstViewPending && !animateFirstView;
			if (i == selectedIndex) {
				if (!noAnimation && inAnimation != null) {
					thisView.startAnimation(inAnimation);
				}
				// In flip modes the animated selected child stays hidden, because its reveal is
				// left to the flip listener acting on viewTo.
				if (mode == 4 || mode==3) {
					if( noAnimation) {
						thisView.setVisibility(View.VISIBLE);
					} else {
						thisView.setVisibility(View.GONE);
					}
				} else {
					thisView.setVisibility(View.VISIBLE);
				}
				firstViewPending = false;				
			} else {
				// Only a visible child receives the out animation; a hidden child still carrying
				// the in animation has that animation cleared instead.
				if (!noAnimation && outAnimation != null && thisView.getVisibility() == View.VISIBLE) {
					thisView.startAnimation(outAnimation);
				} else if (thisView.getAnimation() == inAnimation) {
					thisView.clearAnimation();
				}
				thisView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// The count is taken after super.addView, so 1 means this is the first child. It is shown,
		// except in flip modes where it starts hidden; every later child starts hidden.
		if( getChildCount() == 1) {
			if( mode == 4 || mode ==3) {
				child.setVisibility(View.GONE);
			} else {
				child.setVisibility(View.VISIBLE);
			}
		} else {
			child.setVisibility(View.GONE);
		}
		
	}

	@Override
	public int getBaseline() {
		// getCurrentView is null when there are no children, and the baseline then comes from the
		// superclass.
		if (getCurrentView() != null) {
			return getCurrentView().getBaseline();
		} else {
			return super.getBaseline();
		}

	}
	
	@Override
	public View getCurrentView() {
		return getChildAt(displayedChild);
	}

	@Override
	public int getDisplayedChild() {
		return displayedChild;
	}

	@Override
	public Animation getInAnimation() {
		return inAnimation;
	}

	@Override
	public Animation getOutAnimation() {
		return outAnimation;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		displayedChild = 0;
		firstViewPending = true;
	}

	@Override
	public void removeView(View view) {
		int index = indexOfChild(view);
		if (index >= 0) {
			removeViewAt(index);
		}
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		int childCount = getChildCount();
		if (childCount == 0) {
			displayedChild = 0;
			firstViewPending = true;
		} else if (displayedChild >= childCount) {
			setDisplayedChild(childCount - 1);
		} else if (displayedChild == index) {

			setDisplayedChild(displayedChild);
		}
	}


	@Override
	public void removeViewInLayout(View view) {
		// Routed through removeView so that the displayed-index bookkeeping also runs for
		// in-layout removals.
		removeView(view);
	}

	@Override
	public void removeViews(int start, int count) {
		super.removeViews(start, count);
		if (getChildCount() == 0) {
			displayedChild = 0;
			firstViewPending = true;
		} else if (displayedChild >= start && displayedChild < start + count) {
			setDisplayedChild(displayedChild);
		}
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		removeViews(start, count);
	}	
	
	@Override
	public void setAnimateFirstView(boolean animate) {
		animateFirstView = animate;
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		// Out-of-range indexes wrap around: with three children, 3 becomes 0 and -1 becomes 2,
		// which is how showNext and showPrevious cycle through the children.
		displayedChild = whichChild;
		if (whichChild >= getChildCount()) {
			displayedChild = 0;
		} else if (whichChild < 0) {
			displayedChild = getChildCount() - 1;
		}
		// Focus is checked before visibility changes, because hiding the focused child loses its
		// focus; focus is then requested forward again.
		boolean hasFocus = getFocusedChild() != null;
		updateChildVisibility(displayedChild);
		if (hasFocus) {
			requestFocus(FOCUS_FORWARD);
		}
	}
	
	@Override
	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	@Override
	public void setInAnimation(Context context, int resourceID) {
		setInAnimation(AnimationUtils.loadAnimation(context, resourceID));
	}

	public void setModeAnim(int mode) {
		// Repeating the current mode does nothing, so the animations already installed are kept as
		// they are.
		if( this.mode != mode) {
			switch(mode) {
			case 1:
				setInAnimation(slideInLeftAnim);
				setOutAnimation(slideOutLeftAnim);
				break;
			case 2:
				setInAnimation(slideInRightAnim);
				setOutAnimation(slideOutRightAnim);
				break;
			case 3:
				if( flipOutModeThree == null) {
		            // Find the center of the container
		            float centerX = 0.5f;
		            float centerY = 0.5f;

					// Pivot values of 0.5 relative to the parent put the rotation axis at the
					// parent's centre. Each half lasts 500 ms, and fillAfter holds its end angle
					// so the view stays edge-on until it is hidden.
					flipOutModeThree = new Flip3DAnimation(0, 0, 0, -90f, 0, 0, Flip3DAnimation.RELATIVE_TO_PARENT,  centerX, Flip3DAnimation.RELATIVE_TO_PARENT, centerY);
					flipOutModeThree.setDuration(500);
					flipOutModeThree.setFillAfter(true);
					flipOutModeThree.setInterpolator(new AccelerateDecelerateInterpolator());
					flipOutModeThree.setAnimationListener(listener);
	
					flipInModeThree = new Flip3DAnimation(0, 0, 90f, 0, 0, 0, Flip3DAnimation.RELATIVE_TO_PARENT, centerX, Flip3DAnimation.RELATIVE_TO_PARENT, centerY);
					flipInModeThree.setDuration(500);
					flipInModeThree.setFillAfter(true);
					flipInModeThree.setInterpolator(new AccelerateDecelerateInterpolator());
				}
				setInAnimation(null);
				setOutAnimation(flipOutModeThree);
				break;
			case 4:
				if( flipOutModeFour == null) {
		            // Find the center of the container
		            float centerX = 0.5f;
		            float centerY = 0.5f;

					flipOutModeFour = new Flip3DAnimation(0, 0, 0, 90f, 0, 0, Flip3DAnimation.RELATIVE_TO_PARENT,  centerX, Flip3DAnimation.RELATIVE_TO_PARENT, centerY);
					flipOutModeFour.setDuration(500);
					flipOutModeFour.setFillAfter(true);
					flipOutModeFour.setInterpolator(new AccelerateDecelerateInterpolator());
					flipOutModeFour.setAnimationListener(listener);
	
					flipInModeFour = new Flip3DAnimation(0, 0, -90f, 0, 0, 0, Flip3DAnimation.RELATIVE_TO_PARENT, centerX, Flip3DAnimation.RELATIVE_TO_PARENT, centerY);
					flipInModeFour.setDuration(500);
					flipInModeFour.setFillAfter(true);
					flipInModeFour.setInterpolator(new AccelerateDecelerateInterpolator());
				}
				setInAnimation(null);
				setOutAnimation(flipOutModeFour);
				break;
			default:
				setInAnimation(null);
				setOutAnimation(null);
				break;
			}
			this.mode = mode;
		}
		
	}
	
	@Override
	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	@Override
	public void setOutAnimation(Context context, int resourceID) {
		setOutAnimation(AnimationUtils.loadAnimation(context, resourceID));
	}
	
	@Override
	public void showNext() {
		setDisplayedChild(displayedChild + 1);
	}

	@Override
	public void showPrevious() {
		setDisplayedChild(displayedChild - 1);
	}
	
	public void setViewFrom(View view) {
		viewFrom = view;
	}
	
	public void setViewTo(View view) {
		viewTo = view;
	}
	
	/**
	 * Starts at -1 so that the constructor's setModeAnim(0) call is not skipped by the same-mode
	 * check.
	 */
	private int mode = -1;
	
}
