package com.elsatia.container.config;

/**
 * Security setting. With CUSTOM, the level comes from separate flags.
 */
public enum SecurityLevel {
	/**
	 * High Security.
	 */
	HIGH,
	/**
	 * Low Security.
	 */
	LOW,
	/**
	 * Customized based on some Flags.
	 */
	CUSTOM;
}
