/*
 * Long quota for SOA_WORKING_OVERFLOW_SIZE, the in-memory limit for working data; its message
 * formats the limit as a byte size.
 */
package com.elsatia.container.config.quota;

public class SoaWorkingOverflowSizeQuota extends LongQuota
{
    public SoaWorkingOverflowSizeQuota(String limit)
    {
        // QuotaManager calls this by reflection to build the quota from property text.
        super(limit);
    }
    
    public SoaWorkingOverflowSizeQuota(long limit)
    {
        super(limit);
    }
    
    @Override
    public QuotaType getType()
    {
        return QuotaType.SOA_WORKING_OVERFLOW_SIZE;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Working data exceeds the in-memory size limit of " + toByteLimitString() + ".";
    }
}
