/*
 * Runs the tray against the installed example's configuration in a headless JVM, where no icon
 * appears but settings and the monitor's model still work. The example is installed once per
 * class, and the config and TrayIconUtil are set up once in start. All tests therefore share
 * TrayIconUtil's static state and the installation's files, so the check-box test's saved changes
 * stay visible to the tests after it. The tests check the tooltip, the menu, the icon paths, the
 * saving of settings, the monitor's table contents, and that a menu entry runs a class's main.
 */
package com.elsatia.container.config.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.ContainerLauncherTest;
import com.elsatia.container.config.AtomEvent;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.event.StatusEvent;
import com.elsatia.model.status.MenuEntry;
import com.elsatia.model.status.Separator;
import com.elsatia.model.status.StopAtom;
import com.elsatia.model.status.SysTrayConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tray set up from the example's systray.xml (headless: no icon, but the settings and the monitor's model). */
public class TrayIconUtilSettingsTest {
    /**
     * A class rule keeps one installation for every test in the class and deletes it after the
     * last one.
     */
    @ClassRule
    public static TemporaryFolder TMP = new TemporaryFolder();
    private static ContainerConfig _config;
    /**
     * The installed conf directory; its parent is the installation base that the icon paths are
     * resolved against.
     */
    private static File _conf;

    @BeforeClass
    public static void start() throws Exception {
        Path base = TMP.newFolder("atom").toPath();
        ContainerLauncherTest.installExample(base);
        _conf = base.resolve("conf").toFile();
        // The config comes from create, not createTest, so it is read from the installed example's
        // files.
        _config = ContainerConfig.create(null, null, false).getKey();
        UIContext.setConfig(_config);
        // TrayIconUtil is initialized only after UIContext holds this config.
        TrayIconUtil.initialize();
    }

    @Test
    public void testExampleTrayConfig() throws Exception {
        // The tooltip joins the tray title and the container name with " - ": "Example Atom" and
        // "Example Container".
        assertEquals("Example Atom - Example Container", TrayIconUtil.getStaticTooltip());
        SysTrayConfig tray = TrayIconUtil.getConfig();
        List<Object> menu = tray.getMenuItems();
        // Two entries, then a separator, then the stop item at index 3, which is why the loop
        // below stops at 2.
        assertEquals(Arrays.asList(MenuEntry.class, MenuEntry.class, Separator.class, StopAtom.class),
                     menu.stream().map(Object::getClass).collect(Collectors.toList()));
        assertEquals("Stop", ((StopAtom) menu.get(3)).getTitle());
        assertEquals(Arrays.asList("Current Activity Monitor", "About"),
                     Arrays.asList(((MenuEntry) menu.get(0)).getTitle(), ((MenuEntry) menu.get(1)).getTitle()));
        for (int i = 0; i < 2; i++) {
            // what MenuEventListener runs: a static main declared on the named class itself
            Class<?> screen = Class.forName(((MenuEntry) menu.get(i)).getActionListenerClass());
            // getDeclaredMethod sees only methods declared on the class itself, not inherited
            // ones, and throws NoSuchMethodException if main is missing, which fails the test.
            assertTrue(Modifier.isStatic(screen.getDeclaredMethod("main", String[].class).getModifiers()));
        }
        // the icon paths are relative to the installation, where the README starts the container
        File base = _conf.getParentFile();
        assertTrue(new File(base, tray.getStaticTrayIconPath()).isFile());
        assertTrue(new File(base, tray.getAnimatedTrayIconPath()).isFile());
    }

    @Test
    public void testCheckBoxesSaved() throws Exception {
        // The example starts with animation enabled, so the setter below makes a visible change.
        assertFalse(TrayIconUtil.isDisableTrayIconAnimation());
        TrayIconUtil.setDisableTrayIconAnimation(true);
        TrayIconUtil.setDisableTrayNotifications(true);
        // Read back after the setters, so this is the saved configuration, not the one loaded at
        // start.
        SysTrayConfig saved = TrayIconUtil.getConfig();
        assertTrue(saved.isDisableTrayIconAnimation());
        assertTrue(saved.isDisableTrayNotifications());
        // the rest of the user's file is kept
        assertEquals("Example Atom", saved.getTrayTitle());
        assertEquals(4, saved.getMenuItems().size());

        assertFalse(TrayIconUtil.isShowMonitorOnStartup());
        TrayIconUtil.setShowMonitorOnStartup(true);
        // Read as ISO-8859-1, the encoding java.util.Properties uses for its text files. Passing
        // the whole file as the assertion message shows its content on failure.
        String props = new String(Files.readAllBytes(new File(_conf, "container.properties").toPath()),
                                  StandardCharsets.ISO_8859_1);
        assertTrue(props, props.contains("com.elsatia.container.showMonitorOnStartup=true"));
        assertTrue(props, props.contains("com.elsatia.container.name=Example Container"));
    }

    @Test
    public void testMonitorListsEvents() throws Exception {
        // One WARNING event whose type "process.execution" is turned into the monitor's type
        // column below.
        _config.getStatusEventManager().addEvent(
            new AtomEvent(null, "process.execution", StatusEvent.Level.WARNING, "Process", "Running order sync"));
        // headless, the window fails (logged) but its table model is the monitor's own
        DefaultStatusListUI ui = new DefaultStatusListUI(_config);
        // StatusTableModel is an inner, non-static class, so its constructor takes the enclosing
        // DefaultStatusListUI as its only parameter.
        Class<?> modelClass = Class.forName(DefaultStatusListUI.class.getName() + "$StatusTableModel");
        Constructor<?> constructor = modelClass.getDeclaredConstructor(DefaultStatusListUI.class);
        // The model's constructor and setData are not public, so reflection must make them
        // accessible before calling them.
        constructor.setAccessible(true);
        AbstractTableModel model = (AbstractTableModel) constructor.newInstance(ui);
        java.lang.reflect.Method setData = modelClass.getDeclaredMethod("setData", List.class);
        setData.setAccessible(true);
        setData.invoke(model, _config.getStatusEventManager().getEventList());

        assertEquals(1, model.getRowCount());
        assertEquals("Type,Status,Duration,Created", String.join(",", Arrays.asList(
            model.getColumnName(0), model.getColumnName(1), model.getColumnName(2), model.getColumnName(3))));
        // The dotted type "process.execution" is shown as the words "Process Execution".
        assertEquals("Process Execution", model.getValueAt(0, 0));
        assertEquals("Running order sync", model.getValueAt(0, 1));
        // An event with no duration shows "--" in the duration column.
        assertEquals("--", model.getValueAt(0, 2));
        String created = (String) model.getValueAt(0, 3);
        // The creation time has one-second resolution and is parsed in the default time zone. It
        // must be no later than now and less than a minute old.
        long age = System.currentTimeMillis() - new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(created).getTime();
        assertTrue(created, age >= 0 && age < 60000);
    }

    @Test
    public void testMenuEntryRunsMain() throws Exception {
        // A null action event is enough: the listener only needs the class name it was built with
        // to find and call that class's main.
        new MenuEventListener(Screen.class.getName()).actionPerformed(null);
        // main may run on another thread, so the test waits on the latch for up to ten seconds
        // rather than checking right away.
        assertTrue(Screen.OPENED.await(10, TimeUnit.SECONDS));
    }

    /**
     * Public and static so the listener can load it by name and call its main from another
     * package.
     */
    public static class Screen {
        static final CountDownLatch OPENED = new CountDownLatch(1);

        public static void main(String[] args) {
            OPENED.countDown();
        }
    }
}
