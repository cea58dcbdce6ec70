/*
 * Integer quota on an account's HTTP requests per second; a rate above the limit is exceeded.
 */
package com.elsatia.container.config.quota;

/**
 * A quota on the number of Http requests
 */
public class HttpRequestRateQuota extends IntQuota {

	public HttpRequestRateQuota(String limit) {
		super(limit);
	}

	public HttpRequestRateQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.HTTP_REQUEST_RATE;
	}

	@Override
	public String getExceededMessage() {
		// The message states the limit as a per-second rate.
		return "Account has exceeded the limit of " + getLimit() + " http requests per second.";
	}
}
