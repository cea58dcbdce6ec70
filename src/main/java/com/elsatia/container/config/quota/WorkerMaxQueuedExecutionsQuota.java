/*
 * Int quota for WORKER_MAX_QUEUED_EXECUTIONS; its exceeded message reports the limit as a count of
 * queued executions.
 */
package com.elsatia.container.config.quota;

public class WorkerMaxQueuedExecutionsQuota extends IntQuota
{
    public WorkerMaxQueuedExecutionsQuota(String limit)
    {
        // QuotaManager calls this by reflection to build the quota from property text.
        super(limit);
    }
    
    public WorkerMaxQueuedExecutionsQuota(int limit)
    {
        super(limit);
    }

    @Override
    public QuotaType getType()
    {
        return QuotaType.WORKER_MAX_QUEUED_EXECUTIONS;
    }

    @Override
    public String getExceededMessage()
    {
        return "Worker has exceeded the maximum limit of " + getLimit() + " queued executions.";
    }
}
