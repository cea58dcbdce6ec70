/*
 * Integer quota on connector track documents; a count above the limit is exceeded, and the message
 * reports it.
 */
package com.elsatia.container.config.quota;

/**
 * A quota on the number of connector track documents
 */
public class MaxConnectorTrackDocsQuota extends IntQuota {

	public MaxConnectorTrackDocsQuota(String limit) {
		super(limit);
	}

	public MaxConnectorTrackDocsQuota(int limit) {
		super(limit);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.MAX_CONNECTOR_TRACK_DOCS;
	}

	@Override
	public String getExceededMessage() {
		return "Account has exceeded the limit of " + getLimit() + " connector track documents.";
	}

}
