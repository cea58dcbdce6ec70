package com.elsatia.model.status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A tray menu entry of systray.xml: its title and the class whose main method it runs.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MenuEntry {

    @XmlElement(name = "title")
    private String _title;
    @XmlElement(name = "actionListenerClass")
    private String _actionListenerClass;

    public String getTitle() {
        return _title;
    }

    /**
     * @return the name of a class with a {@code public static void main(String[])}
     */
    public String getActionListenerClass() {
        return _actionListenerClass;
    }
}
