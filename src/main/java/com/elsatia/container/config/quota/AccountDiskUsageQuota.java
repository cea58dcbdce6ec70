package com.elsatia.container.config.quota;

import com.elsatia.util.ByteUnit;

/**
 * Disk usage quota for an account
 */
public class AccountDiskUsageQuota extends LongQuota {

	/**
	 * Constructor
	 * @param limit  in bytes
	 */
	public AccountDiskUsageQuota(long limit) {
		super(limit);
	}

	/**
	 * Constructor
	 * @param limit Accepts a value with a unit.  examples [1 KB | 2 MB | 3 GB | 30 tb]
	 * @throws IllegalArgumentException
	 */
	public AccountDiskUsageQuota(String limit) throws IllegalArgumentException {
		// Parsing runs before delegating, so an invalid unit fails construction and the stored
		// limit is always in bytes.
		this(tokenizeLimit(limit));
	}

	@Override
	public QuotaType getType() {
		return QuotaType.ACCOUNT_DISK_USAGE;
	}

	@Override
	public String getExceededMessage() {
		return "Account directory has exceeded its size quota of " + toByteLimitString() + ".  Account suspended.  Please Contact support.";
	}

	/**
	 * @throws IllegalArgumentException is thrown on tokenize errors
	 */
	private static long tokenizeLimit(String limit)  {

		try {
			return ByteUnit.parseByteUnit(limit);
		}
		catch (IllegalArgumentException e) {
			// Rethrown with the raw input and the expected format; the original exception is not
			// kept as the cause.
			throw new IllegalArgumentException("Disk space configuration [" + limit + "] is invalid.  Format should be 'value [KB|MB|GB|TB]'");
		}
	}
}
