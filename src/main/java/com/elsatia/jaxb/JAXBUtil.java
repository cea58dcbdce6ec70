package com.elsatia.jaxb;

import java.io.File;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;

/**
 * JAXB helpers working on a given context.
 */
public final class JAXBUtil {

    private JAXBUtil() {
    }

    /**
     * @return the root bean of the file, unwrapped from any JAXBElement
     */
    public static Object unmarshal(JAXBContext context, File file) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(file));
    }
}
