package com.welvelia.android.view.compat;

import android.view.MotionEvent;

/**
 * Classe de corrections du code permettant la gestion des évènements pour les
 * écrans possédant plusieurs points de contacts.
 */
public class MotionEventCompat {
	
	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}
	
	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
	
	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return event.findPointerIndex(pointerId);
	}
	
	public static final float getX(MotionEvent event, int pointerIndex) {
		return event.getX( pointerIndex );
	}

	public static final float getY(MotionEvent event, int pointerIndex) {
		return event.getY( pointerIndex );
	}

}
