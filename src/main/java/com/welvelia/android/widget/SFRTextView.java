package com.welvelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, built from code or from a layout.
 */
public class SFRTextView extends TextView {

    public SFRTextView(Context context) {
        super(context);
    }

    public SFRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
