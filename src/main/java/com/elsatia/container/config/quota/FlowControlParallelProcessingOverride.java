package com.elsatia.container.config.quota;

/**
 * Override of an account's flow-control parallel processing type. The quota text must equal a constant name.
 *
 * @see FlowControlParallelProcessingOverrideQuota
 */
public enum FlowControlParallelProcessingOverride {
    /** No override. */
    NONE
}
