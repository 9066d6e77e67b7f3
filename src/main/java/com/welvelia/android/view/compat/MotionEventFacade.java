package com.welvelia.android.view.compat;

import android.view.MotionEvent;

import com.welvelia.android.compat.Platform;

/**
 * Classe de corrections du code permettant la gestion des évènements pour les
 * écrans possédant plusieurs points de contacts.
 */
public class MotionEventFacade {
	
	public static final int pointerIdMask = 0xff;
	
	public static final int actionPointerDown = 0x00000005;
	public static final int actionPointerUp = 0x00000006;

	public static final int pointerIndexMask = 0x0000ff00;
	public static final int pointerIndexShift = 8;
	
	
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
