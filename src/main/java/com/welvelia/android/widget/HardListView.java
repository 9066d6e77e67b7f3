package com.welvelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A list that does not scroll or recycle: its rows are plain children, added in order, so row i
 * stays child i.
 */
public class HardListView extends LinearLayout {

    public HardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
