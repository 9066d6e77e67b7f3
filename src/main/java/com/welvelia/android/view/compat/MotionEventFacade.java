/*
 * Reads pointer data from a MotionEvent, forwarding to MotionEventCompat when
 * Platform.multiPointerSupported is true and otherwise treating the event as having a single
 * pointer. In that fallback the count is 1, the pointer id and index are 0, and coordinates come
 * from the event's primary getX()/getY(), whatever index is passed.
 */
package com.welvelia.android.view.compat;

import android.view.MotionEvent;

import com.welvelia.android.compat.Platform;

/**
 * Classe de corrections du code permettant la gestion des évènements pour les
 * écrans possédant plusieurs points de contacts.
 */
public class MotionEventFacade {
	
	public static final int pointerIdMask = 0xff;
	
	public static final int actionPointerDown = MotionEvent.ACTION_POINTER_DOWN;
	public static final int actionPointerUp = MotionEvent.ACTION_POINTER_UP;

	/**
	 * Used together with the shift to read the pointer index from an action value: (action &
	 * pointerIndexMask) >> pointerIndexShift.
	 */
	public static final int pointerIndexMask = MotionEvent.ACTION_POINTER_INDEX_MASK;
	public static final int pointerIndexShift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	
	
	/**
	 * Retourne le nombre de pointeurs à l'écran
	 */
	public static int getPointerCount(MotionEvent event) {
		
		if (Platform.multiPointerSupported) {
			return MotionEventCompat.getPointerCount(event);
		}
		else {
			return 1;
		}
	}
	
	public static int getPointerId(MotionEvent event, int pointerIndex) {
		
		if (Platform.multiPointerSupported) {
			return MotionEventCompat.getPointerId(event, pointerIndex);
		}
		else {
			return 0;
		}
	}
	
	public static int findPointerIndex(MotionEvent event, int pointerId) {
		
		if (Platform.multiPointerSupported) {
			return MotionEventCompat.findPointerIndex(event, pointerId);
		}
		else {
			// Any id maps to index 0 here, so callers cannot tell from this result that a pointer
			// is absent.
			return 0;
		}
	}
	
	public static final float getX(MotionEvent event, int pointerIndex) {
		
		if (Platform.multiPointerSupported) {
			return MotionEventCompat.getX( event, pointerIndex );
		}
		else {
			return event.getX();
		}
	}

	public static final float getY(MotionEvent event, int pointerIndex) {
		
		if (Platform.multiPointerSupported) {
			return MotionEventCompat.getY( event, pointerIndex );
		}
		else {
			return event.getY();
		}
	}

}
