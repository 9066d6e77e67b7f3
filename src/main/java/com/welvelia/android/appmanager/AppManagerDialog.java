/*
 * Dialog contract returned by BaseAppManagerActivity.createAlertDialog, so subclasses choose the
 * dialog while callers set the title, message and two buttons by resource id.
 */
package com.welvelia.android.appmanager;

import android.content.DialogInterface;
import android.view.View;

public interface AppManagerDialog extends DialogInterface {

    void setTitle(int id);

    void setMessageText(CharSequence message);

    void setMessageRes(int id);

    void setPositiveButton(int textId, View.OnClickListener listener);

    void setNegativeButton(int textId, View.OnClickListener listener);

    void setCancelable(boolean value);

    void show();

}
