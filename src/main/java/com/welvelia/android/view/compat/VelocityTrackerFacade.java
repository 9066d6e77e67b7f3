package com.welvelia.android.view.compat;

import android.view.VelocityTracker;

import com.welvelia.android.compat.Platform;

/**
 * Classe de corrections du code permettant la gestion des paramètres de
 * velocité.
 */
public class VelocityTrackerFacade {

	/**
	 * Retourne la vélocité sur l'axe X
	 */
	public static float getXVelocity(VelocityTracker velocityTracker, int id) {
		
		if (Platform.velocityAxesSupported) {
			return VelocityTrackerAxes.getXVelocity(velocityTracker, id);
		}
		else {
			return velocityTracker.getXVelocity();
		}
	}

	/**
	 * Calcule la vélocité
	 */
	public static void computeVelocity(VelocityTracker velocityTracker, int units, float maxVelocity) {
		
		if (Platform.velocityComputeFloatSupported) {
			VelocityTrackerCompat.computeVelocity(velocityTracker, units, maxVelocity);
		}
		else {
			velocityTracker.computeCurrentVelocity(units);
		}
	}
	
	/**
	 * Retourne la vélocité sur l'axe Y
	 */
	public static float getYVelocity(VelocityTracker velocityTracker, int id) {
		
		if (Platform.velocityAxesSupported) {
			return VelocityTrackerAxes.getYVelocity(velocityTracker, id);
		}
		else {
			return velocityTracker.getYVelocity();
		}
	}
}
