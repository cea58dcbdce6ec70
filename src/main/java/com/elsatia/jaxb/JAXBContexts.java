package com.elsatia.jaxb;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Cache of JAXB contexts. A context is costly to build and thread-safe, so each is built once.
 */
public final class JAXBContexts {

    private static final ConcurrentMap<Class<?>, JAXBContext> CLASS_CONTEXTS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, JAXBContext> STATIC_CONTEXTS = new ConcurrentHashMap<>();

    private JAXBContexts() {
    }

    /**
     * @return the cached context bound to the given class (and the classes it refers to)
     * @throws JAXBException if the class cannot be bound
     */
    public static JAXBContext getContext(Class<?> type) throws JAXBException {
        JAXBContext context = CLASS_CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            JAXBContext prev = CLASS_CONTEXTS.putIfAbsent(type, context);
            if (prev != null) {
                context = prev;
            }
        }
        return context;
    }

    /**
     * Returns the cached context for a context path of the project's own packages, loaded with
     * this class's loader.
     *
     * @throws IllegalStateException if the context cannot be built, which is a build error
     */
    public static JAXBContext getStaticContext(String contextPath) {
        JAXBContext context = STATIC_CONTEXTS.get(contextPath);
        if (context == null) {
            try {
                context = JAXBContext.newInstance(contextPath, JAXBContexts.class.getClassLoader());
            } catch (JAXBException e) {
                throw new IllegalStateException("Could not create JAXB context for " + contextPath, e);
            }
            JAXBContext prev = STATIC_CONTEXTS.putIfAbsent(contextPath, context);
            if (prev != null) {
                context = prev;
            }
        }
        return context;
    }
}
