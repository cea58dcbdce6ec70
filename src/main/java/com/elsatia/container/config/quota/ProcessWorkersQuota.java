/*
 * Integer quota on an account's process workers; a count above the limit is exceeded, and the
 * message names the limit.
 */
package com.elsatia.container.config.quota;

/**
 * A quota on the number of process workers
 */
public class ProcessWorkersQuota extends IntQuota {

	public ProcessWorkersQuota(String limit) {
		super(limit);
	}

	public ProcessWorkersQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.PROCESS_WORKERS;
	}

	@Override
	public String getExceededMessage() {
		return "Account has exceeded the limit of " + getLimit() + " process workers.";
	}

}
