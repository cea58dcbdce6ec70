/*
 * Builds and shows a fixed-size window listing the build number, container identifier and account
 * id taken from a ContainerConfig, with an OK button that closes it. All the work happens in the
 * constructor, which stores the config and then builds the window, so the config must be set
 * before the window is built. actionPerformed is registered on the OK button and disposes the
 * frame that createAndShowGUI stored.
 */
package com.elsatia.container.config.tray;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Simple GUI to display the "About" page.
 *
 */
public class DefaultAboutUI implements ActionListener {

    private static final Logger logger = Logger.getLogger("com.elsatia.container.config.tray"); //$NON-NLS-1$

    private final ContainerConfig _config;
    /**
     * Assigned by createAndShowGUI and read by actionPerformed to close the window.
     */
    private JFrame _frame;

    private static final String ABOUT_ACCOUNT = "Account: "; //$NON-NLS-1$
    private static final String ABOUT_ID = "ID: "; //$NON-NLS-1$
    private static final String ABOUT_VERSION = "Version: "; //$NON-NLS-1$
    private static final String ACTION_OK = "ok"; //$NON-NLS-1$
    private static final String BUTTON_OK = "OK"; //$NON-NLS-1$
    private static final String FRAME_NAME = "About Elsatia Atom"; //$NON-NLS-1$
    private static final String FONT_SANS_SERIF = "SansSerif"; //$NON-NLS-1$


    /**
     * Constructs an instance with the given {@link ContainerConfig}
     *
     * @param config
     */
    public DefaultAboutUI(ContainerConfig config) {
        _config = config;
        // Any exception while building the window is logged and not rethrown, so the caller still
        // gets an instance even when nothing was shown.
        try {
            createAndShowGUI();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed showing ui", e); //$NON-NLS-1$
        }
    }

    /**
     * Entrypoint for launching
     * 
     * @param args
     */
    public static void main(String[] args) {
        // The instance is not kept; once the frame is visible, Swing holds the frame and the
        // button's listener.
        new DefaultAboutUI(UIContext.getConfig());
    }

    /**
     * Helper to perform the UI creation.
     *
     */
    private void createAndShowGUI() {
        // Runs before any component is created so that every component built below uses the chosen
        // look and feel.
        SwingUtil.setLookAndFeel();

        _frame = new JFrame(FRAME_NAME);
        // Using the same size as maximum, preferred and minimum, together with
        // setResizable(false), fixes the window at 500 by 300.
        Dimension size = new Dimension(500, 300);
        _frame.setMaximumSize(size);
        _frame.setPreferredSize(size);
        _frame.setMinimumSize(size);
        _frame.setResizable(false);
        _frame.setLocation(300, 300);
        // Closing the window only releases it and does not stop the JVM.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        _frame.setIconImage(TrayIconUI.getStaticImage());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        // about text
        StringBuffer aboutText = new StringBuffer();
        // Each line ends with the platform separator; the two separators at the end leave a
        // trailing blank line.
        String newLine = StringUtil.LINE_SEPARATOR;
        aboutText.append(ABOUT_VERSION);
        aboutText.append(_config.getBuildNumber());
        aboutText.append(newLine);
        aboutText.append(ABOUT_ID);
        aboutText.append(_config.getContainerIdentifier());
        aboutText.append(newLine);
        aboutText.append(ABOUT_ACCOUNT);
        aboutText.append(_config.getContainerAccountId());
        aboutText.append(newLine);
        aboutText.append(newLine);

        // The 6 rows set below replace the 5 given here.
        JTextArea messageText = new JTextArea(5, 30);
        messageText.setBounds(3, 3, 300, 200);
        messageText.setLineWrap(true);
        Dimension messageTextSize = new Dimension(400, 100);
        messageText.setPreferredSize(messageTextSize);
        messageText.setMinimumSize(messageTextSize);
        messageText.setWrapStyleWord(true);
        messageText.setRows(6);
        messageText.setFont(new Font(FONT_SANS_SERIF, Font.PLAIN, 11));
        // Read-only and non-opaque, so the text reads as a label over the panel background.
        messageText.setEditable(false);
        messageText.setOpaque(false);
        messageText.setText(aboutText.toString());
        messageText.setBorder(BorderFactory.createEmptyBorder());
        mainPanel.add(messageText);

        // create button panel and confirmation button.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        
        JButton okButton = new JButton(BUTTON_OK);
        // This command string is what actionPerformed checks before closing.
        okButton.setActionCommand(ACTION_OK);
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        // Makes the Enter key press OK.
        _frame.getRootPane().setDefaultButton(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 10)));
        mainPanel.add(buttonPanel);

        _frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
        // pack lays out the components at the frame's fixed preferred size before it is shown.
        _frame.pack();
        _frame.setVisible(true);
    }

    /**
     * Event handler that closes the frame when OK is pressed.
     * 
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Events whose command is not "ok" are ignored.
        if (e.getActionCommand().equals(ACTION_OK)) {
            _frame.dispose();
        }
    }

}
