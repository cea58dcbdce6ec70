/*
 * Integer quota on an account's concurrent processes; a count above the limit is exceeded, and the
 * message reports the limit.
 */
package com.elsatia.container.config.quota;

/**
 * A quota on the number of concurrent processes
 */
public class ConcurrentProcessesQuota extends IntQuota {

	public ConcurrentProcessesQuota(String limit) {
		// Text is trimmed and parsed as an int.
		super(limit);
	}

	public ConcurrentProcessesQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.CONCURRENT_PROCESSES;
	}

	@Override
	public String getExceededMessage() {
		return "Account has exceeded the limit of " + getLimit() + " concurrent processes.";
	}

}
