/*
 * Shows the login of the stored account, or a placeholder when none is stored, and a button that
 * opens the change-password route. initScreen reads the session manager's stored account. It runs
 * once at construction and can be called again to refresh the text, for instance after a password
 * change.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.Option;

/**
 * Ecran des reglages: le compte memorise et le lien vers le changement de mot de passe.
 */
public class SettingsScreen implements Page {

    private final BusinessConsoActivity activity;
    private final View rootView;
    private final TextView accountValue;
    private final View modifyPasswordButton;

    public SettingsScreen(BusinessConsoActivity activity) {
        this.activity = activity;
        rootView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.settings_screen, null);
        accountValue = (TextView) rootView.findViewById(R.id.settings_account_value);
        modifyPasswordButton = rootView.findViewById(R.id.settings_modify_pwd);
        // The button opens /settings/modifyPwd, the route that LoginScreen maps to its
        // change-password step.
        modifyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseApplication) SettingsScreen.this.activity.getApplication()).openUrl("/settings/modifyPwd");
            }
        });
        // Run here so that the account is already shown on the first display of the view.
        initScreen();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Shows the stored account again.
     */
    public void initScreen() {
        Option stored = activity.getSessionManager().getFlag();
        // An entry without a code counts as no account, the same test LoginScreen uses when
        // choosing the login for a password change.
        if (stored != null && stored.getCode() != null) {
            accountValue.setText(stored.getCode());
        } else {
            accountValue.setText(R.string.settings_no_account);
        }
    }

    /**
     * Detaches the screen's action before it is dropped.
     */
    public void release() {
        // Removing the listener means a tap on the dropped view can no longer open the route.
        modifyPasswordButton.setOnClickListener(null);
    }
}
