/*
 * Boolean quota for WORKER_WARMUP; QuotaManager builds it from property text through its String
 * constructor.
 */
package com.elsatia.container.config.quota;

public class WorkerWarmupEnabledQuota extends BooleanQuota {

    public WorkerWarmupEnabledQuota(String limit) {
        super(limit);
    }

    public WorkerWarmupEnabledQuota(boolean limit) {
        super(limit);
    }

    @Override
    public QuotaType getType() {
        return QuotaType.WORKER_WARMUP;
    }
}
