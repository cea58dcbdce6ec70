package com.elsatia.model.message.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The API management deployment config of one web service component, stored as its config.xml.
 */
@XmlRootElement(name = "apiDeploymentConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class ApiDeploymentConfig {

    @XmlElement(name = "componentId")
    private String _componentId;
    @XmlElement(name = "mode")
    private Mode _mode;
    @XmlElement(name = "requiredRole")
    private List<String> _requiredRoles = new ArrayList<>();

    public String getComponentId() {
        return _componentId;
    }

    public Mode getMode() {
        return _mode;
    }

    /**
     * @return the live list of roles a caller needs, never null
     */
    public List<String> getRequiredRoles() {
        return _requiredRoles;
    }
}
