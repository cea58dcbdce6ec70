package com.elsatia.container.config.tray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener for the menu items that will open the desired panels.
 * 
 */
public class MenuEventListener implements ActionListener {

    private static final Logger logger = Logger.getLogger("com.elsatia.container.config.tray"); //$NON-NLS-1$
    private static final String METHOD_MAIN = "main"; //$NON-NLS-1$
    /**
     * Matches main(String[]) declared on the target itself; getDeclaredMethod skips inherited
     * methods, and main(String...) also matches.
     */
    private static final Class<?>[] MAIN_PARAM_TYPES = { String[].class };
    /**
     * Wrapped in Object[] so invoke passes the empty String[] as the single args parameter.
     */
    private static final Object[] MAIN_PARAMS = { new String[0] };
    
    private String _className;

    /**
     * Create a new MenuEventListener
     * 
     * @param className
     *            The class name of the class to invoke a static 'main' method.
     */
    public MenuEventListener(String className) {
        _className = className;
    }

    /**
     * Invokes the main method on the className configured.
     * 
     * @param e
     *            {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // No class configured: the click is ignored.
        if (_className == null)
            return;
        
        Thread t1 = new Thread("Menu UI Thread") { //$NON-NLS-1$
            @Override
            public void run() {
                try {
                    // invoke(null, ...) needs a static main; class loading, lookup and invocation
                    // failures are logged, not rethrown.
                    Class.forName(_className).getDeclaredMethod(METHOD_MAIN, MAIN_PARAM_TYPES).invoke(null, MAIN_PARAMS);
                }
                catch (Exception invokeException) {
                    logger.log(Level.WARNING, "Failed launching " + _className + "." + METHOD_MAIN, invokeException); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        };
        t1.start();
    }

}
