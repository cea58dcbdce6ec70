package com.elsatia.jaxb;

import java.io.File;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.transform.stream.StreamSource;

/**
 * JAXB helpers working on a given context.
 */
public final class JAXBUtil {

    private JAXBUtil() {
    }

    /**
     * @return the root bean of the file, unwrapped from any JAXBElement
     * @throws JAXBException if the file cannot be read or parsed, a missing file included
     */
    public static Object unmarshal(JAXBContext context, File file) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(new StreamSource(file)));
    }
}
