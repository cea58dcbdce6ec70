package com.elsatia.container.config.security;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides utilities for denying access when called from custom script code.
 * 
 */
public final class SecureCustomCodeUtil {

    /**
     * Static utility holder; cannot be instantiated.
     */
    private SecureCustomCodeUtil() { }

    /**
     * The index in the stack trace at which to begin checking.
     * 
     */
    private static final int STACK_CHECK_START = 3;
    
    /**
     * Deny listed fully qualified class name.
     * 
     */
    private final static String GROOVY_2 = "org.codehaus.groovy.vmplugin.v7.IndyInterface"; //$NON-NLS-1$

    /**
     * Deny listed fully qualified class name.
     * 
     */
    private final static String GROOVY_1 = "org.codehaus.groovy.reflection.CachedMethod"; //$NON-NLS-1$

    /**
     * Deny listed fully qualified class name.
     * 
     */
    private final static String SCRIPTING_DOCUMENT_HANDLER = "com.elsatia.document.scripting.ScriptingDocumentHandler"; //$NON-NLS-1$

    /**
     * Deny listed fully qualified class name.
     * 
     */
    private final static String MAP_FUNCTION_SCRIPTING = "com.elsatia.function.scripting.Scripting"; //$NON-NLS-1$


    /**
     * The deny list of classes to check for access.  If ANY of these classes
     * are on the stack then the request is denied.
     * 
     */
    private static final Set<String> denyList = new HashSet<String>();

    static {
        // Filled once during class initialisation and never changed afterwards, so concurrent
        // contains() calls need no locking.
        loadDenyList();
    }

    /**
     * This method loads the statically configured deny list.
     * 
     */
    private static void loadDenyList() {
        denyList.add(GROOVY_2);
        denyList.add(GROOVY_1);
        denyList.add(SCRIPTING_DOCUMENT_HANDLER);
        denyList.add(MAP_FUNCTION_SCRIPTING);
    }    

    /**
     * Confirms that the access to {@code name} is not being made from one
     * of the disallowed classes.
     *
     * The method throws a {@code SecureAccessException} to let the custom script
     * know exactly why the code is failing.
     *
     * @param name the name of the accessed item, used in the error message
     */
    public static void secureAccess(String name) {
        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        // Starts at index 3 to skip the innermost frames, normally getStackTrace itself, this
        // method and its direct caller. Any deny-listed class deeper in the call chain denies
        // access.
        for (int i=STACK_CHECK_START; i < stack.length; ++i) {
            // Compares the exact fully qualified class name of each frame.
            if (denyList.contains(stack[i].getClassName())) {
                throw new SecureAccessException("We cannot execute the custom script because your access to " + name + " is denied."); //$NON-NLS-1$
            }
        }
    }
}
