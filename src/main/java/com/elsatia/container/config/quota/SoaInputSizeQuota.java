/*
 * Long quota for SOA_INPUT_SIZE; its exceeded message shows the limit through the inherited byte
 * formatter.
 */
package com.elsatia.container.config.quota;

public class SoaInputSizeQuota extends LongQuota
{
    /**
     * QuotaManager calls this constructor by reflection when loading properties.
     */
    public SoaInputSizeQuota(String limit)
    {
        super(limit);
    }
    
    public SoaInputSizeQuota(long limit)
    {
        super(limit);
    }
    
    @Override
    public QuotaType getType()
    {
        return QuotaType.SOA_INPUT_SIZE;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Input data exceeds the size limit of " + toByteLimitString() + ".";
    }
}
