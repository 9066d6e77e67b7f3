/*
 * Wraps a click listener so that onDebouncedClick runs only when the same view was not clicked
 * within the interval. Click times are kept per view.
 */
package com.welvelia.android.sbtconso.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Débounceur de click
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private Map<View, Long> lastClickTimes;

    private final long intervalMillis;

    public DebouncedClickListener(long intervalInMs) {
        this.intervalMillis = intervalInMs;
        lastClickTimes = new WeakHashMap<>();
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {

        Long previousClickMillis = lastClickTimes.get(v);
        long nowMillis = SystemClock.uptimeMillis();
        // The time is stored even for suppressed clicks, so steady tapping keeps blocking. With
        // 500 ms, taps at 0, 400 and 800 fire only at 0.
        lastClickTimes.put(v, nowMillis);

        if (previousClickMillis == null || Math.abs(nowMillis - previousClickMillis) > intervalMillis) {
            onDebouncedClick(v);
        }
    }
}
