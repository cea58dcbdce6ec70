/*
 * Maps conf/systray.xml to and from objects through JAXB, binding only the annotated fields. Tray
 * text, icon paths and listener class names are read-only. The two disable flags have setters, so
 * they can be changed and the object written back to the file. The menu is one mixed list, and the
 * Java type of each item follows the tag of its XML element.
 */
package com.elsatia.model.status;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user-maintained tray settings, the root of conf/systray.xml: title, icons, mouse listener,
 * menu and the two user preferences.
 */
@XmlRootElement(name = "sysTrayConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class SysTrayConfig {

    @XmlElement(name = "trayTitle")
    private String _trayTitle;
    @XmlElement(name = "staticTrayIconPath")
    private String _staticTrayIconPath;
    @XmlElement(name = "animatedTrayIconPath")
    private String _animatedTrayIconPath;
    @XmlElement(name = "mouseListenerClass")
    private String _mouseListenerClass;
    /**
     * Inside the menu wrapper, an entry tag becomes a MenuEntry, stopAtom a StopAtom and separator
     * a Separator. Items keep their document order, so a caller walking the list must check each
     * item's type before casting it. Without a menu element the list stays as initialised, empty
     * rather than null.
     */
    @XmlElementWrapper(name = "menu")
    @XmlElements({
            @XmlElement(name = "entry", type = MenuEntry.class),
            @XmlElement(name = "stopAtom", type = StopAtom.class),
            @XmlElement(name = "separator", type = Separator.class)})
    private List<Object> _menuItems = new ArrayList<>();
    /**
     * These are primitive booleans, so a file without these elements yields false, and animation
     * and notifications then stay enabled.
     */
    @XmlElement(name = "disableTrayIconAnimation")
    private boolean _disableTrayIconAnimation;
    @XmlElement(name = "disableTrayNotifications")
    private boolean _disableTrayNotifications;

    public String getTrayTitle() {
        return _trayTitle;
    }

    public String getStaticTrayIconPath() {
        return _staticTrayIconPath;
    }

    public String getAnimatedTrayIconPath() {
        return _animatedTrayIconPath;
    }

    /**
     * @return the name of a MouseListener class with a no-argument constructor
     */
    public String getMouseListenerClass() {
        return _mouseListenerClass;
    }

    /**
     * @return the menu in order: MenuEntry, StopAtom and Separator elements; never null
     */
    public List<Object> getMenuItems() {
        return _menuItems;
    }

    public boolean isDisableTrayIconAnimation() {
        return _disableTrayIconAnimation;
    }

    /**
     * This setter and the one for notifications change only the in-memory value. The file reflects
     * a change only after this object is marshalled again.
     */
    public void setDisableTrayIconAnimation(boolean disableTrayIconAnimation) {
        _disableTrayIconAnimation = disableTrayIconAnimation;
    }

    public boolean isDisableTrayNotifications() {
        return _disableTrayNotifications;
    }

    public void setDisableTrayNotifications(boolean disableTrayNotifications) {
        _disableTrayNotifications = disableTrayNotifications;
    }
}
