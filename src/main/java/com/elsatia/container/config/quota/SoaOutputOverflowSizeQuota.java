/*
 * Long quota for SOA_OUTPUT_OVERFLOW_SIZE, the in-memory limit for output data; its message
 * formats the limit as a byte size.
 */
package com.elsatia.container.config.quota;

public class SoaOutputOverflowSizeQuota extends LongQuota
{
    public SoaOutputOverflowSizeQuota(String limit)
    {
        // QuotaManager calls this by reflection to build the quota from property text.
        super(limit);
    }
    
    public SoaOutputOverflowSizeQuota(long limit)
    {
        super(limit);
    }
    
    @Override
    public QuotaType getType()
    {
        return QuotaType.SOA_OUTPUT_OVERFLOW_SIZE;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Output data exceeds the in-memory size limit of " + toByteLimitString() + ".";
    }
}
