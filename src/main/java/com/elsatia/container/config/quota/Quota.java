package com.elsatia.container.config.quota;

public interface Quota {
	public QuotaType getType();
	public String getLimitString();

	/**
	 * Three overloads take any numeric type; implementations may throw
	 * UnsupportedOperationException instead of comparing.
	 */
	public boolean quotaIsExceeded(Number limit);
	public boolean quotaIsExceeded(long limit);
	public boolean quotaIsExceeded(int limit);

	public String getExceededMessage();
}
