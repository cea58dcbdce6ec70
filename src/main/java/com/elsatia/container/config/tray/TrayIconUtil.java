/*
 * Holds the tray UI's startup logic and user settings and forwards status activity to TrayIconUI.
 * The static initializer reads systray.xml from the container's conf directory when the container
 * enables the UI. It builds the tooltip and schedules TrayIconUI.configure on the Swing event
 * thread, which then registers UIEventListener with the status event manager. The public entry
 * points and the listener post all icon work through SwingUtilities.invokeLater. The animation and
 * notification flags live in volatile fields and are written back to systray.xml whenever they
 * change. UIContext.setConfig must run before this class is first used, because the container
 * configuration is read once during class initialization.
 */
package com.elsatia.container.config.tray;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.StatusEventListener;
import com.elsatia.container.config.StatusQueueEvent;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.status.SysTrayConfig;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StringUtil;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.xml.bind.Marshaller;

/**
 * Tray icon operations used for communicating {@link StatusQueueEvent} information with the
 * end user.
 */
public class TrayIconUtil {
    private final static Logger logger = Logger.getLogger("com.elsatia.container.config.tray");

    /**
     * Default name of the tray icon.
     */
    private static final String DEFAULT_TRAYICON_BASE = "Elsatia Atom";
    /**
     * System Tray configuration file name that is user maintained.
     */
    private static final String SYSTRAYCONFIG_FILENAME = "systray.xml";
    /**
     * Read once at class load; if UIContext has no config yet, the initializer fails when it calls
     * isEnableUI.
     */
    private static final ContainerConfig CONFIG = UIContext.getConfig();
    private static boolean UI_ENABLED;
    private static String STATIC_TOOLTIP;
    /**
     * Volatile because the settings are written from callers outside the event thread and read on
     * the event thread.
     */
    private static volatile boolean _disableIconAnimation;
    private static volatile boolean _disableNotifications;
    private static volatile boolean _showMonitorOnStartup;

    // static initialization only once.
    static {
        // Runs once, at class initialization. A null result (UI disabled, or the file missing or
        // unreadable) leaves UI_ENABLED false, so every public entry point becomes a no-op.
        SysTrayConfig initConfig = loadInitConfig();
        if (initConfig != null) {
            STATIC_TOOLTIP = formatToolTipText(initConfig);
            UI_ENABLED = true;
            initializeTrayIcon(initConfig);
        } else {
            STATIC_TOOLTIP = "";
            UI_ENABLED = false;
        }
    }

    /**
     * Empty on purpose: calling it forces class initialization and therefore the static block
     * above.
     */
    public static void initialize() {
    }

