/*
 * Dialog that fills its parent's content panel with a message layout when it is built and shows or
 * hides the message view depending on whether text is given. The one-argument constructor uses the
 * default dialog theme.
 */
package com.welvelia.android.sbtconso.enabler.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.appmanager.AppManagerDialog;
import com.welvelia.android.sbtconso.R;

/**
 * Dialog showing a text message in its custom content area.
 *
 */
public class MessageDialog extends CustomDialog implements AppManagerDialog {


    public MessageDialog(final Context context) {
        this(context, R.style.SFRTheme_Dialog);
    }

    public MessageDialog(final Context context, final int theme) {
        super(context, theme);

        // Must run after super, because setCustomContent looks up the panel in the layout the
        // parent has just set.
        inflateContent(context);


    }


    /**
     * Calling this again replaces the message layout with a fresh one and drops any text already
     * set.
     */
    public void inflateContent(final Context context){

        final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.theme_custom_dialog, null);
        setCustomContent(view);

    }


    @Override
    public void setMessageText(final CharSequence text) {

        final TextView messageViewLocal = (TextView)findViewById(R.id.custom_dialog_message);
        // Null hides the view with GONE so it takes no space; any other text shows it.
        if (text != null) {

            messageViewLocal.setText(text);
            messageViewLocal.setVisibility(View.VISIBLE);
        } else {

            messageViewLocal.setVisibility(View.GONE);
        }

    }

    public void setMessageResource(final int message) {
        final TextView messageViewLocal = (TextView)findViewById(R.id.custom_dialog_message);
        // Resource id 0 hides the view, just as null text does in setMessageText.
        if (message != 0) {

            messageViewLocal.setText(message);
            messageViewLocal.setVisibility(View.VISIBLE);
        } else {

            messageViewLocal.setVisibility(View.GONE);
        }

    }


}
