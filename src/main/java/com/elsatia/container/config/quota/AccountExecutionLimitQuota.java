/*
 * Integer quota capping an account's executions; a count above the limit counts as exceeded, and
 * the message reports that limit.
 */
package com.elsatia.container.config.quota;

public class AccountExecutionLimitQuota extends IntQuota {

	/**
	 * The text is trimmed and parsed as an int by IntQuota.
	 */
	public AccountExecutionLimitQuota(String limit) {
		super(limit);
	}

	public AccountExecutionLimitQuota(int limit) {
		super(limit);
	}

	@Override
	public String getExceededMessage() {
		return "Account executions exceeded limit of " + getLimit() + ".";
	}

	@Override
	public QuotaType getType() {
		return QuotaType.CLOUD_ACCOUNT_EXECUTION_LIMIT;
	}
}
