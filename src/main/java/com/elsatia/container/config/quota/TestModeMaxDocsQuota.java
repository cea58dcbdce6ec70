/*
 * Int quota for TEST_MODE_MAX_DOCS; its exceeded message prints the limit as a plain document
 * count.
 */
package com.elsatia.container.config.quota;

/**
 * Max docs allowed in test mode
 */
public class TestModeMaxDocsQuota extends IntQuota {

    public TestModeMaxDocsQuota(String limit) {
        // Used by QuotaManager by reflection when it parses quota properties.
        super(limit);
    }

    public TestModeMaxDocsQuota(int limit) {
        super(limit);
    }

    @Override
    public QuotaType getType(){
        return QuotaType.TEST_MODE_MAX_DOCS;
    }

    @Override
    public String getExceededMessage() {
        return "Test mode data exceeds the limit of " + getLimit() + " documents.";
    }

}
