package com.elsatia.container.config.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.config.ContainerConfig;

import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Without conf/systray.xml, or with the UI disabled, the tray shows nothing and fails nothing. */
public class TrayIconUtilDisabledTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testNoSysTrayConfigShowsNothing() throws Exception {
        Properties props = new Properties();
        props.setProperty("com.elsatia.container.showMonitorOnStartup", "true");
        ContainerConfig config = ContainerConfig.createTest(null, props, _tmp.getRoot());
        List<Throwable> edtErrors = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> edtErrors.add(e)));
        List<LogRecord> uiLog = new ArrayList<>();
        Logger.getLogger("com.elsatia.container.config.tray").addHandler(new Handler() {
            public void publish(LogRecord record) { uiLog.add(record); }
            public void flush() { }
            public void close() { }
        });

        // as the launcher does when the UI is enabled
        UIContext.setConfig(config);
        TrayIconUtil.initialize();
        TrayIconUtil.showStartupMonitorUI();
        assertEquals("", TrayIconUtil.getStaticTooltip());
        // with a tray these would reach the (missing) icon on the event thread
        TrayIconUtil.beaconTrayMessage("caption", "text", TrayIcon.MessageType.INFO);
        TrayIconUtil.setTrayIconAnimation(true);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("[]", edtErrors.toString());

        // the monitor opens nowhere once the UI is disabled (headless, an attempt would log a failure)
        config.setContainerProperty("com.elsatia.container.enableUI", "false", "test");
        DefaultStatusListUI.main();
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(uiLog.isEmpty());
    }
}
