package com.elsatia.model.status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The tray menu entry of systray.xml that stops the container.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class StopAtom {

    @XmlElement(name = "title")
    private String _title;

    public String getTitle() {
        return _title;
    }
}
