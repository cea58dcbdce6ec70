package com.elsatia.util.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The human-readable description of a management interface or of one of its attributes (on the
 * getter or the setter). {@link CustomMBean} puts it into the MBeanInfo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DisplayInfo {

    String value();
}
