package com.elsatia.container.config.lifecycle;

/**
 * Some subsystems may wish to react to state changes in other subsystems,
 * or may otherwise have parts of their state management intertwined with
 * another subsystem's state.
 * This interface is the baseline from which more explicit handler APIs
 * are created.
 */
public interface LifecycleHandler {

    /**
     * @return the name of the handled subsystem, for monitoring/logging/printing/whatever.
     */
    public String getName();
}
