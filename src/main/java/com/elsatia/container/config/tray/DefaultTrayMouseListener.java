package com.elsatia.container.config.tray;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mouse listener that opens the Status Monitor on double-click.
 *
 */
public class DefaultTrayMouseListener implements MouseListener {
    
    private static final Logger logger = Logger.getLogger("com.elsatia.container.config.tray"); //$NON-NLS-1$

    /**
     * Does nothing on single click, opens the monitor on double-click.
     * 
     * @param e {@inheritDoc}
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // Any click count of two or more counts, so a rapid triple click also opens the monitor.
        if (e.getClickCount() >= 2) {
            // The window is built on a new thread, not the thread delivering the click; an
            // Exception is logged and ends only that thread.
            Thread t1 = new Thread("System Tray UI Thread") { //$NON-NLS-1$
                @Override
                public void run() {
                    try {
                        // A repeated double-click re-shows the existing window instead of opening
                        // a second one.
                        DefaultStatusListUI.main();
                    }
                    catch (Exception invokeException) {
                        logger.log(Level.WARNING, "Failed invoking DefaultStatusListUI.main", invokeException); //$NON-NLS-1$
                    }
                }
            };
            t1.start();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // not implemented
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // not implemented
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // not implemented
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // not implemented
    }

}
