/*
 * Long quota for WORKER_MAX_EXECUTION_TIME; its exceeded message formats the limit with the
 * inherited time formatter.
 */
package com.elsatia.container.config.quota;

public class WorkerMaxExecutionTimeQuota extends LongQuota
{
    public WorkerMaxExecutionTimeQuota(long limit)
    {
        super(limit);
    }

    public WorkerMaxExecutionTimeQuota(String limit)
    {
        // QuotaManager builds the quota from property text through this constructor.
        super(limit);
    }

    @Override
    public QuotaType getType()
    {
        return QuotaType.WORKER_MAX_EXECUTION_TIME;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Process exceeded maximum execution time limit of " + toTimeLimitString() + ".";
    }
}
