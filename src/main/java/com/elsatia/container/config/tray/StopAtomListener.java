/*
 * Ends the whole JVM with status 0 whenever its action fires.
 */
package com.elsatia.container.config.tray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to shutdown the atom.
 *
 */
public class StopAtomListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        System.exit(0);
    }
}