    /**
     * The monitor-on-startup flag comes from a container property and is set even when systray.xml
     * cannot be read. The two disable flags are taken from the file only when it loads.
     */
    private static SysTrayConfig loadInitConfig() {
        if (!CONFIG.isEnableUI())
            return null;

        // see if we have this property in CONFIG
        _showMonitorOnStartup = StringUtil.equalsIgnoreCase(
            CONFIG.getContainerProperty("com.elsatia.container.showMonitorOnStartup"), Boolean.TRUE.toString());

        SysTrayConfig config = null;
        try {
            config = getConfig();
            if (config != null) {
                _disableIconAnimation = config.isDisableTrayIconAnimation();
                _disableNotifications = config.isDisableTrayNotifications();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred configuring tray icon.", e);
        }
        return config;
    }

    private static void initializeTrayIcon(SysTrayConfig initConfig) {

        // The init call stores the config in the runnable before it is queued. The tray icon is
        // then built on the event thread, after the static initializer has finished.
        SwingUtilities.invokeLater(new Runnable() {
            // cached for async
            SysTrayConfig initConfig;

            public Runnable init(SysTrayConfig configArg) {
                this.initConfig = configArg;
                return this;
            }

            @Override
            public void run() {
                try {
                    // The event listener is registered only when a tray icon was actually added,
                    // so status events are never routed to an unconfigured icon.
                    if (TrayIconUI.configure(initConfig)) {
                        // add our listener
                        CONFIG.getStatusEventManager().addListener(new UIEventListener());
                    }
                } catch (Exception e) {
                    logger.log(Level.FINE, "Errors occurred initializing tray icon.", e);
                }
            }
        }.init(initConfig));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization System Tray config file operations.

    static synchronized SysTrayConfig getConfig() {
        // Reads the file fresh on every call. Any I/O or parsing failure, or a root element of
        // another type, yields null instead of an exception.
        SysTrayConfig config = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getSysTrayConfigFile());
            Object unmarshalled = JAXBUtil.unmarshal(SysTrayConfig.class, fis);
            if (unmarshalled instanceof SysTrayConfig)
                config = (SysTrayConfig) unmarshalled;
        } catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred loading systray config from file.", e);
        } finally {
            IOUtil.closeQuietly(fis);
        }
        return config;
    }

    /**
     * Re-reads the current file and overwrites only the two disable flags, so other
     * user-maintained content is written back as read. If the file cannot be read, nothing is
     * saved.
     */
    private static synchronized void saveConfig() {
        try {
            SysTrayConfig config = getConfig();
            if (config == null)
                return;
            // overwrite the stored user settings
            config.setDisableTrayIconAnimation(_disableIconAnimation);
            config.setDisableTrayNotifications(_disableNotifications);
            AtomicFileOutputStream out = null;
            try {
                out = new AtomicFileOutputStream(getSysTrayConfigFile());
                Marshaller m = JAXBContexts.getContext(SysTrayConfig.class).createMarshaller();
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                JAXBUtil.marshal(m, config, out);
                // closeComplete is the success path of the atomic stream; when marshalling throws,
                // only closeQuietly runs in the finally block.
                out.closeComplete();
            } finally {
                IOUtil.closeQuietly(out);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred saving systray config from file.", e);
        }
    }

    private static File getSysTrayConfigFile() {
        return FileUtil.makePath(CONFIG.getConfDirectory(), SYSTRAYCONFIG_FILENAME);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Configuration related operations at runtime.

    private static String formatToolTipText(SysTrayConfig config) {
        // Uses the configured tray title unless it is blank. For example, with no title, container
        // name "main" and host id "h1", the result is "Elsatia Atom - main (h1)"; without a host
        // id it is "Elsatia Atom - main".
        String staticTrayiconBase = DEFAULT_TRAYICON_BASE;
        if (config != null && !StringUtil.isBlank(config.getTrayTitle()))
            staticTrayiconBase = config.getTrayTitle();
        return staticTrayiconBase + " - " + CONFIG.getContainerName()
                + (CONFIG.getLocalHostId() != null
                ? " (" + CONFIG.getLocalHostId() + ")" : "");
    }

    /**
     * @return constructed static tooltip text
     */
    static String getStaticTooltip() {
        // Set once by the static initializer and empty when the UI is disabled.
        return STATIC_TOOLTIP;
    }

    /**
     * Dropped when the UI is disabled; otherwise the call is queued on the event thread, so it
     * returns before the message shows.
     */
    public static void beaconTrayMessage(final String caption, final String text, final TrayIcon.MessageType type) {
        if(UI_ENABLED) {
            SwingUtilities.invokeLater(new Runnable() {
                                           public void run() {
                                               TrayIconUI.beaconTrayMessage(caption, text, type);
                                           }
                                       });
        }
    }

    /**
     * Each call queues one increment or decrement of TrayIconUI's animation count, in the order
     * the calls are made.
     */
    public static void setTrayIconAnimation(final boolean onoff) {
        if(UI_ENABLED) {
            SwingUtilities.invokeLater(new Runnable() {
                                           public void run() {
                                               TrayIconUI.setTrayIconAnimation(onoff);
                                           }
                                       });
        }
    }

    public static void showStartupMonitorUI() {
         // The monitor window opens only when the UI is enabled and the startup flag came out
         // true.
         if(!UI_ENABLED || !_showMonitorOnStartup) {
             return;
         }
            SwingUtilities.invokeLater(new Runnable() {
                                           public void run() {
                                               DefaultStatusListUI.main();
                                           }
            });

    }

///////////////////////////////////////////////////////////////////////////
    // Property operations.

    /**
     * Enables or disables the tray icon animation and persists the setting.
     *
     * @param disableIconAnimation Setting.
     */
    static void setDisableTrayIconAnimation(final boolean disableIconAnimation) {
        // Skips the file rewrite when the value is unchanged.
        if (_disableIconAnimation == disableIconAnimation)
            return;

        _disableIconAnimation = disableIconAnimation;
        saveConfig();
    }

    static boolean isDisableTrayIconAnimation() {
        return _disableIconAnimation;
    }

    static void setDisableTrayNotifications(boolean disableNotifications) {
        // Same as above: the file is rewritten only when the value actually changes.
        if (_disableNotifications == disableNotifications)
            return;
        _disableNotifications = disableNotifications;
        saveConfig();
    }

    static boolean isDisableTrayNotifications() {
        return _disableNotifications;
    }

    static boolean isShowMonitorOnStartup() {
        return _showMonitorOnStartup;
    }

    static void setShowMonitorOnStartup(boolean showMonitorOnStartup) {
        if (_showMonitorOnStartup == showMonitorOnStartup)
            return;
        _showMonitorOnStartup = showMonitorOnStartup;
        // Unlike the two disable flags, this setting is kept as a container property rather than
        // in systray.xml.
        CONFIG.setContainerProperty("com.elsatia.container.showMonitorOnStartup",
                Boolean.toString(_showMonitorOnStartup), "Properties updated by Status List UI screen.");
    }
    ///////////////////////////////////////////////////////////////////////////
    // Nested types.

    private static class UIEventListener implements StatusEventListener {

        @Override
        public void addedEvent(StatusQueueEvent newEvent, boolean singleton) {
            // Singleton events show a message but do not start the animation.
            handleEvent(newEvent, singleton, false);
        }

        @Override
        public void updatedEvent(StatusQueueEvent event) {
            handleEvent(event, false, true);
        }

        /**
         * Decrements the animation count for every removed event, whatever its kind; the zero
         * guard in TrayIconUI absorbs any extra decrements.
         */
        @Override
        public void removedEvent(StatusQueueEvent oldEvent) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    TrayIconUI.setTrayIconAnimation(false);
                }
            });
        }

        /**
         * The message type and text are computed on the caller's thread. Only the tray calls run
         * on the event thread, where the animation count is written.
         */
        private static void handleEvent(StatusQueueEvent newEvent, boolean singleton, boolean isUpdate) {
            final TrayIcon.MessageType msgType = getMessageType(newEvent);
            final String[] fStrs = format(newEvent);
            // Only newly added, non-singleton events increment the count, which is balanced by
            // removedEvent.
            final boolean startAnimation = !singleton && !isUpdate;
            // Dispatch with the Event Dispatch Thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (fStrs != null) {
                        TrayIconUI.beaconTrayMessage(fStrs[0], fStrs[1], msgType);
                    }

                    if (startAnimation) {
                        TrayIconUI.setTrayIconAnimation(true);
                    }
                }
            });
        }

        private static String[] format(StatusQueueEvent event) {
            // Events of other types show no balloon, though a new non-singleton one still starts
            // the animation.
            if (!event.matchesType("atom.") && !event.matchesType("process.")) {
                return null;
            }
            String title = event.formatDefaultTitle();
            // A null title is passed through as is; otherwise it is prefixed with the static
            // tooltip, e.g. "Elsatia Atom - main: <title>".
            if (title != null)
                title = TrayIconUtil.getStaticTooltip() + ": " + title;
            return new String[] {
                    title,
                    event.formatDefaultMessage()
            };
        }

        private static TrayIcon.MessageType getMessageType(StatusQueueEvent newEvent) {
            TrayIcon.MessageType msgType = null;
            switch (newEvent.getLevel()) {
                case INFO:
                    msgType = TrayIcon.MessageType.INFO;
                    break;
                case WARNING:
                    msgType = TrayIcon.MessageType.WARNING;
                    break;
                // Any level other than INFO or WARNING is shown as an error.
                default:
                    msgType = TrayIcon.MessageType.ERROR;
                    break;
            }
            return msgType;
        }
    }
}
