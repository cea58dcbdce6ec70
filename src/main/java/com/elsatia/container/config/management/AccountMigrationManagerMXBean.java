/*
 * Declares two management operations for moving an account's data: one generates it and the other
 * downloads and extracts it from a source container URL. Both take the same account id, migration
 * id and secret key. Both are declared to throw Throwable, so any failure from the implementation
 * can propagate to the JMX invocation.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import javax.management.MXBean;

@MXBean
public interface AccountMigrationManagerMXBean extends ServiceMXBean {
	
	@OperationDisplayInfo(value="Generates account data for cloud migration", impact=1)
	public void generateAccountData(@ParameterDisplayInfo(value="The accountId", name="accountId") String accountId, 
			@ParameterDisplayInfo(value="The unique Migration Id", name="migrationId") String migrationId,
			@ParameterDisplayInfo(value="The secret key", name="secretKey") String secretKey) throws Throwable;

	@OperationDisplayInfo(value="Download and extract account data for cloud migration", impact=1)
	public void downloadAccountData(@ParameterDisplayInfo(value="The source container URL", name="sourceURL") String sourceURL, 
			@ParameterDisplayInfo(value="The accountId", name="accountId") String accountId, 
			@ParameterDisplayInfo(value="The unique Migration Id", name="migrationId") String migrationId,
			@ParameterDisplayInfo(value="The secret key", name="secretKey") String secretKey) throws Throwable;
}
