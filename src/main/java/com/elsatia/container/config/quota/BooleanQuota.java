/*
 * Base for on/off quotas that hold one boolean flag, read from configuration text or given
 * directly; subclasses supply only the type. The static getLimit helpers resolve an account's flag
 * through QuotaManager and fall back to a default when no quota is found. The numeric checks and
 * the exceeded message are unsupported, so callers read the flag through getLimit instead.
 */
package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;

public abstract class BooleanQuota implements Quota {
	private final boolean _limit;

	public BooleanQuota(String limit) {
		this(parseBoolean(limit));
	}

	public BooleanQuota(boolean limit) {
		_limit = limit;
	}

	@Override
	public String getLimitString() {
		return Boolean.toString(_limit);
	}

	public boolean getLimit() {
		return _limit;
	}

	/**
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean quotaIsExceeded(Number current) {
		// A flag has no numeric threshold, so every overload of the check throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean quotaIsExceeded(long current) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 */
	@Override
	public boolean quotaIsExceeded(int current) {
		throw new UnsupportedOperationException();
	}

	/**
	 *
	 * @throws UnsupportedOperationException
	 */
	@Override
	public String getExceededMessage() {
		// There is no exceeded state to describe for a flag.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return getType() + "=" + _limit;
	}

	static final boolean parseBoolean(String limit) {
		// Text other than "true" in any case, after trimming, yields false; a null string throws
		// NullPointerException.
		return Boolean.parseBoolean(limit.trim());
	}

	public static boolean getLimit(AccountConfig accountConfig, QuotaType quotaType, boolean defValue) {
		// A null quotaType skips the QuotaManager lookup and returns the default.
		return (quotaType != null)
				? getLimit(QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, quotaType), defValue)
				: defValue;

	}

	public static boolean getLimit(Quota quota, boolean defValue) {
		// A quota of another kind makes the cast throw ClassCastException.
		return (quota != null)
				? ((BooleanQuota)quota).getLimit()
				: defValue;

	}

}
