/*
 * Inherits the time-formatted exceeded message but reports its own type, so QuotaManager stores it
 * under WORKER_MAX_GENERAL_EXECUTION_TIME, separate from the parent's entry.
 */
package com.elsatia.container.config.quota;

public class WorkerMaxGeneralExecutionTimeQuota extends WorkerMaxExecutionTimeQuota
{
    public WorkerMaxGeneralExecutionTimeQuota(long limit)
    {
        super(limit);
    }

    public WorkerMaxGeneralExecutionTimeQuota(String limit)
    {
        super(limit);
    }

    @Override
    public QuotaType getType()
    {
        return QuotaType.WORKER_MAX_GENERAL_EXECUTION_TIME;
    }
}
