/*
 * Contract for each quota: a type tag, the limit as text, exceeded checks for three numeric forms,
 * and a message for when it is exceeded.
 */
package com.elsatia.container.config.quota;

public interface Quota {
	public QuotaType getType();
	public String getLimitString();

	public boolean quotaIsExceeded(Number current);
	public boolean quotaIsExceeded(long current);
	public boolean quotaIsExceeded(int current);

	public String getExceededMessage();
}
