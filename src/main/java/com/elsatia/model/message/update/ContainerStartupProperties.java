package com.elsatia.model.message.update;

/**
 * The startup properties the platform reports for a container.
 */
public class ContainerStartupProperties {
}
