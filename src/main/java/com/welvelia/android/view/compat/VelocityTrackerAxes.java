package com.welvelia.android.view.compat;

import android.view.VelocityTracker;

/**
 * Classe de corrections du code permettant la gestion des axe de vélocité.
 */
public class VelocityTrackerAxes {
	
	public static float getXVelocity(VelocityTracker velocityTracker, int pointerId) {
		return velocityTracker.getXVelocity(pointerId);
	}
	
	public static float getYVelocity(VelocityTracker velocityTracker, int pointerId) {
		return velocityTracker.getYVelocity(pointerId);
	}

}
