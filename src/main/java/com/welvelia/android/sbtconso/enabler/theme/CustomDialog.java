/*
 * Base dialog with no title bar, built on a fixed layout holding a title, an icon, a replaceable
 * content panel and two buttons. Callers fill it after construction: setTitle upper-cases the
 * text, setCustomContent swaps the panel's content, and both button setters go through
 * setupButton, which shows a button only when it gets a label resource. Every setter looks up its
 * view in the layout set by the constructor. Below Honeycomb the screen behind is blurred,
 * otherwise it is dimmed by a third.
 */
package com.welvelia.android.sbtconso.enabler.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.compat.Platform;
import com.welvelia.android.sbtconso.R;

/**
 * Generic Dialog
 *
 */
public class CustomDialog extends Dialog {

    public CustomDialog(final Context context, final int theme) {
        super(context, theme);
        // Has to precede setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Platform.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().getAttributes().dimAmount = 0.33333334f;
        }

        setContentView(R.layout.theme_base_dialog);
        setCancelable(true);



    }


    /**
     * A label of 0 hides the button with GONE, so it takes no space, and leaves its listener as it
     * was; any other label sets text and listener and shows it.
     */
    private void setupButton(final Button button, final int labelRes, final View.OnClickListener listener){
        if(labelRes != 0) {
            button.setText(labelRes);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }else{
            button.setVisibility(View.GONE);
        }
    }



    /**
     * An icon resource of 0 falls back to the alert drawable.
     */
    public void setMessageRes(final int iconRes){
        if(iconRes == 0){
            ((ImageView)findViewById(R.id.custom_dialog_icon)).setImageResource(R.drawable.ic_popup_alert);
        }else{
            ((ImageView)findViewById(R.id.custom_dialog_icon)).setImageResource(iconRes);
        }

    }



    /**
     * Goes through setupButton, so a label of 0 hides this button.
     */
    public void setPositiveButton(final int labelRes, final View.OnClickListener listener){
        setupButton(((Button) findViewById(R.id.custom_dialog_buttonNegatif)),labelRes,listener);
    }


    public void setCustomContent(final View content){

        final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.custom_dialog_contentPanel);

        // Clearing first keeps at most one content view; passing null just empties the panel.
        contentLayout.removeAllViews();
        if(content != null) {
            contentLayout.addView(content);
        }
    }


    public void setNegativeButton(final int labelRes, final View.OnClickListener listener){
        setupButton(((Button) findViewById(R.id.custom_dialog_buttonPositif)),labelRes,listener);

    }


    @Override
    public boolean onSearchRequested() {
        return false;
    }


    @Override
    public void setTitle(final int titreRes) {
        final Resources res = getContext().getResources();
        // getString throws Resources.NotFoundException for an unknown id.
        final String titre = res.getString(titreRes);
        final TextView titreView = (TextView)findViewById(R.id.custom_dialog_alertTitle);
       titreView.setText(titre.toUpperCase());
   }


    @Override
    public void setTitle(final CharSequence titre) {
        final TextView titreView = (TextView)findViewById(R.id.custom_dialog_alertTitle);
        // The title must not be null, since toString is called on it; upper-casing uses the
        // default locale.
        titreView.setText(titre.toString().toUpperCase());
    }


}
