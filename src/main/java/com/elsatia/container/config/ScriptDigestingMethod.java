/*
 * Lists the script digesting choices: hash code, SHA-256 or SHA-512.
 */
package com.elsatia.container.config;

public enum ScriptDigestingMethod {
	/**
	 * HashCode
	 */
	HASH_CODE,
	/**
	 * Sha256
	 */
	SHA256,
	/**
	 * Sha512
	 */
	SHA512;
}
