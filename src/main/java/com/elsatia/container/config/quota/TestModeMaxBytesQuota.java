/*
 * Long quota for TEST_MODE_MAX_BYTES, the byte limit on test mode data, with a byte-formatted
 * exceeded message.
 */
package com.elsatia.container.config.quota;

/**
 * Max bytes allowed in test mode
 */
public class TestModeMaxBytesQuota extends LongQuota {

    public TestModeMaxBytesQuota(String limit) {
        // Used by QuotaManager by reflection when it parses quota properties.
        super(limit);
    }

    public TestModeMaxBytesQuota(long limit) {
        super(limit);
    }

    @Override
    public QuotaType getType(){
        return QuotaType.TEST_MODE_MAX_BYTES;
    }

    @Override
    public String getExceededMessage() {
        return "Test mode data exceeds the size limit of " + toByteLimitString() + ".";
    }

}
