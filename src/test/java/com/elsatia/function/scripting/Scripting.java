package com.elsatia.function.scripting;

import java.util.concurrent.Callable;

/**
 * Test stand-in for the map-function script runner, one of the classes SecureCustomCodeUtil denies: what it runs has
 * this class on its stack, as custom script code has.
 */
public final class Scripting {
    private Scripting() {
    }

    public static <T> T run(Callable<T> script) throws Exception {
        return script.call();
    }
}
