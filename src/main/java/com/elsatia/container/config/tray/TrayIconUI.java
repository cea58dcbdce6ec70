/*
 * Builds and drives the desktop tray icon: configure loads the static and animated images,
 * assembles a popup menu from the configured separators, stop entries and menu entries, attaches a
 * mouse listener, and registers the icon with the system tray. After that, beaconTrayMessage shows
 * balloon messages and setTrayIconAnimation switches between the animated and static image. All
 * three work on the shared static icon and images. The animation methods keep a reference count so
 * that overlapping activities leave the icon animated until the last one ends.
 */
package com.elsatia.container.config.tray;

import com.elsatia.model.status.MenuEntry;
import com.elsatia.model.status.Separator;
import com.elsatia.model.status.StopAtom;
import com.elsatia.model.status.SysTrayConfig;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SwingUtil;
import com.elsatia.util.SystemUtil;

import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tray icon operations used for communicating status event information with the
 * end user.
 */
public class TrayIconUI {
   private static final Logger logger = Logger.getLogger("com.elsatia.container.config.tray");
   private static final String BASE_FONT_NAME = "Default";
   private static final int BASE_FONT_POINT = 11;
   private static final Font baseFont = new Font(BASE_FONT_NAME, Font.PLAIN, BASE_FONT_POINT);

   /**
    * Assigned only after the icon has been added to the system tray, so it stays null when
    * configure returned false or threw.
    */
   private static TrayIcon TRAYICON;
   /** Image to show during tray icon animation */
   private static Image ANIMATED_IMAGE;
   /** Image to show when idle */
   private static Image STATIC_IMAGE;
   /**
    * Counter used to facilitate asynchronous setting of animation.
    * Only write from EDT thread(s)
    */
   private static int _animationCount;

   /**
    * Returns false without touching any state when the platform has no system tray. Exceptions
    * from adding the icon propagate to the caller and leave TRAYICON unset.
    */
   static boolean configure(SysTrayConfig config) throws Exception {
      if (!SystemTray.isSupported()) {
         return false;
      }

      SwingUtil.setLookAndFeel(); // Selects the platform specific Look and Feel.

      // Set the tray UI components.
      ANIMATED_IMAGE = buildImage(config.getAnimatedTrayIconPath());
      STATIC_IMAGE = buildImage(config.getStaticTrayIconPath());
      PopupMenu popup = buildPopupMenu(config);
      MouseListener mouseListener = buildMouseListener(config);

      // The icon always starts with the static image and the static tooltip; animation replaces
      // the image later.
      TrayIcon trayIcon = createTrayIcon(STATIC_IMAGE, TrayIconUtil.getStaticTooltip(), popup);
      trayIcon.setImageAutoSize(true);
      if (mouseListener != null) {
         trayIcon.addMouseListener(mouseListener);
      }

      // add the tray icon
      SystemTray.getSystemTray().add(trayIcon);

      TRAYICON = trayIcon;
      return true;
   }

   /** Creates the TrayIcon, using a platform specific implementation where needed. */
   private static TrayIcon createTrayIcon(Image image, String tooltip, PopupMenu popup) {

      // On Java 1.8 under Windows, tooltip updates are ignored.
      if (StringUtil.startsWith(System.getProperty("java.version"), "1.8") && SystemUtil.isWindowsVariant()) {
         return new TrayIcon(image, tooltip, popup) {
            @Override
            public void setToolTip(String tooltip) {
            }
         };
      }
      return new TrayIcon(image, tooltip, popup);
   }

   /**
    * Returns null for a blank path or when the toolkit throws. The toolkit may load the image
    * lazily, so a bad file need not fail here.
    */
   private static Image buildImage(String imagePath) {
      Image image = null;
      if (!StringUtil.isBlank(imagePath)) {
         try {
            image = Toolkit.getDefaultToolkit().getImage(imagePath);
         }
         catch (Exception e) {
            logger.log(Level.FINE, "Errors occurred loading image from image path: " + imagePath, e);
         }
      }
      return image;
   }

   /**
    * Starts with the default listener and replaces it only if the configured class name loads and
    * instantiates. Any exception, including a missing class name, is logged and the default is
    * kept.
    */
   private static MouseListener buildMouseListener(SysTrayConfig config) {
      MouseListener ml = new DefaultTrayMouseListener();
      if (config != null) {
         try {
            ml = (MouseListener)Class.forName(config.getMouseListenerClass()).newInstance();
         }
         catch (Exception e) {
            logger.log(Level.FINE, "Error building MouseListener for trayicon.", e);
         }
      }
      return ml;
   }

