package com.welvelia.android.view.compat;

import android.graphics.Paint;
import android.view.ViewGroup;

/**
 * Classe de corrections du code permettant la gestion des layer de views.
 * <p>
 * Utilisée pour SDK Honeycomb &gt;= 11
 */
public class ViewLayerCompat {
	
	public static void setLayerType(ViewGroup viewGroup, int layerType, Paint paint) {
		viewGroup.setLayerType(layerType, paint);
	}

}
