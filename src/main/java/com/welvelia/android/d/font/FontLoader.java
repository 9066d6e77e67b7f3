package com.welvelia.android.d.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * FontLoader est chargé de charger et de mettre en cache
 * les fonts standard utilisées par l'application
 *
 */
public class FontLoader {

    /**
     * Unused in this class.
     */
    private static final String TAG = FontLoader.class.getSimpleName();

    // Vous pouvez ajouter ici les polices par défaut si vous savez
    // que vous aurez besoin d'elle.
    static final String[] FONT_PATHS = {
            "fonts/sfr_regu.TTF",
            "fonts/sfr_bold.TTF",
            "fonts/sfr_ital.TTF",
            "fonts/sfr_boli.TTF"
    };

    /**
     * Parallel to FONT_PATHS. A null slot means the font has not been loaded yet.
     */
    static final Typeface[] typefaceCache = new Typeface[FONT_PATHS.length];

    /** Retourne la police d'indice type, chargée depuis les assets au premier appel. */
    public static Typeface getTypeface(Context context, int type) {
        // type must be between 0 and FONT_PATHS.length - 1 (0..3), otherwise the array access
        // throws ArrayIndexOutOfBoundsException.
        Typeface foundTypeface = typefaceCache[type];

        if (foundTypeface == null) {
            String path = getFontPath(type);
            AssetManager am = context.getAssets();
            foundTypeface = Typeface.createFromAsset(am, path);
            typefaceCache[type] = foundTypeface;
        }

        return foundTypeface;
    }

    private static String getFontPath(int type) {
        return FONT_PATHS[type];
    }
}
