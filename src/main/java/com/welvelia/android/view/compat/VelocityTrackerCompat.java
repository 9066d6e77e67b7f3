package com.welvelia.android.view.compat;

import android.view.VelocityTracker;

/**
 * Classe de corrections du code permettant la gestion des paramètres de
 * velocité.
 */
public class VelocityTrackerCompat {
	
	public static void computeVelocity(VelocityTracker velocityTracker, int units, float maxVelocity) {
		velocityTracker.computeCurrentVelocity(units, maxVelocity);
	}

}
