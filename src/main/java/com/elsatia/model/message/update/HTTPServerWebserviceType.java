package com.elsatia.model.message.update;

/**
 * The web service mode of the shared HTTP server. User filters apply to every type but BASIC.
 */
public enum HTTPServerWebserviceType {
    BASIC,
    INTERMEDIATE
}
