/*
 * Draws a textured scene with fixed-function OpenGL ES and turns it on a fixed timeline, telling a
 * listener when the turn has visibly begun and when it has ended. The view is its own renderer.
 * The platform calls onSurfaceCreated first, which loads the scene and fixes the start time, then
 * onSurfaceChanged to set the projection, then onDrawFrame for each frame on the renderer thread.
 * onDrawFrame maps elapsed time to three rotation angles. After the hold phase it switches to
 * on-demand rendering, so continuous frames stop.
 */
package com.welvelia.android.animation;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AnimatedGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private final Scene scene = new Scene();

	/**
	 * Boxed so that null means "not started". It is set once in onSurfaceCreated and kept when the
	 * surface is recreated, so the timeline does not restart.
	 */
	private Long startTime;
	private int textureId;

	private float rotationX;

	private float rotationY;

	private float rotationZ;

	private AnimationListener animationListener;

	/**
	 * Two-frame handshake: the first drawn frame moves startPending to endPending, and the second
	 * fires onAnimationStart, so the start is reported only once a frame is already on screen.
	 */
	boolean startPending;
	boolean endPending;
	boolean finished;

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	public interface AnimationListener {
		void onAnimationStart();
		void onAnimationEnd();
	}

	/**
	 * Constructor for AnimatedGLView: turns the drawable textureId, drawing it itself, and reports
	 * the start once its first frames are drawn.
	 */
	protected AnimatedGLView(Context context, int textureId) {
		super(context);
		this.textureId = textureId;
		startPending = true;
		setRenderer(this);
	}

	public void onDrawFrame(GL10 gl) {

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glTranslatef(0f, 0f, -4f);
		gl.glScalef(.8f, .8f, .8f);

		// Normalised progress is 0 at 150 ms after start and 1 at 1650 ms. For example, 900 ms
		// gives 0.9/1.5 - 0.1 = 0.5, so Y turns to 180 and Z to -15.
		float dt = (SystemClock.uptimeMillis() - startTime)/1000f / 1.5f - 0.1f;

		if (dt <= 0) {
			rotationX = 0;
			rotationY = 0;
			rotationZ = -30;
		} else if (dt >= 1f) {
			rotationX = 0;
			rotationY = 360;
			rotationZ = 0;

			// The end pose is held until dt reaches 2 (3150 ms). The finished flag makes the
			// render-mode switch and the callback happen only once.
			if (dt>=2f && !finished) {
				finished = true;
				setRenderMode(RENDERMODE_WHEN_DIRTY);
				if (animationListener != null)
					animationListener.onAnimationEnd();
			}
		} else {
			rotationX = 0 * dt + 0;
			rotationY = 360 * dt + 0;
			rotationZ = 30 * dt + -30;
		}

		gl.glRotatef(rotationX, 1f, 0f, 0f);
		gl.glRotatef(rotationY, 0f, 1f, 0f);
		gl.glRotatef(rotationZ, 0f, 0f, 1f);

		scene.draw(gl);

		if (startPending) {
			startPending = false;
			endPending = true;
		} else if (endPending) {
			endPending = false;

			if (animationListener != null)
				animationListener.onAnimationStart();

		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// Guards the aspect-ratio division below against a zero height.
		if (height == 0) {
			height = 1;
		}

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f,
				100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/*
		 * Some one-time OpenGL initialization can be made here probably based
		 * on features of this particular context
		 */
		gl.glDisable(GL10.GL_DITHER);

		gl.glClearColor(1, 1, 1, 1);

		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		scene.load(gl, this.getContext(), textureId);

		if (startTime == null) {
			startTime = SystemClock.uptimeMillis();
		}

	}
}
