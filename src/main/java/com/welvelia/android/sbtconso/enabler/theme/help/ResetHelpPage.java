package com.welvelia.android.sbtconso.enabler.theme.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

/**
 * Reset help page
 */
public class ResetHelpPage implements Page {
    protected static final String TAG = null;

    /**
     * The page rootView
     */
    private View rootView;

    /**
     * Header view
     */
    private final TextView headerView;

    /**
     * Validate button
     */
    private final View validateButton;

    /**
     * Reset help page initialisation
     * @param context     Application context
     */
    public ResetHelpPage(Context context) {
        // Inflate view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The caller attaches the root it gets from getView().
        this.rootView = inflater.inflate(R.layout.theme_help_reset, null);

        // References views
        this.validateButton = this.rootView.findViewById(R.id.valider_button);
        this.headerView = (TextView) this.rootView.findViewById(R.id.helpscreen_header);
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    /**
     * Set header text
     * @param text  Text Resource ID
     */
    public void setHeaderText(int text) {
        // An ID of 0 hides the header with GONE. A non-zero ID sets the text and makes the header
        // visible again.
        if (text != 0) {
            headerView.setText(text);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Set a listener that will be assigned to the validate button
     * @param listener Click listener
     */
    public void setValidateClickListener(View.OnClickListener listener) {
        // Replaces any listener set by an earlier call.
        validateButton.setOnClickListener(listener);
    }
}
