/*
 * Base for whole-number quotas: it stores an int limit, parsed from trimmed text or given
 * directly, and treats a value strictly above it as exceeded. The static getLimit helpers fetch an
 * account's quota from QuotaManager, falling back to a default.
 */
package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;

public abstract class IntQuota implements Quota {
	private final int _limit;

	public IntQuota(String limit) {
		this(parseInt(limit));
	}

	public IntQuota(int limit) {
		_limit = limit;
	}

	@Override
	public String getLimitString() {
		return Integer.toString(_limit);
	}

	public int getLimit() {
		return _limit;
	}

	@Override
	public boolean quotaIsExceeded(Number current) {
		// longValue drops any fraction, so 5.9 against a limit of 5 becomes 5 and is not exceeded.
		return quotaIsExceeded(current.longValue());
	}

	@Override
	public boolean quotaIsExceeded(long current) {
		// Equal is within quota: with limit 5, current 5 gives false and 6 gives true.
		return (current > _limit);
	}

	@Override
	public boolean quotaIsExceeded(int current) {
		return (current > _limit);
	}

	@Override
	public String toString() {
		return getType() + "=" + _limit;
	}

	static final int parseInt(String limit) {
		// Surrounding spaces are allowed; other non-numeric text throws NumberFormatException.
		return Integer.parseInt(limit.trim());
	}

	public static int getLimit(AccountConfig accountConfig, QuotaType quotaType, int defValue) {

		// A null quotaType returns defValue without consulting QuotaManager.
		return (quotaType != null) 
			? getLimit(QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, quotaType), defValue)
			: defValue;
	}

	public static int getLimit(Quota quota, int defValue) {
		// A quota of another kind makes the cast throw ClassCastException.
		return (quota != null)
			? ((IntQuota)quota).getLimit()
			: defValue;
	}
}
