package com.elsatia.model.message.update;

/**
 * What an API deployment update does with the stored deployment config.
 */
public enum Mode {
    CREATE,
    UPDATE,
    DELETE
}
