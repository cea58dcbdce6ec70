package com.elsatia.model.platform;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The lines of the container's JVM options file, in file order.
 */
@XmlRootElement(name = "systemProperties")
@XmlAccessorType(XmlAccessType.NONE)
public class SystemProperties {

    @XmlElement(name = "property")
    private List<Property> _properties = new ArrayList<>();

    /**
     * @return the live list of properties, never null
     */
    public List<Property> getProperties() {
        return _properties;
    }

    /**
     * One option. A property without a name holds a raw line that could not be parsed.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Property {

        @XmlElement(name = "name")
        private String _name;
        @XmlElement(name = "value")
        private String _value;

        public String getName() {
            return _name;
        }

        public Property withName(String name) {
            _name = name;
            return this;
        }

        public String getValue() {
            return _value;
        }

        public Property withValue(String value) {
            _value = value;
            return this;
        }
    }
}
