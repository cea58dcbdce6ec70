/*
 * Long quota for WORKER_QUEUED_EXECUTION_TIMEOUT, the limit on time spent queued; its message
 * formats the limit as a time.
 */
package com.elsatia.container.config.quota;

public class WorkerQueuedExecutionTimeoutQuota extends LongQuota
{
    public WorkerQueuedExecutionTimeoutQuota(long limit)
    {
        super(limit);
    }
    
    public WorkerQueuedExecutionTimeoutQuota(String limit)
    {
        // QuotaManager calls this by reflection to build the quota from property text.
        super(limit);
    }
    
    @Override
    public QuotaType getType()
    {
        return QuotaType.WORKER_QUEUED_EXECUTION_TIMEOUT;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Process exceeded maximum queue time limit of " + toTimeLimitString() + ".";
    }
}
