/*
 * Stacks the rotating GL view under an opaque white view in a frame layout, so nothing of the GL
 * surface shows until its first frames are drawn. The layout listens to the GL view: on start it
 * makes the cover transparent, and on end it forwards to its own listener. Both callbacks arrive
 * from the renderer thread and are posted to the UI thread before they touch views.
 */
package com.welvelia.android.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnimatedSplashLayout extends FrameLayout implements AnimatedGLView.AnimationListener {
	@SuppressWarnings("unused")
	private final static String TAG = AnimatedSplashLayout.class.getSimpleName();

	private Runnable onFinished;

	private AnimatedGLView glView;
	private View backgroundView;

	public void onAnimationStart() {
		post(new Runnable() {
			public void run() {
				backgroundView.setBackgroundDrawable(new ColorDrawable(0));
			}
		});
	}

	AnimatedGLView.AnimationListener animationListener;

	public void onAnimationEnd() {
		post(new Runnable() {
			public void run() {
				if (animationListener != null)
					animationListener.onAnimationEnd();
			}
		});
	}

	/**
	 * Must be forwarded from the host's lifecycle so that the GL thread pauses and resumes with
	 * it.
	 */
	public void pause() {
		glView.onPause();
	}

	public void resume() {
		glView.onResume();
	}

	/**
	 * onFinished runs only if the layout had a parent and was removed from it.
	 */
	private void removeFromParent() {
		final ViewGroup parent = (ViewGroup) getParent();

		if (parent != null) {
			parent.removeView(this);
			
			if (onFinished!=null)
				onFinished.run();
		}
	}

	/**
	 * When startPending is set, the next draw sets endPending and forces a second draw. That
	 * second draw posts the removal, so the layout leaves its parent only after a full frame.
	 */
	boolean startPending;
	boolean endPending;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (startPending) {
			startPending = false;
			endPending = true;
			invalidate();
		} else if (endPending) {
			endPending = false;

			post(new Runnable() {
				public void run() {
					removeFromParent();
				}
			});
		}
	}

	public void setAnimationListener(AnimatedGLView.AnimationListener listener) {
		this.animationListener = listener;
	}

	/**
	 * Constructor for AnimatedSplashLayout: the GL view turning the drawable textureId, under a
	 * white background view that covers it until the animation starts.
	 */
	protected AnimatedSplashLayout(Context context, int textureId) {
		super(context);
		glView = new AnimatedGLView(context, textureId);
		glView.setAnimationListener(this);
		addView(glView);
		backgroundView = new View(context);
		// Added after the GL view, so the FrameLayout draws it on top.
		backgroundView.setBackgroundColor(Color.WHITE);
		addView(backgroundView);
	}

}
