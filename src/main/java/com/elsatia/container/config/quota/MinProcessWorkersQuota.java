/*
 * Integer quota for an account's minimum process workers, reusing IntQuota's parsing and
 * above-limit check; its message names the limit.
 */
package com.elsatia.container.config.quota;

/**
 * A quota on the minimum number of process workers
 */
public class MinProcessWorkersQuota extends IntQuota {

	public MinProcessWorkersQuota(String limit) {
		super(limit);
	}

	public MinProcessWorkersQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.MIN_PROCESS_WORKERS;
	}

	@Override
	public String getExceededMessage() {
		return "Account has us under the limit of " + getLimit() + " process workers.";
	}

}
