/*
 * Presents one inflated layout in three steps (log in, forgotten password, change password) and
 * runs the account call that fits the current step. Each action first checks its fields and shows
 * a coded error dialog. It then hands the call to callService, which runs it on a background
 * thread and, back on the UI thread, either shows the call's error code or continues. On success,
 * a login opens /conso with the credentials, and a reset or change shows a message whose OK opens
 * the next route. The static sessionLogin is set by a successful login and is read by the change
 * step when no account is stored.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;
import com.welvelia.android.sbtconso.exception.DetailedError;
import com.welvelia.android.sbtconso.http.json.AccountService;
import com.welvelia.android.sbtconso.utils.ErrorDialogHelper;
import com.welvelia.android.sbtconso.utils.PhoneNumberValidator;

/**
 * Ecran de connexion, de mot de passe oublie et de changement de mot de passe. The step follows
 * the route: /cas_authentication, /settings/forgotPwd, /settings/modifyPwd.
 */
public class LoginScreen implements Page {

    /** Etapes du formulaire */
    public enum LoginStep {
        LOGIN, FORGOT_PSW, CHANGE_PSW
    }

    /** A call to the account service, run off the UI thread. */
    private interface AccountCall {
        /**
         * Only a DetailedError thrown here is turned by callService into an error dialog, which
         * shows its code.
         */
        void run() throws DetailedError;
    }

    /** The login of the last successful connection in this process, for a change of password. */
    private static String sessionLogin;

    private final BusinessConsoActivity activity;
    private final BaseApplication application;
    private final View rootView;
    private final TextView infoText;
    private final View loginBlock;
    private final EditText loginField;
    private final View passwordBlock;
    private final EditText passwordField;
    private final CheckBox rememberBox;
    private final View changeBlock;
    private final EditText currentPasswordField;
    private final EditText newPasswordField;
    private final EditText confirmPasswordField;
    private final Button validateButton;
    private final View forgotLink;
    private final ProgressBar progressBar;

    /**
     * Only setStep changes this; the validate button reads it on each click to choose the action.
     */
    private LoginStep step = LoginStep.LOGIN;

