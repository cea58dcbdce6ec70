package com.elsatia.container.config;

/**
 * Holds only string constants naming tracked-document fields. The string values, not the constant
 * names, are what other code writes and matches. Changing a value breaks agreement with anything
 * that already uses the old string, while renaming a constant does not.
 * CUSTOM_TRADING_PARTNER_CHANNEL_ID is a prefix, not a whole field name, per its own comment.
 */
public class TrackDocumentFields {
	
    /** (String) The execution ID */
    public static final String FIELD_EXECUTION_ID = "executionid";

    /** Track document status */
    public static final String FIELD_STATUS = "status";

    /** (String) The domain container name */
    public static final String FIELD_CONTAINER_NAME = "containername";

    /** (String) The ID used to identify the container. */
    public static final String FIELD_CONTAINER_LOCALHOST_ID = "containerlocalhostid";

    /** (String) The ID used to identify the connection. */
    public static final String FIELD_CONNECTION_ID = "connectionid";

    /** (String) The ID used to identify the operation. */
    public static final String FIELD_OPERATION_ID = "operationid";

    /** The date processed field. */
    public static final String DATE_PROCESSED_FIELD = "dateprocessed";

    /** The execution name field. */
    public static final String EXECUTION_NAME_FIELD = "executionname";

    /** The operation name field. */
    public static final String OPERATION_NAME_FIELD = "operationname";

    /** The connector name field. */
    public static final String CONNECTOR_NAME_FIELD = "connectorname";

    /** The connector type field. */
    public static final String CONNECTOR_TYPE_FIELD = "connectortype";

    /** The step field. */
    public static final String STEP_FIELD = "step";

    /** The action type field. */
    public static final String ACTION_TYPE_FIELD = "actiontype";

    /** Source Connector Name field. */
    public static final String SOURCE_CONNECTOR_NAME = "sourceconnectorname";

    /** Source Connector Type field. */
    public static final String SOURCE_CONNECTOR_TYPE = "sourceconnectortype";

    /** Source Action Type field. */
    public static final String SOURCE_ACTION_TYPE = "sourceactiontype";

    /** (Integer) Incremental Count */
    public static final String INCREMENTAL_COUNT = "incrementalcount";
	
	/** The record type for container connector track data. */
    public static final String CONNECTOR_RECORD_TYPE = "connector";
	
	/** The prefix of a custom trading partner channel ID. */
    public static final String CUSTOM_TRADING_PARTNER_CHANNEL_ID = "custom_tradingpartner_partner_channel";
	
	 /**
     * Constructs the class. Should never be called because this only holds constants.
     */
    private TrackDocumentFields() {
    }
}
