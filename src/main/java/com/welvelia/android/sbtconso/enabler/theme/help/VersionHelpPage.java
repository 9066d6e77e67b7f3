/*
 * Help screen that shows a header and a version message. The constructor inflates the layout, asks
 * the package manager for this app's own package info and formats its version name into the
 * message string. The header is set later through setHeaderText, where 0 hides it.
 */
package com.welvelia.android.sbtconso.enabler.theme.help;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.R;

import timber.log.Timber;

/**
 * Version help page
 */
public class VersionHelpPage implements Page {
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
     * Version help page initialization
     * @param context     Application context
     */
    public VersionHelpPage(Context context) {
        // Inflate view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.theme_help_version, null);

        // References views
        this.headerView = (TextView) this.rootView.findViewById(R.id.helpscreen_header);


        final Resources res = context.getResources();
        String message;

        // Get version name
        try {
            // Flags 0 request only the basic package info, which is enough for versionName.
            final PackageInfo information = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message = res.getString(R.string.help_version_message, information.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e, "showHelp: Invalid package name");
            // Without a format argument getString returns the resource text as stored, so the
            // message still shows but without a version.
            message = res.getString(R.string.help_version_message);
        }

        // The message is set only here in the constructor; no method of this page changes it
        // afterwards.
        final TextView versionMessage = (TextView) this.rootView.findViewById(R.id.helpscreen_version_message);
        versionMessage.setText(message);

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
        if (text != 0) {
            headerView.setText(text);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }
}
