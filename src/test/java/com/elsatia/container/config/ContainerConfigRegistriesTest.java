/*
 * Checks two container registries: the lookup of services and configs by factory name, at
 * container and account level, and the work and report handler lists that a controller exposes.
 * The test class is itself the config factory. Every config it creates is appended to the shared
 * _created list, and so is every service built by a recording service factory, so the tests count
 * creations by the list's size and order.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import com.elsatia.container.config.lifecycle.LifecycleHandler;
import com.elsatia.container.config.lifecycle.ReportHandler;
import com.elsatia.container.config.lifecycle.WorkHandler;
import com.elsatia.container.util.ProgressIterable;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves as the config factory handed to getConfig, registered under the name "Cfg".
 */
public class ContainerConfigRegistriesTest implements ConfigRegistry.Factory {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    /**
     * Creation log shared by create and by recording service factories; JUnit builds a new test
     * instance per test, so each test starts with it empty.
     */
    private final List<Object> _created = new ArrayList<>();

    public String getConfigName() {
        return "Cfg";
    }

    public Config create(Object context) {
        Config config = new Config() {
        };
        _created.add(config);
        return config;
    }

    /**
     * Builds a service factory whose service returns the factory name; only a recording factory
     * logs what it creates, which lets a test tell which of two same-named factories did the work.
     */
    private ServiceRegistry.Factory factory(String name, boolean recorded) {
        return new ServiceRegistry.Factory() {
            public String getServiceName() {
                return name;
            }
            public Service create(Object context) {
                Service service = () -> name;
                if (recorded) {
                    _created.add(service);
                }
                return service;
            }
        };
    }

    @Test
    public void configsAndServicesAreCreatedOnceOverriddenAndClearedOnReload() throws Exception {
        ContainerConfig config = ContainerConfigPropertiesTest.create(_tmp.getRoot(), null, "",
            factory("Other", false), factory("Svc", true)).getKey();
        // This factory records nothing, so the two logged entries asserted below show that the
        // "Svc" factory registered at creation built both services in place of the one passed
        // here.
        ServiceRegistry.Factory svc = factory("Svc", false);
        Service service = config.getService(svc);
        assertSame(service, config.getService(svc));
        AccountConfig account = config.getAccountConfig("owner");
        Service accountService = account.getService(svc);
        assertSame(accountService, account.getService(svc));
        assertEquals(Arrays.asList(service, accountService), _created);

        // From here the log counts configs: the calls at 64 and 66 create two, 69 and 70 create
        // two more because the container reload also dropped the account's config, and 72 creates
        // the fifth after the account reload, giving 5.
        _created.clear();
        Config containerCfg = config.getConfig(this);
        assertSame(containerCfg, config.getConfig(this));
        Config accountCfg = account.getConfig(this);
        assertSame(accountCfg, account.getConfig(this));
        config.reloadContainerProperties();
        assertNotSame(containerCfg, config.getConfig(this));
        assertNotSame(accountCfg, account.getConfig(this));
        account.reloadAccountProperties();
        account.getConfig(this);
        assertEquals(5, _created.size());
    }

    /**
     * Proxy that answers equals by identity and every other call with the given name, so getName()
     * reports it.
     */
    private static <T> T handler(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : name));
    }

    @Test
    public void controllerHandsOutSnapshotsOfWorkAndReportHandlers() throws Exception {
        ContainerConfig config = ContainerConfig.createTest(null, new Properties(), _tmp.getRoot());
        ContainerConfig.Controller controller = (ContainerConfig.Controller) config;
        WorkHandler work = handler(WorkHandler.class, "work");
        ReportHandler report = handler(ReportHandler.class, "report");
        config.addLifecycleHandler(work);
        config.addLifecycleHandler(report);
        config.addLifecycleHandler(handler(LifecycleHandler.class, "plain"));
        // Snapshot taken before "late" is added, so its progress counts a single work handler; the
        // report and plain handlers are not part of it.
        ProgressIterable<WorkHandler> works = controller.getWorkHandlers();
        config.addLifecycleHandler(handler(WorkHandler.class, "late"));
        assertEquals("workHandler 0 of 1", works.getProgress());
        Iterator<WorkHandler> it = works.iterator();
        assertSame(work, it.next());
        assertFalse(it.hasNext());
        // Progress advances as the iterator hands out each handler.
        assertEquals("workHandler 1 of 1", works.getProgress());
        assertSame(report, controller.getReportHandlers().iterator().next());
        config.removeLifecycleHandler(work);
        // With "work" removed only "late" remains, which gives the approximate size of 1.
        assertEquals("late", controller.getWorkHandlers().iterator().next().getName());
        assertEquals(1, controller.getWorkHandlers().getApproximateSize());
    }
}
