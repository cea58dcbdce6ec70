package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.elsatia.container.config.lifecycle.LifecycleHandler;
import com.elsatia.container.config.lifecycle.ReportHandler;
import com.elsatia.container.config.lifecycle.WorkHandler;
import com.elsatia.container.util.ProgressIterable;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerConfigRegistriesTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static ServiceRegistry.Factory factory(String name, List<Service> created) {
        return new ServiceRegistry.Factory() {
            public String getServiceName() {
                return name;
            }
            public Service create(Object context) {
                Service service = () -> name;
                created.add(service);
                return service;
            }
        };
    }

    @Test
    public void configsAndServicesAreCreatedOnceOverriddenAndClearedOnReload() throws Exception {
        List<Service> defaults = new ArrayList<>();
        List<Service> overrides = new ArrayList<>();
        ContainerConfig config = ContainerConfigPropertiesTest.create(_tmp.getRoot(), null, "",
            factory("Other", new ArrayList<>()), factory("Svc", overrides)).getKey();
        ServiceRegistry.Factory svc = factory("Svc", defaults);
        Service service = config.getService(svc);
        assertSame(service, config.getService(svc));
        assertSame(service, config.getService("Svc"));
        AccountConfig account = config.getAccountConfig("owner");
        Service accountService = account.getService(svc);
        assertSame(accountService, account.getService(svc));
        assertEquals(Arrays.asList(service, accountService), overrides);
        assertEquals(0, defaults.size());

        List<Config> configs = new ArrayList<>();
        ConfigRegistry.Factory factory = new ConfigRegistry.Factory() {
            public String getConfigName() {
                return "Cfg";
            }
            public Config create(Object context) {
                Config created = new Config() {
                };
                configs.add(created);
                return created;
            }
        };
        Config containerCfg = config.getConfig(factory);
        assertSame(containerCfg, config.getConfig(factory));
        Config accountCfg = account.getConfig(factory);
        assertSame(accountCfg, account.getConfig(factory));
        assertNotSame(containerCfg, accountCfg);
        config.reloadContainerProperties();
        assertNotSame(containerCfg, config.getConfig(factory));
        assertNotSame(accountCfg, account.getConfig(factory));
        account.reloadAccountProperties();
        account.getConfig(factory);
        assertEquals(5, configs.size());
    }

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
        ProgressIterable<WorkHandler> works = controller.getWorkHandlers();
        config.addLifecycleHandler(handler(WorkHandler.class, "late"));
        assertEquals("workHandler 0 of 1", works.getProgress());
        List<WorkHandler> seen = new ArrayList<>();
        works.forEach(seen::add);
        assertEquals(Arrays.asList(work), seen);
        assertEquals("workHandler 1 of 1", works.getProgress());
        assertSame(report, controller.getReportHandlers().iterator().next());
        config.removeLifecycleHandler(work);
        assertEquals("late", controller.getWorkHandlers().iterator().next().getName());
        assertEquals(1, controller.getWorkHandlers().getApproximateSize());
    }
}
