/*
 * Receives repository notifications: a parsed summary, a reloaded configuration, or changed
 * preferences; null means cleared.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.data.model.api.Summary;

public interface ResultListener {
    void onEvent(Summary result);

    void onConfigurationLoaded(ForfaitSettings config);

    void onFlagChanged(Option option);
}
