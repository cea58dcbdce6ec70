package com.elsatia.model.message.update;

/**
 * A platform request to update the container installation.
 */
public class ContainerUpdate {
}
