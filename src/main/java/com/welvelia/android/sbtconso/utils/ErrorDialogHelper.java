package com.welvelia.android.sbtconso.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;

import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;

public class ErrorDialogHelper {
    /**
     * Static, so it outlives any single activity; an entry is cleared when its dialog is
     * dismissed, and replaced when its activity was destroyed with the dialog open.
     */
    private static SparseArray<MessageDialog> openDialogs = new SparseArray<MessageDialog>();

    final static String tag = ErrorDialogHelper.class.getSimpleName();

    /**
     * Affiche la boîte de dialogue correspondant au code d'erreur, une seule à la fois par code.
     *
     * @param activity activité affichant la boîte de dialogue
     * @param code code d'erreur
     */
    public static void showErrorDialog(final Activity activity, final int code) {
        // At most one dialog per code. A repeat call while one is open does nothing, even from
        // another activity.
        final MessageDialog open = openDialogs.get(code);
        if (open == null || open.getOwnerActivity().isDestroyed()) {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.setTitle(ErrorMessages.getErrorTitle(code));
            dialog.setMessageResource(ErrorMessages.getErrorMessage(code));
            final boolean cancelable = ErrorMessages.isCancelable(code);
            dialog.setCancelable(!cancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Removing the entry on dismiss lets the same code be shown again later.
                    openDialogs.remove(code);
                }
            });
            dialog.setNegativeButton(R.string.ok_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // When isCancelable is true, OK also finishes the activity.
                    if (cancelable) {
                        activity.finish();
                    }
                }
            });
            // Registered before show(), so a repeat call cannot open a duplicate.
            openDialogs.put(code, dialog);
            dialog.show();
        }
    }
}
