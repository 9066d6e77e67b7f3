package com.welvelia.android.view.compat;

import android.graphics.Paint;
import android.os.Build;
import android.view.ViewGroup;

import com.welvelia.android.compat.Platform;

/**
 * Classe de corrections du code permettant la gestion des layer de views.
 */
public class ViewLayerFacade {
	
	public static void setLayerType(ViewGroup viewGroup, int layerType, Paint paint) {

		// Layers disponibles à partir de Honeycomb (API 11)
		if (Platform.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			ViewLayerCompat.setLayerType(viewGroup, layerType, paint);
		}
	}
}
