/*
 * Shows a consumption gauge drawn by JavaScript in a WebView, next to title, subtitle and
 * description text views. onFinishInflate must run first, since it binds the child views and
 * enables JavaScript. setData and setErrorView each install a WebViewClient whose onPageFinished
 * runs javascript: URLs, then load the HTML page, so the gauge is drawn only once that page has
 * loaded. setData derives the texts and gauge scripts from a ConsoLine; setErrorView draws a
 * degraded gauge with an error message.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.ConsoLine;
import com.welvelia.android.sbtconso.data.model.api.Quantity;
import com.welvelia.android.sbtconso.data.model.api.ConsumptionItem;
import com.welvelia.android.sbtconso.data.model.api.DetailedItem;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Gauge consumption view
 */
public class JaugeView extends LinearLayout {
    /**
     * logger tag
     */
    private static final String TAG = JaugeView.class.getSimpleName();

    /**
     * Gauge view
     */
    private WebView webView;

    /**
     * Description label view
     */
    private TextView encoursValueView;

    /**
     * Subtitle label view
     */
    private TextView subtitleView;

    /**
     * Title label view
     */
    private TextView titleView;

    /**
     * Context
     */
    private Context context;

    /**
     * Error message
     */
    int errorMessageResId;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public JaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // This default means a -1 passed to setErrorView always has a message to reuse.
        this.errorMessageResId = R.string.error_no_data;
    }

    /**
     * Escape a text so that it can be put inside a JavaScript string literal
     *
     * @param text Text to escape
     * @return Escaped text
     */
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a"b\c becomes a\"b\\c. Both quote kinds are escaped so a
        // value cannot close the quoted script argument it is placed in.
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Set description label text
     *
     * @param text Description text
     */
    private void setJaugeDescriptionText(String text) {
        // Null or empty text hides the label and clears it, so no stale text reappears if the
        // label is shown again.
        if (text != null && text.length() > 0) {
            encoursValueView.setVisibility(VISIBLE);
            encoursValueView.setText(text);
        } else {
            encoursValueView.setVisibility(GONE);
            encoursValueView.setText("");
        }
    }

    /**
     * Set view error message
     *
     * @param errorMessageResId Error message resource id
     * @param htmlUrl           HTML page Url
     * @param webViewJs         JavaScript callback to call
     * @param width             Gauge width
     * @param height            Gauge height
     */
    public void setErrorView(int errorMessageResId, String htmlUrl, final String webViewJs, int width, int height) {
        Timber.tag(TAG).v("setErrorView() Entry");
        final String message;

        // -1 reuses the last stored id, or the constructor default; any other id is stored for
        // later -1 calls.
        if (errorMessageResId == -1) {
            // Use previous value, if any
            message = context.getResources().getString(this.errorMessageResId);
        } else {
            this.errorMessageResId = errorMessageResId;
            message = context.getResources().getString(errorMessageResId);
        }

        Timber.tag(TAG).v("No data : to display on graph =>%s", message);

        webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.tag(TAG).d("onPageFinished() Call loadElem()");
                // The caller's script runs before the degraded drawing, each time a page finishes
                // loading under this client.
                view.loadUrl(webViewJs);
                view.loadUrl("javascript:drawDegradedCompteur('',\"" + message + "\");");

                Timber.tag(TAG).d("onPageFinished() finished called draw()");
            }
        });

        Timber.tag(TAG).d("call loadUrl()");

        webView.loadUrl(htmlUrl);
    }

    public synchronized void setData(ConsoLine historicLine, String htmlUrl) {
        Timber.tag(TAG).i("setData() entry");
        final ConsumptionItem consumptionItem = historicLine.getItem();
        // A line without an item leaves every view and the WebView as they were.
        if (consumptionItem == null) {
            return;
        }

        // Data
        final int jsRemain = historicLine.getRemainingAmount();
        final int jsTotal = historicLine.getIncludedAmount();
        final int jsConsumed = historicLine.getUsedAmount();
        final String jsTitle = historicLine.getTitle();
        final String jsSubtitle = historicLine.getOfferName();
        String jsDescription = historicLine.getDescription();
        final String jsText1 = historicLine.getAmountText();
        String jsText2 = historicLine.getNote();
        final boolean isDataItem = historicLine.isDataService();
        final List<String> scripts = new ArrayList<>();

        if (jsDescription == null) {
            jsDescription = context.getResources().getString(R.string.error_no_data);
        }

        // Adjustable offer override
        if (jsSubtitle.toLowerCase().contains("ajustable")) {
            jsText2 = "La consommation de cette option entraine une facturation supplémentaire pour votre entreprise";
        }

        setJaugeDescriptionText(jsDescription);

        // Title
        titleView.setText(jsTitle);
        subtitleView.setText(jsSubtitle);


        // Gauge
        final String jsForfaitOnly = consumptionItem.forfaitOnly ? "true" : "false";
        // There are three outcomes. A DetailedItem with both bounds and a consumed unit other than
        // UNITE_ABSOLUTE gets initCompteur then drawCompteurWithAnim. A DetailedItem failing any
        // check gets no script, so the page loads without a gauge call. Any other item gets
        // drawDegradedCompteur.
        if (consumptionItem instanceof DetailedItem) {
            final DetailedItem detailedItem = (DetailedItem) consumptionItem;
            if (detailedItem.detail != null
                    && detailedItem.detail.lowerBound != null
                    && detailedItem.detail.upperBound != null
                    && consumptionItem.consumed != null
                    && consumptionItem.consumed.unit != null
                    && !Quantity.Unit.UNITE_ABSOLUTE.equals(consumptionItem.consumed.unit)) {
                final String init = "javascript:initCompteur(" + jsRemain + "," + jsTotal + ", + " + isDataItem + ");";

                // Example: consumed 700, amount text 700 Mo, note x and not forfait-only give
                // javascript:drawCompteurWithAnim(700, "700 Mo", "x", false);
                final String anim = "javascript:drawCompteurWithAnim(" + jsConsumed + ", \"" + escapeJs(jsText1) + "\", \"" + escapeJs(jsText2) + "\", " + jsForfaitOnly + ");";
                scripts.add(init);
                scripts.add(anim);
            }

        } else {
            scripts.add("javascript:drawDegradedCompteur(\"" + escapeJs(jsText1) + "\",\"" + escapeJs(jsText2) + "\", false, " + jsForfaitOnly + ");");
        }

        // WebView refresh & action execution
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (String script : scripts) {
                    view.loadUrl(script);
                }
                super.onPageFinished(view, url);
            }
        });

        Timber.tag(TAG).d("call loadUrl()");

        webView.loadUrl(htmlUrl);
        // Asks for a new layout pass because the texts above may have changed size or visibility.
        requestLayout();
    }

    /**
     * Exposes the WebView; a client set on it directly is replaced by the next setData or
     * setErrorView.
     */
    public WebView getWebview() {
        return webView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Reference views
        webView = (WebView) findViewById(R.id.jauge_webview);
        encoursValueView = (TextView) findViewById(R.id.jauge_encours_value);
        titleView = (TextView) findViewById(R.id.jauge_title_textview);
        subtitleView = (TextView) findViewById(R.id.jauge_subtitle_textview);

        // Needed for the javascript: URLs loaded by setData and setErrorView to run.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Click listeners run once per touch, when the finger is lifted, before the usual touch
        // handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Only delegates; it is the click entry point that onTouchEvent calls.
        return super.performClick();
    }
}
