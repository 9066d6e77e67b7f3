package com.welvelia.android.sbtconso.appmgr;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holder de step du wizard
 */
final class WizardStepHolder {
    /**
     * Textview d'affichage du titre de l'etape
     */
    TextView text;
    /**
     * Textview d'affichage de la description de l'etape
     */
    TextView description;
    /**
     * ImageView d'affichage de l'icone de l'etape
     */
    ImageView icon;
    /**
     * ImageView d'affichage de l'icone de status
     */
    ImageView statusIcon;
    /**
     * ProgressBar d'attente de l'etape
     */
    ProgressBar progressBar;
}
