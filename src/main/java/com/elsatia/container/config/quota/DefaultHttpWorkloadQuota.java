/*
 * Text quota carrying the default HTTP workload setting, tagged DEFAULT_HTTP_WORKLOAD.
 */
package com.elsatia.container.config.quota;

public class DefaultHttpWorkloadQuota extends StringQuota {
	public DefaultHttpWorkloadQuota(String limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.DEFAULT_HTTP_WORKLOAD;
	}
}
