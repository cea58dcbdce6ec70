/*
 * Integer quota for an account's execution warning threshold; counts above the limit are exceeded,
 * and the message names the limit.
 */
package com.elsatia.container.config.quota;

public class AccountExecutionWarningQuota extends IntQuota {

	public AccountExecutionWarningQuota(String limit) {
		super(limit);
	}

	public AccountExecutionWarningQuota(int limit) {
		super(limit);
	}

	@Override
	public String getExceededMessage() {
		return "Account executions exceeded warning limit of " + getLimit() + ".";
	}

	@Override
	public QuotaType getType() {
		return QuotaType.CLOUD_ACCOUNT_EXECUTION_WARNING_OFFSET;
	}
}
