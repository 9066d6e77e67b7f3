/*
 * Builds a ConsoGroup from a parsed Summary. It returns null for a null summary. Otherwise it
 * applies the summary id, then the header's msisdn and last-update text when a header exists, and
 * finally the summary itself.
 */
package com.welvelia.android.sbtconso.parser;

import com.welvelia.android.sbtconso.data.model.ConsoGroup;
import com.welvelia.android.sbtconso.data.model.api.Header;
import com.welvelia.android.sbtconso.data.model.api.Summary;
import timber.log.Timber;

public class InfoConsoMapper {
    protected final static String tag = InfoConsoMapper.class.getSimpleName();
    public ConsoGroup buildInfo(Summary infoConso, String restitutionTypes) {
        if (infoConso == null) {
            return null;
        }
        String[] dataTypes = restitutionTypes.split(",");

        ConsoGroup consoGroup = new ConsoGroup();

        // Three update calls run in a fixed order: the id, the header's last-update presentation,
        // then the whole summary.
        consoGroup.update(infoConso.getId());

        // fill meta data
        final Header infoData = infoConso.getHeader();
        // With no header, msisdn is not set and the last-update step is skipped.
        if (infoData != null) {
            Timber.tag(tag).v("header data : %s", infoData);
            consoGroup.setMsisdn(infoData.msisdn);
            consoGroup.update(infoData.lastUpdatePresentation);
        }

        consoGroup.update(infoConso);

        return consoGroup;
    }
}
