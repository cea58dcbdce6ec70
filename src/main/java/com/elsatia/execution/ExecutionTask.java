package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;

/**
 * One execution of account work, with the account it runs for and its working directory.
 *
 * @see ExecutionManager
 */
public class ExecutionTask {

    private final AccountConfig _accountConfig;
    private final String _directory;

    /**
     * @param accountConfig the account, not null
     * @param directory the path of the execution's working directory
     */
    public ExecutionTask(AccountConfig accountConfig, String directory) {
        _accountConfig = accountConfig;
        _directory = directory;
    }

    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

    public ContainerConfig getContainerConfig() {
        return _accountConfig.getContainerConfig();
    }

    public String getDirectory() {
        return _directory;
    }
}