    public LoginScreen(BusinessConsoActivity activity) {
        this.activity = activity;
        this.application = (BaseApplication) activity.getApplication();
        // The view is inflated without a parent and is handed to whoever displays the page through
        // getView.
        rootView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.login_screen, null);
        infoText = (TextView) rootView.findViewById(R.id.login_info);
        loginBlock = rootView.findViewById(R.id.login_block);
        loginField = (EditText) rootView.findViewById(R.id.login_field);
        passwordBlock = rootView.findViewById(R.id.login_password_block);
        passwordField = (EditText) rootView.findViewById(R.id.login_password_field);
        rememberBox = (CheckBox) rootView.findViewById(R.id.login_remember);
        changeBlock = rootView.findViewById(R.id.login_change_block);
        currentPasswordField = (EditText) rootView.findViewById(R.id.login_current_password_field);
        newPasswordField = (EditText) rootView.findViewById(R.id.login_new_password_field);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.login_confirm_password_field);
        validateButton = (Button) rootView.findViewById(R.id.login_validate);
        forgotLink = rootView.findViewById(R.id.login_forgot_link);
        progressBar = (ProgressBar) rootView.findViewById(R.id.login_progress);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default branch covers CHANGE_PSW, the only other step.
                switch (step) {
                    case LOGIN:
                        login();
                        break;
                    case FORGOT_PSW:
                        resetPassword();
                        break;
                    default:
                        changePassword();
                        break;
                }
            }
        });
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step changes by opening the route, not by calling setStep here.
                application.openUrl("/settings/forgotPwd");
            }
        });
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Shows the fields of the given step.
     */
    public void setStep(LoginStep step) {
        this.step = step;
        // LOGIN shows the login, password and forgot link; FORGOT_PSW shows the login and the info
        // text; CHANGE_PSW shows only the change block.
        loginBlock.setVisibility(step != LoginStep.CHANGE_PSW ? View.VISIBLE : View.GONE);
        passwordBlock.setVisibility(step == LoginStep.LOGIN ? View.VISIBLE : View.GONE);
        forgotLink.setVisibility(step == LoginStep.LOGIN ? View.VISIBLE : View.GONE);
        infoText.setVisibility(step == LoginStep.FORGOT_PSW ? View.VISIBLE : View.GONE);
        changeBlock.setVisibility(step == LoginStep.CHANGE_PSW ? View.VISIBLE : View.GONE);
        switch (step) {
            case LOGIN:
                validateButton.setText(R.string.login_btn);
                break;
            case FORGOT_PSW:
                validateButton.setText(R.string.login_forgot_btn);
                break;
            default:
                validateButton.setText(R.string.login_change_btn);
                break;
        }
    }

    /**
     * Vide les champs de mot de passe.
     */
    public void clearFields() {
        // The login field is kept, so a user who comes back to the screen does not retype it;
        // release also empties it.
        passwordField.setText("");
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    /**
     * Vide tous les champs avant l'abandon de l'ecran.
     */
    public void release() {
        loginField.setText("");
        clearFields();
    }

    /**
     * Back inside the screen: the forgotten-password step returns to the login step. The history
     * is cleared when these routes open, so it can't do that.
     *
     * @return true when Back was handled here
     */
    public boolean goBack() {
        // Only the forgotten-password step handles Back, by opening the login route; false lets
        // the caller handle Back in the other steps.
        if (step == LoginStep.FORGOT_PSW) {
            application.openUrl("/cas_authentication");
            return true;
        }
        return false;
    }

    /**
     * Local checks of a login: -60 when empty, -66 when not a valid 10-digit number.
     *
     * @return the error code, 0 when the login is valid
     */
    private static int checkLogin(String login) {
        // String.matches must match the whole string, so "12345678901" (11 digits) or "12345abcde"
        // gives -66. A 10-digit string still depends on PhoneNumberValidator.
        if (login.length() == 0) {
            return -60;
        }
        if (!login.matches("\\d{10}") || !PhoneNumberValidator.isValidPhoneNumber(login, false)) {
            return -66;
        }
        return 0;
    }

    private void login() {
        // The login is trimmed but the password is not, so spaces typed in the password are sent.
        final String login = loginField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final boolean remember = rememberBox.isChecked();
        int error;
        // The order fixes which error wins: an empty login gives -60 even when the password is
        // empty too, and only then is the login's format checked.
        if (login.length() == 0) {
            error = -60;
        } else if (password.length() == 0) {
            error = -61;
        } else {
            error = checkLogin(login);
        }
        if (error != 0) {
            ErrorDialogHelper.showErrorDialog(activity, error);
            return;
        }
        callService(new AccountCall() {
            @Override
            public void run() throws DetailedError {
                // A null token counts as a failure with code -72, so no later step runs.
                if (AccountService.createToken(login, password) == null) {
                    throw new DetailedError("createToken", -72, "No token");
                }
                // The credentials are stored, with the flag set to true, only once a token has
                // been obtained.
                if (remember) {
                    activity.getSessionManager().updateFlag(login, password, true);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread after a successful call, so the change step can use
                // this login when no account is stored.
                sessionLogin = login;
                Bundle extras = new Bundle();
                extras.putString("login", login);
                extras.putString("password", password);
                // The /conso route receives the login, the password and the remember flag under
                // these keys.
                extras.putBoolean("remenber", remember);
                application.openUrlWithExtras("/conso", extras);
            }
        });
    }

    private void resetPassword() {
        final String login = loginField.getText().toString().trim();
        // Only checkLogin guards this step, so an empty login gives -60 and a malformed one gives
        // -66.
        int error = checkLogin(login);
        if (error != 0) {
            ErrorDialogHelper.showErrorDialog(activity, error);
            return;
        }
        callService(new AccountCall() {
            @Override
            public void run() throws DetailedError {
                // Any return value is not used; the step counts as a success whenever no
                // DetailedError is thrown.
                AccountService.resetPassword(login);
            }
        }, new Runnable() {
            @Override
            public void run() {
                showDone(R.string.login_forgot_done, "/cas_authentication");
            }
        });
    }

    private void changePassword() {
        final Option stored = activity.getSessionManager().getFlag();
        // The stored account's code wins. Without it, the login of a connection made earlier in
        // this process is used. With neither, the check below reports -60.
        final String login = (stored != null && stored.getCode() != null) ? stored.getCode() : sessionLogin;
        final String current = currentPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();
        int error = 0;
        // Checks run in order: no login -60, empty current password -68, empty new password -62,
        // mismatch -63. For example, new "abc" with confirmation "abd" gives -63.
        if (login == null) {
            error = -60;
        } else if (current.length() == 0) {
            error = -68;
        } else if (newPassword.length() == 0) {
            error = -62;
        } else if (!newPassword.equals(confirm)) {
            error = -63;
        }
        if (error != 0) {
            ErrorDialogHelper.showErrorDialog(activity, error);
            return;
        }
        callService(new AccountCall() {
            @Override
            public void run() throws DetailedError {
                AccountService.changePassword(login, current, newPassword);
                // the stored login keeps working with the new password
                if (stored != null && login.equals(stored.getCode())) {
                    activity.getSessionManager().updateFlag(login, newPassword, stored.isEnabled());
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The password fields are emptied before the message appears, so the passwords do
                // not stay in the form.
                clearFields();
                showDone(R.string.login_change_done, "/settings");
            }
        });
    }

    /**
     * Runs the call off the UI thread, then, on the UI thread, shows its coded error or runs
     * onSuccess.
     */
    private void callService(final AccountCall call, final Runnable onSuccess) {
        // The button stays disabled while the call runs, so a second tap cannot start a second
        // call; both widgets are restored before the result is shown.
        progressBar.setVisibility(View.VISIBLE);
        validateButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DetailedError failure = null;
                try {
                    call.run();
                } catch (DetailedError e) {
                    failure = e;
                }
                // A final copy is needed so the UI-thread runnable can capture the outcome.
                final DetailedError error = failure;
                // Views may only be changed on the UI thread, so the result is handed back there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        validateButton.setEnabled(true);
                        if (error != null) {
                            ErrorDialogHelper.showErrorDialog(activity, error.code);
                        } else {
                            onSuccess.run();
                        }
                    }
                });
            }
        }, "LoginScreen").start();
    }

    /**
     * Tells the user the request went through; OK opens the given route.
     */
    private void showDone(int messageRes, final String nextRoute) {
        // The dialog has a single button labelled OK; it closes the dialog and then opens
        // nextRoute.
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.login_info_title);
        dialog.setMessageResource(messageRes);
        dialog.setNegativeButton(R.string.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                application.openUrl(nextRoute);
            }
        });
        dialog.show();
    }
}
