/*
 * Switches Swing to the platform look and feel, logging a failure at WARNING instead of throwing.
 */
package com.elsatia.util;

import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Swing helpers.
 */
public final class SwingUtil {

    private static final Logger LOG = LogUtil.getLogger(SwingUtil.class);

    private SwingUtil() {
    }

    /** Selects the platform look and feel; calling it again changes nothing. */
    public static void setLookAndFeel() {
        String lafClass = UIManager.getSystemLookAndFeelClassName();
        LookAndFeel current = UIManager.getLookAndFeel();
        // Comparing class names lets a repeat call return before UIManager.setLookAndFeel runs
        // again.
        if ((current != null) && lafClass.equals(current.getClass().getName())) {
            return;
        }
        try {
            UIManager.setLookAndFeel(lafClass);
        } catch (Exception e) {
            LogUtil.warning(LOG, "Failed setting look and feel " + lafClass, e);
        }
    }
}