   /**
    * The popup is created only when the first separator or valid item arrives, so a configuration
    * that yields neither returns null and the icon gets no menu. Objects of any other type are
    * ignored.
    */
   private static PopupMenu buildPopupMenu(SysTrayConfig config) {
      PopupMenu popup = null;
      for (Object o : config.getMenuItems()) {
         if (o instanceof Separator) {
            if (popup == null)
               popup = new PopupMenu();
            popup.addSeparator();
         } else if (o instanceof StopAtom) {
            MenuItem mi = configureStopAtom((StopAtom)o);
            if (mi != null) {
               if (popup == null)
                  popup = new PopupMenu();
               popup.add(mi);
            }
         } else if (o instanceof MenuEntry) {
            MenuItem mi = configureMenuItem((MenuEntry)o);
            if (mi != null) {
               if (popup == null)
                  popup = new PopupMenu();
               popup.add(mi);
            }
         }
      }
      return popup;
   }

   private static MenuItem configureStopAtom(StopAtom stopAtom) {
      MenuItem stopItem;

      // Entries without a title are dropped rather than shown as empty menu items.
      if (StringUtil.isBlank(stopAtom.getTitle())) {
         logger.log(Level.FINE, "Stop Atom entry does not have a title.");
         return null;
      }

      stopItem = new MenuItem(stopAtom.getTitle());
      stopItem.setFont(baseFont);
      stopItem.addActionListener(new StopAtomListener());

      return stopItem;
   }

   private static MenuItem configureMenuItem(MenuEntry entry) {
      MenuItem item;
      MenuItem mi = null;
      if (StringUtil.isBlank(entry.getTitle())) {
         logger.fine("Menu entry does not have a title.");
         return null;
      }
      // A missing listener class is only logged; the item is still built and handed to
      // MenuEventListener.
      if (StringUtil.isBlank(entry.getActionListenerClass())) {
         logger.fine("Menu entry does not contain an action listener class.");
      }

      try {
         item = new MenuItem(entry.getTitle());
         item.setFont(baseFont);
         item.addActionListener(new MenuEventListener(entry.getActionListenerClass()));
         mi = item;
      }
      catch (Exception e) {
         logger.log(Level.FINE, "Errors occurred creating menu item from entry: " + entry.getTitle(), e);
      }

      return mi;
   }

   /**
    * When animation is disabled this returns the static image, so an "on" request still counts but
    * leaves the icon unchanged.
    */
   private static Image getAnimatedImage() {
      return !TrayIconUtil.isDisableTrayIconAnimation() ? ANIMATED_IMAGE : STATIC_IMAGE;
   }

   public static Image getStaticImage() {
      return STATIC_IMAGE;
   }

   /**
    * The tooltip is set to the message text even when balloon notifications are disabled. It keeps
    * that text until the animation count drops to zero.
    */
   static synchronized void beaconTrayMessage(String caption, String text, TrayIcon.MessageType type) {
      if (StringUtil.isBlank(caption))
         caption = TrayIconUtil.getStaticTooltip();
      if (!TrayIconUtil.isDisableTrayNotifications())
         TRAYICON.displayMessage(caption, text, type);
      TRAYICON.setToolTip(text);
   }

   /**
    * Calls are reference counted. For example, two "on" calls raise the count to 2; the first
    * "off" lowers it to 1 and the icon keeps animating; the second lowers it to 0 and restores the
    * static image and tooltip.
    */
   static synchronized void setTrayIconAnimation(boolean onoff) {
      if (onoff) {
         _animationCount++;
         if (!ObjectUtil.equals(TRAYICON.getImage(), getAnimatedImage())) {
            TRAYICON.setImage(getAnimatedImage());
         }
      } else {
         // Keeps the count from going negative when there are more "off" calls than "on" calls.
         if (_animationCount == 0) {
            logger.log(Level.FINE, "Mismatched decrement of tray icon animation?");
            return;
         }
         if ((--_animationCount) == 0) {
            if (!ObjectUtil.equals(TRAYICON.getImage(), getStaticImage())) {
               // set tray icon
               TRAYICON.setImage(getStaticImage());
            }
            TRAYICON.setToolTip(TrayIconUtil.getStaticTooltip());
         }
      }
   }
}
