/*
 * Publishes an object as a StandardMBean in MXBean mode, so every attribute read or write and
 * every operation call runs with the given class loader as the thread's context class loader,
 * which is put back afterwards. The MBeanInfo texts come from annotations on the management
 * interface. Each annotation is found by looking up the interface method by name and parameter
 * count. Where none is present, StandardMBean's default text, impact or parameter name is kept.
 */
package com.elsatia.util.management;

import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**
 * Publishes an object under its MXBean interface. The texts of {@link DisplayInfo},
 * {@link OperationDisplayInfo} and {@link ParameterDisplayInfo} on the interface become the
 * descriptions, impacts and parameter names of the MBeanInfo. Every call runs with the given class
 * loader as the thread context class loader.
 */
public class CustomMBean extends StandardMBean {

    /**
     * Creates the MBean that publishes an object under a management interface.
     */
    public interface Factory {

        /**
         * ManagementUtil.registerService calls this with the MXBean interface it found on the
         * object's class, then registers the returned MBean on the platform server.
         */
        CustomMBean newMBean(Object impl, Class<?> iface);
    }

    /**
     * May be null, in which case enter leaves the caller's context class loader in place.
     */
    private final ClassLoader _loader;

    public CustomMBean(Object impl, Class<Object> iface, ClassLoader loader) {
        // The true flag makes StandardMBean treat the interface as an MXBean interface, so
        // attribute and parameter types are mapped to open types.
        super(impl, iface, true);
        _loader = loader;
    }

    @Override
    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException {
        // The old loader is restored in finally, so the calling JMX thread gets its own loader
        // back even when the attribute getter throws; the other four calls repeat this pattern.
        ClassLoader old = enter();
        try {
            return super.getAttribute(attribute);
        } finally {
            exit(old);
        }
    }

    @Override
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        ClassLoader old = enter();
        try {
            super.setAttribute(attribute);
        } finally {
            exit(old);
        }
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        ClassLoader old = enter();
        try {
            return super.getAttributes(attributes);
        } finally {
            exit(old);
        }
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        ClassLoader old = enter();
        try {
            return super.setAttributes(attributes);
        } finally {
            exit(old);
        }
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
        throws MBeanException, ReflectionException {
        ClassLoader old = enter();
        try {
            return super.invoke(actionName, params, signature);
        } finally {
            exit(old);
        }
    }

    @Override
    protected String getDescription(MBeanInfo info) {
        DisplayInfo di = getMBeanInterface().getAnnotation(DisplayInfo.class);
        return (di != null) ? di.value() : super.getDescription(info);
    }

    /**
     * The text may sit on the getter or on the setter; an operation text on a getter counts too.
     */
    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        String name = info.getName();
        // JMX attribute names drop the get or is prefix, so for the attribute Name this finds
        // getName on ServiceMXBean, whose DisplayInfo gives "The name of this service". The is
        // form is tried only when no get method exists.
        Method getter = findMethod("get" + name, 0);
        if (getter == null) {
            getter = findMethod("is" + name, 0);
        }
        Method setter = findMethod("set" + name, 1);
        // The getter is checked first, so when both the getter and the setter carry a DisplayInfo,
        // the getter's text wins.
        for (Method m : new Method[] {getter, setter}) {
            if (m != null && m.isAnnotationPresent(DisplayInfo.class)) {
                return m.getAnnotation(DisplayInfo.class).value();
            }
        }
        if (getter != null && getter.isAnnotationPresent(OperationDisplayInfo.class)) {
            return getter.getAnnotation(OperationDisplayInfo.class).value();
        }
        return super.getDescription(info);
    }

    @Override
    protected String getDescription(MBeanOperationInfo info) {
        // For stop on ServiceMXBean this finds the no-argument stop method and returns "Stops the
        // service"; getImpact reads impact 1 from the same annotation, which is
        // MBeanOperationInfo.ACTION.
        OperationDisplayInfo odi = getOperationInfo(info);
        return (odi != null) ? odi.value() : super.getDescription(info);
    }

    @Override
    protected int getImpact(MBeanOperationInfo info) {
        OperationDisplayInfo odi = getOperationInfo(info);
        return (odi != null) ? odi.impact() : super.getImpact(info);
    }

    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        ParameterDisplayInfo pdi = getParameterInfo(op, sequence);
        return (pdi != null) ? pdi.name() : super.getParameterName(op, param, sequence);
    }

    @Override
    protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        ParameterDisplayInfo pdi = getParameterInfo(op, sequence);
        return (pdi != null) ? pdi.value() : super.getDescription(op, param, sequence);
    }

    private OperationDisplayInfo getOperationInfo(MBeanOperationInfo op) {
        Method m = findMethod(op.getName(), op.getSignature().length);
        return (m != null) ? m.getAnnotation(OperationDisplayInfo.class) : null;
    }

    private ParameterDisplayInfo getParameterInfo(MBeanOperationInfo op, int sequence) {
        Method m = findMethod(op.getName(), op.getSignature().length);
        if (m != null) {
            // sequence is the zero-based parameter position, so it indexes the per-parameter
            // annotation array directly. The first ParameterDisplayInfo found there supplies both
            // the name and the description.
            for (Object a : m.getParameterAnnotations()[sequence]) {
                if (a instanceof ParameterDisplayInfo) {
                    return (ParameterDisplayInfo) a;
                }
            }
        }
        return null;
    }

    /** The interface method of that name and parameter count (the interfaces have no overloads). */
    private Method findMethod(String name, int paramCount) {
        // getMethods on an interface also returns methods inherited from its super-interfaces, so
        // annotations declared there are found too. The first method matching the name and
        // parameter count is used.
        for (Method m : getMBeanInterface().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
                return m;
            }
        }
        return null;
    }

    private ClassLoader enter() {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // With no loader given, the current context loader stays as it is, and exit then sets back
        // the same value.
        if (_loader != null) {
            thread.setContextClassLoader(_loader);
        }
        return old;
    }

    private void exit(ClassLoader old) {
        Thread.currentThread().setContextClassLoader(old);
    }
}
