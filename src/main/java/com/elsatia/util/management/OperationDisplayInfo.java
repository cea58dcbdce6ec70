package com.elsatia.util.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

/**
 * The description and impact of a management operation. The impact is one of the
 * {@link MBeanOperationInfo} constants (INFO, ACTION, ACTION_INFO, UNKNOWN).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationDisplayInfo {

    String value();

    int impact() default MBeanOperationInfo.UNKNOWN;
}
