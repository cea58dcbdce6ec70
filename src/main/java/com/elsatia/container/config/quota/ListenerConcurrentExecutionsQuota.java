package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;

/**
 * A quota on the number of concurrent listener process requests
 */
public class ListenerConcurrentExecutionsQuota extends IntQuota {

	public ListenerConcurrentExecutionsQuota(String limit) {
		super(limit);
	}

	public ListenerConcurrentExecutionsQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.LISTENER_MAX_CONCURRENT_EXECUTIONS;
	}

	@Override
	public String getExceededMessage() {
		return "Account has exceeded the limit of " + getLimit() + " concurrent listener executions.";
	}

	/**
	 * The container's tenancy sets the fallback: 10 when multi-tenant, -1 otherwise. A configured
	 * quota overrides either value.
	 */
	public static int getLimit(AccountConfig ac) {
		//default used when no quota is configured for the account
		int defaultLimit = ac.getContainerConfig().isMultiTenant() ? 10 : -1;
		return getLimit(ac, QuotaType.LISTENER_MAX_CONCURRENT_EXECUTIONS, defaultLimit);
	}
}
