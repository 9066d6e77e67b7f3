package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import timber.log.Timber;

import com.welvelia.android.common.Page;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.ConsoItem;
import com.welvelia.android.sbtconso.data.model.ConsoGroup;
import com.welvelia.android.sbtconso.data.model.ConsoLine;
import com.welvelia.android.sbtconso.data.model.OutOfPlanGroup;
import com.welvelia.android.sbtconso.utils.DateUtils;
import com.welvelia.android.sbtconso.utils.SwipeListener;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;
import com.welvelia.android.widget.SFRTextView;

public class ConsoSicHomeScreen implements Page {

    protected final static String TAG =  ConsoSicHomeScreen.class.getSimpleName();

    private final View rootView;

    private final String setLocaleCmd;

    private final TextView billingValue;

    private final TextView updateDateValue;

    private JaugeView jauge;

    private OutEncoursView outEncours;

    private ImageView leftArrow;

    private ImageView rightArrow;

    private BusinessConsoActivity activity;

    private ConsoGroup consoList;

    private String htmlUrl = null;

    private int defaultMargin;

    private ProgressBar progressBar;

    private int widthParameter;

    private int heightParameter;

    /**
     * Creates a new instance of this class.
     */
    public ConsoSicHomeScreen(BusinessConsoActivity activity, String locale) {
        Timber.tag(TAG).i("build ConsoSICHomeScreen - locale = %s", locale);
        this.activity = activity;
        this.rootView = ((LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.conso_sic_home, null);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.conso_pg);
        this.billingValue = (TextView) rootView.findViewById(R.id.conso_facturation_value);
        this.updateDateValue = (TextView) rootView.findViewById(R.id.jauge_date_maj_value);
        this.leftArrow = (ImageView) rootView.findViewById(R.id.conso_fleche_left);
        this.rightArrow = (ImageView) rootView.findViewById(R.id.conso_fleche_right);
        this.jauge = (JaugeView) rootView.findViewById(R.id.conso_jauge);
        this.outEncours = (OutEncoursView) rootView.findViewById(R.id.out_encours);
        this.progressBar.setVisibility(View.VISIBLE);
        // The margin is read from the layout before any swipe changes it. resetJaugeMargins
        // restores both views to this one value, including outEncours.
        this.defaultMargin = ((FrameLayout.LayoutParams)jauge.getLayoutParams()).leftMargin;
        // This is the JavaScript call handed to the gauge's WebView with the page URL, so the page
        // gets the locale.
        this.setLocaleCmd = "javascript:setLocale(\"" + locale + "\");";
        Timber.tag(TAG).d("SET_LOCALE_CMD = %s", setLocaleCmd);

        // This must run before any data or error is loaded, because it sets htmlUrl and the width
        // and height passed to the gauge. The return value is not used here.
        updateScreenParams(); // WebView is included in jauge component.

        // We define OnTouchListener in order to change displayed data when slide left/right on the jauge
        SwipeListener swipeListener = new SwipeListener(activity)
        {

            @Override
            public void onScrollLeft(float dx)
            {
                // moving towards the next data, the jauge follows
                moveJauge(dx);
            }

            @Override
            public void onScrollRight(float dx)
            {
                // moving towards the previous data, the jauge follows
                moveJauge(dx);
            }

            @Override
            public void onTouchEnd()
            {
                // the content may have been moved by the slide,
                // then, we set margins by default
                resetJaugeMargins();
                rootView.invalidate();
            }

            @Override
            public void onSwipeLeft()
            {
                // Margins are reset before the new item is shown, so it starts at the default
                // position and not where the drag left it.
                resetJaugeMargins();
                showNextConso();
            }

            @Override
            public void onSwipeRight()
            {
                resetJaugeMargins();
                showPreviousConso();
            }
        };

        jauge.setOnTouchListener(swipeListener);
        // The listener is also set on the inner WebView and ListView, so a swipe that starts on
        // them still reaches the same handler.
        jauge.getWebview().setOnTouchListener(swipeListener);
        outEncours.setOnTouchListener(swipeListener);
        // The list's listener only watches: the list still gets every touch, so a row tap reaches
        // its item click listener and the rows scroll.
        outEncours.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                swipeListener.onTouch(view, event);
                return false;
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreviousConso();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextConso();
            }
        });
    }

    /**
     * adjust margin for arrows : center them in the jauge
     */
    private void adjustArrowMargin(float density){
        // The top padding is half of what is left once 120 density units are taken from the gauge
        // side. For example, a side of 1080 and a density of 3 give (1080 - 360) / 2 = 360.
        int marginArrow = (int)((heightParameter-density*120)/2f);
        Timber.tag(TAG).d("marginArrow : %s", marginArrow);
        rightArrow.setPadding(0, marginArrow, 0, 0);
        leftArrow.setPadding(0, marginArrow, 0, 0);
    }

    /**
     * Set the update date text
     * @param date if date is null or empty, the update label is hidden
     */
    private void setUpdateDate(String date) {
        // A null or empty date hides the label with INVISIBLE, so its layout space is kept.
        if (date != null && date.length() > 0) {
            updateDateValue.setVisibility(View.VISIBLE);
            updateDateValue.setText(date);
        } else {
            updateDateValue.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Move the jauge and other components between 2 screens
     * @param val the value for decalage
     */
    private void moveJauge(float val) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)jauge.getLayoutParams();
        // The view moves by a tenth of the scroll distance. The left margin grows as much as the
        // right one shrinks, so the width stays the same. Each step is truncated toward zero, so a
        // dx of 55 moves the view by 5.
        params.leftMargin = (int) (params.leftMargin + (val/10));
        params.rightMargin = (int) (params.rightMargin - (val/10));
        jauge.setLayoutParams(params);
        FrameLayout.LayoutParams paramsOutEncours = (FrameLayout.LayoutParams)outEncours.getLayoutParams();
        paramsOutEncours.leftMargin = (int) (paramsOutEncours.leftMargin + (val/10));
        paramsOutEncours.rightMargin = (int) (paramsOutEncours.rightMargin - (val/10));
        outEncours.setLayoutParams(paramsOutEncours);
        rootView.invalidate();
    }

    /**
     * load the jaugeView in error mode with the given message and hide the arrows
     * @param ressourceId the message to display
     */
    private void loadJauge(int ressourceId){
        // The error view gets the same URL, locale command and size as the normal gauge. Both
        // arrows are then hidden, so no navigation is possible in error mode.
        jauge.setErrorView(ressourceId , htmlUrl, setLocaleCmd, widthParameter, heightParameter);
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
    }

    /**
     * compute the screen parameters and determine if jauge has to be reset
     * return true to have to reset jauge
     */
    private boolean updateScreenParams(){
        boolean resetJauge = true;
        Timber.tag(TAG).d("setURLHtml entry");
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        Timber.tag(TAG).d("height="+height +" ,width="+width);
        // The side is the smaller of the shorter screen edge and two thirds of the longer edge, so
        // the gauge stays square and never fills a wide screen. For example, 1080x1920 gives
        // min(1080, 1280) = 1080, and 1200x1600 gives min(1200, 1066) = 1066, using integer
        // division.
        int size = Math.min(Math.min(width, height), (Math.max(width, height) *2 ) /3);

        widthParameter = size;
        heightParameter = size;
        Timber.tag(TAG).d("widthParameter="+widthParameter +", heigthParameter="+heightParameter);

        float density = displaymetrics.ydpi;
        // Dividing by 160 scales against the Android baseline of 160 dpi. For example, a ydpi of
        // 480 gives a density of 3.0.
        density = density / DisplayMetrics.DENSITY_DEFAULT;
        Timber.tag(TAG).v("density=%s", density);

        adjustArrowMargin(density);

        // determine if the jauge has to be reset
        if (htmlUrl==null){ //first call
            htmlUrl = "file:///android_asset/www/ring1.html";
        }else if(htmlUrl.equals("file:///android_asset/www/ring1.html")){
            resetJauge = false;
        }else{
            htmlUrl = "file:///android_asset/www/ring1.html";
        }
        return resetJauge;
    }

    /**
     * Display the next data
     */
    private void showNextConso(){
        // handler only if we can click, and only once data are shown
        if(consoList != null && consoList.hasNext()) {
            Timber.tag(TAG).d("nextConso");
            // add an animation when jauge's changing
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.applicationmanager_slide_in_left);
            //get next conso to display
            ConsoItem consoItem = consoList.next();

            // Any item that is not a ConsoLine is cast to OutOfPlanGroup. Another ConsoItem
            // subtype would throw ClassCastException.
            if (consoItem instanceof ConsoLine) {
                jauge.setVisibility(View.VISIBLE);
                outEncours.setVisibility(View.GONE);
                jauge.setData((ConsoLine) consoItem, htmlUrl);
                jauge.startAnimation(animation);
            } else {
                jauge.setVisibility(View.GONE);
                outEncours.setVisibility(View.VISIBLE);
                outEncours.setData((OutOfPlanGroup) consoItem);
                outEncours.startAnimation(animation);
            }


            //hide next button if no next
            if (!consoList.hasNext()) {
                rightArrow.setVisibility(View.GONE);
            }
            //make previous visible because we can go back later
            leftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display the previous data
     */
    private void showPreviousConso(){
        // handler only of we can
        if(consoList != null && consoList.hasPrevious()) {
            Timber.tag(TAG).d("previousConso");
            // add an animation when jauge's changing
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.applicationmanager_slide_in_right);
            //get previous conso to display
            ConsoItem consoItem = consoList.previous();
            if (consoItem instanceof ConsoLine) {
                jauge.setVisibility(View.VISIBLE);
                outEncours.setVisibility(View.GONE);
                jauge.setData((ConsoLine) consoItem, htmlUrl);
                jauge.startAnimation(animation);
            } else {
                jauge.setVisibility(View.GONE);
                outEncours.setVisibility(View.VISIBLE);
                outEncours.setData((OutOfPlanGroup) consoItem);
                outEncours.startAnimation(animation);
            }


            //hide previous button if no previous
            if (!consoList.hasPrevious()) {
                leftArrow.setVisibility(View.GONE);
            }

            //make next visible because we can go forward later
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Margins must be set to default because we have moved
     * the view using margins. So when changes the screen we have to reset margins to have to good
     * presentation.
     */
    private void resetJaugeMargins() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) jauge.getLayoutParams();
        params.leftMargin = defaultMargin;
        params.rightMargin = defaultMargin;
        jauge.setLayoutParams(params);
        FrameLayout.LayoutParams paramsOutEncours = (FrameLayout.LayoutParams)outEncours.getLayoutParams();
        paramsOutEncours.leftMargin = defaultMargin;
        paramsOutEncours.rightMargin = defaultMargin;
        outEncours.setLayoutParams(paramsOutEncours);
        rootView.invalidate();
    }

    /**
     * @return the root view to display.
     */
    @Override
    public View getView(){
        return rootView;
    }

    /**
     * This method is called when an error occurred for the conso page : it displays an error box & the jauge in error mode.
     */
    public void loadConsoError(int ressourceId) {
        Timber.tag(TAG).d("loadConsoError entry");
        //Stop progress bar and indicate thaht the conso is loaded
        progressBar.setVisibility(View.GONE);
        //clear the billing date
        if ((activity.getPreferences() != null) && (activity.getPreferences().getBillingDate() != null)) {
            billingValue.setText("");
        }
        // load the jauge with the correct message
        loadJauge(ressourceId);
        // display an error message
        final MessageDialog dlg = new MessageDialog(activity);
        // The dialog closes only through its OK button.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        };
        dlg.setMessageRes(R.drawable.ic_popup_alert);
        dlg.setTitle(R.string.alert_dialog_failure_title);
        dlg.setMessageResource(R.string.error_service_indisponible);
        dlg.setNegativeButton(R.string.ok_btn, onClickListener);
        dlg.show();
    }

    /**
     * This method is called when a conso data is received. It displays the jauge.
     */
    public void loadConso(ConsoGroup consoList) {
        Timber.tag(TAG).d("loadConso() entry");
        this.consoList = consoList;
        //Stop progress bar and indicate that the conso is loaded
        progressBar.setVisibility(View.GONE);
        //display the billing date
        String invoiceTimestamp = DateUtils.formatDate(consoList.getTimestamp());
        // The billing label is set only when the formatted date is not empty. Otherwise it keeps
        // its previous text.
        if ((invoiceTimestamp != null) && (! invoiceTimestamp.isEmpty())){
            String dateWithString = String.format(
                    activity.getResources().getString(R.string.conso_screen_facturation),
                    invoiceTimestamp);
            billingValue.setText(dateWithString);
        }
        // display the last update to user
        setUpdateDate(consoList.getTitle());

        Timber.tag(TAG).d("NOT same jauge : MAJ of webview");
        // An empty group shows the gauge in error mode with the no-data message, and loadJauge
        // hides both arrows.
        if (consoList.getCount() == 0){ //check list is not empty
            // If no data received (list empty), we load the jauge and display an information message.
            Timber.tag(TAG).d("list of jauge is null");
            loadJauge(R.string.error_no_data);
        }else{ //display jauge
            Timber.tag(TAG).d("loadConso() number encours : %s", consoList.getCount());
            //display data of first encours
            ConsoItem consoItem = this.consoList.getFirst();
            if (consoItem instanceof ConsoLine) {
                jauge.setVisibility(View.VISIBLE);
                outEncours.setVisibility(View.GONE);
                jauge.setData((ConsoLine) consoItem, htmlUrl);
            } else {
                jauge.setVisibility(View.GONE);
                outEncours.setVisibility(View.VISIBLE);
                outEncours.setData((OutOfPlanGroup) consoItem);
            }

            //make next button visible
            if (this.consoList.hasNext()) {
                rightArrow.setVisibility(View.VISIBLE);
            }else {
                rightArrow.setVisibility(View.GONE);
            }

            //hide previous button
            leftArrow.setVisibility(View.GONE);

        }
    }

    /**
     * Called when the screen is released; only logs.
     */
    public void releaseScreen() {
        Timber.tag(TAG).d("release entry");
    }

    /**
     * Build the no history error message and show it under the gauge
     */
    public void loadHistoryError() {
        Timber.tag(TAG).d("loadHistoError() entry");
        SFRTextView errorText = new SFRTextView(activity);
        errorText.setText(activity.getResources().getString(R.string.error_no_history_available));
        errorText.setGravity(Gravity.CENTER_HORIZONTAL);
        errorText.setPadding(5, 10, 5, 5);
        errorText.setTextColor(Color.BLACK);
        ((ViewGroup) rootView).addView(errorText);
    }
}
