package com.elsatia.util.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name and description of a management operation parameter, shown to JMX clients instead of
 * p0, p1, ...
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParameterDisplayInfo {

    String value();

    String name();
}
