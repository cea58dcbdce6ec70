/*
 * Boolean quota for DOWNLOAD_RUNNER_LOGS; QuotaManager builds it from property text through its
 * String constructor.
 */
package com.elsatia.container.config.quota;

public class RunnerLogsEnabledQuota extends BooleanQuota
{
    public RunnerLogsEnabledQuota(String limit)
    {
        super(limit);
    }

    public RunnerLogsEnabledQuota(boolean limit)
    {
        super(limit);
    }

    @Override
    public QuotaType getType()
    {
        return QuotaType.DOWNLOAD_RUNNER_LOGS;
    }
}
