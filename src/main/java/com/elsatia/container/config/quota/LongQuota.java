/*
 * Base for quotas with a long limit, such as byte sizes or millisecond durations. The limit is
 * parsed from trimmed text or given directly, and a value strictly above it counts as exceeded.
 * Helpers format the limit in milliseconds or byte units for subclass messages, and the static
 * getLimit helpers look up an account's quota or fall back to a default.
 */
package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.ByteUnit;

public abstract class LongQuota implements Quota {
	private final long _limit;

	public LongQuota(String limit) {
		this(parseLong(limit));
	}

	public LongQuota(long limit) {
		_limit = limit;
	}

	@Override
	public String getLimitString() {
		return Long.toString(_limit);
	}

	public long getLimit() {
		return _limit;
	}

	@Override
	public boolean quotaIsExceeded(Number current) {
		// Any Number is reduced with longValue, which truncates fractions.
		return quotaIsExceeded(current.longValue());
	}

	@Override
	public boolean quotaIsExceeded(long current) {
		// With limit 1024, a current value of 1024 is within quota and 1025 exceeds it.
		return (current > _limit);
	}

	@Override
	public boolean quotaIsExceeded(int current) {
		// The int is widened, so it is compared exactly like a long.
		return quotaIsExceeded((long) current);
	}

	@Override
	public String toString() {
		return getType() + "=" + _limit;
	}

	static final long parseLong(String limit) {
		// Accepts only a plain number with optional surrounding spaces; unit text must be
		// converted by the subclass first.
		return Long.parseLong(limit.trim());
	}

	protected String toTimeLimitString() {
		// Assumes the limit is in milliseconds; 1500 renders as "1500 ms".
		return getLimit() + " ms";
	}

	protected String toByteLimitString() {
		// ByteUnit chooses the unit for formatting.
		return ByteUnit.format(getLimit());
	}

	protected String toByteLimitString(ByteUnit unit) {
		// Formats the limit in the given unit.
		return ByteUnit.format(getLimit(), unit);
	}

	public static long getLimit(AccountConfig accountConfig, QuotaType quotaType, long defValue) {
		// Null quotaType returns defValue directly.
		return (quotaType != null)
				? getLimit(QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, quotaType), defValue)
				: defValue;
	}

	public static long getLimit(Quota quota, long defValue) {
		// Casts without checking, so a quota that is not a LongQuota throws ClassCastException.
		return (quota != null)
				? ((LongQuota)quota).getLimit()
				: defValue;
	}
}
