package com.elsatia.container;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerCryptoUtil;
import com.elsatia.container.config.ContainerDiagnostic;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.container.config.ResourceManager;
import com.elsatia.container.config.VaultUtil;
import com.elsatia.container.config.jvmcompatibility.SecurityCompatibility;
import com.elsatia.container.config.quota.QuotaManager;
import com.elsatia.container.config.tray.TrayIconUtil;
import com.elsatia.container.config.tray.UIContext;
import com.elsatia.logging.SingleLineFormatter;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.vault.VaultClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Starts the container: builds its configuration, sets up its logging, starts its services and accounts, and keeps
 * it running until the JVM shuts down.
 */
public final class ContainerLauncher {
    private static final Logger logger = Logger.getLogger(ContainerLauncher.class.getPackage().getName());
    static final String LOG_FILE_NAME = "container.log";

    private final ContainerConfig _config;
    private final ContainerConfig.Controller _controller;
    private ResourceManager _resourceManager;
    private QuotaManager _quotaManager;

    private ContainerLauncher(Map.Entry<ContainerConfig, ContainerConfig.Controller> container) {
        _config = container.getKey();
        _controller = container.getValue();
    }

    /**
     * Starts the container and waits until it has stopped.
     *
     * @param args the local host id of this node, optional
     */
    public static void main(String[] args) throws Exception {
        ContainerLauncher launcher = start(args.length > 0 ? args[0] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> launcher.stop("JVM shutdown"), "ContainerShutdown"));
        launcher.getConfig().waitForStatus(ContainerStatus.STOPPED);
    }

    /**
     * Creates the container configuration, sets up logging, starts the services and the accounts, and moves the
     * status to RUNNING.
     *
     * @param localHostId the local host id of this node, or null
     * @return the running container
     * @throws IOException if the log file cannot be opened or the tmp directory made
     */
    public static ContainerLauncher start(String localHostId) throws IOException {
        ContainerLauncher launcher = new ContainerLauncher(ContainerConfig.create(localHostId, null, true));
        launcher.startImpl();
        return launcher;
    }

    private void startImpl() throws IOException {
        File logFile = FileUtil.makePath(_config.getLogsDirectory(), LOG_FILE_NAME);
        FileUtil.ensureParentDir(logFile);
        FileUtil.ensureDir(_config.getTmpDirectory());
        Handler fileHandler = new FileHandler(logFile.getPath(), true);
        fileHandler.setFormatter(new SingleLineFormatter());
        _controller.setupContainerLogging(fileHandler);
        // only a single-tenant container loads KMS properties
        if (_config.useKMS()) {
            _config.setCryptoContext(ContainerCryptoUtil.loadVaultCryptoContext(_config,
                    vaultClient(_config.getKmsPropertiesAsInputStream()),
                    VaultUtil.kmsCustomPropertiesExist(_config.getConfDirectory()) ?
                            vaultClient(_config.getCustomVaultPropertiesAsInputStream()) : null));
        }

        SecurityCompatibility.init();
        _resourceManager = new ResourceManager(_config, null, true, true).registerInstance();
        _quotaManager = new QuotaManager(_config).registerInstance();
        _quotaManager.start();
        _config.registerManagementService("ContainerDiagnostic", new ContainerDiagnostic(_config, logger));

        for (String accountId : _config.getContainerAccountIds(ContainerConfig.AccountState.POSSIBLE)) {
            try {
                AccountConfig accountConfig = _config.getAccountConfig(accountId);
                if (_config.isMultiTenant() && accountConfig.useKMS()) {
                    File conf = accountConfig.getConfDirectory();
                    accountConfig.setVaultClient(vaultClient(accountConfig.getKMSPropertiesAsInputStream()));
                    if (VaultUtil.kmsCustomPropertiesExist(conf)) {
                        accountConfig.setCustomVaultClient(vaultClient(
                                new FileInputStream(new File(conf, VaultUtil.KMS_CUSTOM_PROPERTIES_FILENAME))));
                    }
                    accountConfig.initializeKMS();
                }
                _controller.setAccountConfigInitialized(accountConfig);
            } catch (RuntimeException | IOException e) {
                LogUtil.severe(logger, e, "Unable to initialize account %s", accountId);
            }
        }

        if (_config.isEnableUI()) {
            UIContext.setConfig(_config);
            TrayIconUtil.initialize();
            TrayIconUtil.showStartupMonitorUI();
        }

        _controller.setStatus(ContainerStatus.INITIALIZING, ContainerStatus.RUNNING);
    }

    /**
     * Stops the services and moves the status through STOPPING to STOPPED, which lets the container log close.
     *
     * @param reason the shutdown reason, kept unless one was set before
     */
    public void stop(String reason) {
        _controller.setShutdownReason(reason);
        if (_controller.setStatus(_config.getStatus(), ContainerStatus.STOPPING)) {
            _quotaManager.stop();
            _resourceManager.stop();
            _controller.setStatus(ContainerStatus.STOPPING, ContainerStatus.STOPPED);
        }
    }

    public ContainerConfig getConfig() {
        return _config;
    }

    private static VaultClient vaultClient(InputStream kmsProperties) throws IOException {
        return new VaultClient(PropertyUtil.load(kmsProperties));
    }
}
