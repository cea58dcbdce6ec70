/*
 * Text quota carrying the default AS2 workload setting, tagged DEFAULT_AS2_WORKLOAD.
 */
package com.elsatia.container.config.quota;

public class DefaultAs2WorkloadQuota extends StringQuota {
	public DefaultAs2WorkloadQuota(String limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.DEFAULT_AS2_WORKLOAD;
	}
}
