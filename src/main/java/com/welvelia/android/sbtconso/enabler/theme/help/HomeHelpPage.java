package com.welvelia.android.sbtconso.enabler.theme.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

/**
 * Home help page
 */
public class HomeHelpPage implements Page {
    protected static final String TAG = null;

    /**
     * The page rootView
     */
    private View rootView;

    private View.OnClickListener clickListener;

    /**
     * Home help initialization
     * @param context     Application context
     */
    public HomeHelpPage(Context context) {
        // Inflate view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.theme_help_home, null);
    }

    @Override
    public View getView() {
        return this.rootView;
    }


    /**
     * Set a listener that will be assigned to all elements of link type
     * @param listener Click listener
     */
    public void setLinkClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        View root = this.rootView;

        // Each view found loses its ID before the next lookup, so findViewById moves on to the
        // next link view. The loop ends when none remain. Because the IDs are cleared, a later
        // call finds no links and leaves the earlier listeners in place.
        for (View link = root.findViewById(R.id.layout_help_link); link != null; link = root.findViewById(R.id.layout_help_link)) {
            link.setId(View.NO_ID);
            final Object tag = link.getTag();
            // Only link views tagged with a String get the listener.
            if (tag instanceof String) {
                // Link click
                link.setOnClickListener(this.clickListener);
            }
        }
    }
}
