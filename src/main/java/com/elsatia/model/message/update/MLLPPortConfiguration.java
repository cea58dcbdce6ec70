package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The listeners of the MLLP server, when it has more than the single legacy port.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MLLPPortConfiguration {

    @XmlElement(name = "connector")
    private List<MLLPServerDetail> _connectors = new ArrayList<>();

    /**
     * @return the live list of listeners, never null
     */
    public List<MLLPServerDetail> getConnectors() {
        return _connectors;
    }
}
