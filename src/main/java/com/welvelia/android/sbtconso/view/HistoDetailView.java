/*
 * LinearLayout that, once its XML children are inflated, looks up its date and consumption text
 * views by id and keeps them in fields. Before onFinishInflate both fields are null.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelia.android.sbtconso.R;
import com.welvelia.android.widget.SFRTextView;

/**
 * Detail Histo View
 */
public class HistoDetailView extends LinearLayout {
    /** Log tag */
    private static final String TAG = HistoDetailView.class.getSimpleName();

    private SFRTextView dateView;
    private SFRTextView consoDataView;

    public HistoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dateView = (SFRTextView) findViewById(R.id.histo_date);
        consoDataView = (SFRTextView) findViewById(R.id.histo_conso_data);
    }
}
