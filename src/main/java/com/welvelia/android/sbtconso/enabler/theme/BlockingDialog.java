/*
 * Dialog with no title bar that shows a fixed layout and can be cancelled with the back key; below
 * Honeycomb it blurs the screen behind it, otherwise it dims it by half.
 */
package com.welvelia.android.sbtconso.enabler.theme;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.welvelia.android.compat.Platform;
import com.welvelia.android.sbtconso.R;

/**
 * Blocking Dialog
 *
 */
public class BlockingDialog extends Dialog {



    public BlockingDialog(final Context context) {
        this(context, R.style.SFRTheme_Dialog);

    }

    public BlockingDialog(final Context context, final int theme) {
        super(context, theme);
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Platform.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().getAttributes().dimAmount = 0.5f;
        }
        setContentView(R.layout.theme_blocking_dialog);
        setCancelable(true);

    }


    @Override
    public boolean onSearchRequested() {
        // Returning false ignores the search key, so search cannot open over the dialog.
        return false;
    }

}
