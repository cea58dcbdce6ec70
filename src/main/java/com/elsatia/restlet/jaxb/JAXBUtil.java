package com.elsatia.restlet.jaxb;

import com.elsatia.jaxb.JAXBContexts;
import java.beans.Introspector;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

/**
 * JAXB helpers for beans, using the cached context of each bean class. A bean class without
 * {@code @XmlRootElement} is written under an element named after the class.
 */
public final class JAXBUtil {

    private JAXBUtil() {
    }

    /**
     * Reads a bean of the given class. A root-element class is read by its root element, so
     * another root fails or gives another type; any other class is read whatever the root is.
     *
     * @return the bean, never a JAXBElement
     */
    public static Object unmarshal(Class<?> type, InputStream in) throws JAXBException {
        Unmarshaller unmarshaller = JAXBContexts.getContext(type).createUnmarshaller();
        if (type.isAnnotationPresent(XmlRootElement.class)) {
            return JAXBIntrospector.getValue(unmarshaller.unmarshal(in));
        }
        return unmarshaller.unmarshal(new StreamSource(in), type).getValue();
    }

    /**
     * Reads the file as the given class, whatever its root element is called.
     *
     * @return the bean, never a JAXBElement
     */
    public static Object unmarshalTarget(Class<?> type, File file) throws JAXBException {
        return JAXBContexts.getContext(type).createUnmarshaller().unmarshal(new StreamSource(file), type).getValue();
    }

    /**
     * Writes the bean with a marshaller of its class's context.
     */
    public static void marshal(Object bean, OutputStream out) throws JAXBException {
        marshal(createMarshaller(JAXBContexts.getContext(bean.getClass()), null), bean, out);
    }

    /**
     * Writes the bean with the given marshaller, wrapping it when its class has no root element.
     */
    public static void marshal(Marshaller marshaller, Object bean, OutputStream out) throws JAXBException {
        if (!(bean instanceof JAXBElement) && !bean.getClass().isAnnotationPresent(XmlRootElement.class)) {
            bean = toJAXBElement(bean);
        }
        marshaller.marshal(bean, out);
    }

    /**
     * @param schema the schema to validate against, or null for none
     */
    public static Marshaller createMarshaller(JAXBContext context, Schema schema) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        if (schema != null) {
            marshaller.setSchema(schema);
        }
        return marshaller;
    }

    /**
     * Wraps a bean in an element named after its class, for example "apiDeploymentConfig".
     */
    @SuppressWarnings("unchecked")
    public static <T> JAXBElement<T> toJAXBElement(T bean) {
        QName name = new QName(Introspector.decapitalize(bean.getClass().getSimpleName()));
        return new JAXBElement<>(name, (Class<T>) bean.getClass(), bean);
    }
}
