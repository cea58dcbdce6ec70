/*
 * Boolean quota stating whether an account may archive data, tagged ACCOUNT_DATA_ARCHIVE_ALLOWED.
 */
package com.elsatia.container.config.quota;

public class DataArchivingEnabledQuota extends BooleanQuota {

	public DataArchivingEnabledQuota(String limit) {
		// Only "true", ignoring case and surrounding spaces, enables it.
		super(limit);
	}

	public DataArchivingEnabledQuota(boolean limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.ACCOUNT_DATA_ARCHIVE_ALLOWED;
	}
}
