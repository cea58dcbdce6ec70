package com.elsatia.model.status;

/**
 * A separator line in the tray menu of systray.xml.
 */
public class Separator {
}
