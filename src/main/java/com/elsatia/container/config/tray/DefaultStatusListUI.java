package com.elsatia.container.config.tray;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.StatusQueueEvent;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Simple GUI to display the status event list.
 *
 */
public class DefaultStatusListUI implements ActionListener {

    private static final Logger logger = Logger.getLogger("com.elsatia.container.config.tray"); //$NON-NLS-1$
    /**
     * At most one monitor window at a time: main() creates it once and later calls just show it
     * again. TableUpdateFrame.dispose() clears this through destroyUI(), so the next call builds a
     * new window.
     */
    private static DefaultStatusListUI _instance = null;

    private final ContainerConfig _config;
    private TableUpdateFrame _frame;
    private JCheckBox _showOnStartup;
    private JCheckBox _disableIconAnimation;
    private JCheckBox _disableNotifications;

    /**
     * Table refresh period in milliseconds: 250 ms means four refreshes per second.
     */
    private static final int UPDATE_DELAY = 250;
    private static final String ACTION_OK = "ok"; //$NON-NLS-1$
    private static final String BUTTON_OK = "OK"; //$NON-NLS-1$
    private static final String FRAME_NAME = "Current Activity Monitor"; //$NON-NLS-1$

    // the headers
    private static final String HEADER_TYPE = "Type"; //$NON-NLS-1$
    private static final String HEADER_STATUS = "Status"; //$NON-NLS-1$
    private static final String HEADER_PROGRESS = "Progress"; //$NON-NLS-1$
    private static final String HEADER_DURATION = "Duration"; //$NON-NLS-1$
    private static final String HEADER_CREATED = "Created"; //$NON-NLS-1$
    private static final String HEADER_UPDATED = "Last Updated"; //$NON-NLS-1$

    // default preferred width sizes
    private static final int PREF_WIDTH_TYPE = 200;
    private static final int PREF_WIDTH_STATUS = 600;
    private static final int PREF_WIDTH_PROGRESS = 75;
    private static final int PREF_WIDTH_DURATION = 150;
    private static final int PREF_WIDTH_CREATED = 250;
    private static final int PREF_WIDTH_UPDATED = 250;

    /**
     * Constructs an instance with the given {@link ContainerConfig}
     *
     * @param config
     */
    public DefaultStatusListUI(ContainerConfig config) {
        _config = config;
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
    public static void main(String... args) {

        ContainerConfig config = UIContext.getConfig();
        // With the UI disabled in config, neither a new window nor a re-show happens.
        if (!config.isEnableUI()) {
            return;
        }

        if (_instance == null) {
            _instance = new DefaultStatusListUI(config);
        } else {
            // Only made visible again; no new frame or timer is created.
            _instance._frame.setVisible(true);
        }
    }
    
    
    /**
     * Called from TableUpdateFrame.dispose(), so the next main() builds a fresh window.
     */
    private static void destroyUI() {
        _instance = null;
    }

    /**
     * Helper to perform the UI creation.
     *
     */
    private void createAndShowGUI() {
        SwingUtil.setLookAndFeel();

        // The frame must exist before the panels, because the table and the default button are
        // registered on _frame while they are built.
        createBaseFrame();
        createMainPanel();
        _frame.pack();
        _frame.setVisible(true);
        // Started only after the table is registered; with an initial delay of 0 the first refresh
        // is immediate.
        _frame.startTableUpdates();
    }

    /**
     * Helper to create the main panel for this UI.
     *
     */
    private void createMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        // Stacked top to bottom by the Y_AXIS layout: table, then checkboxes, then buttons.
        mainPanel.add(createTableComponent());
        mainPanel.add(createCheckboxPanel());
        mainPanel.add(createButtonPanel());

        _frame.getContentPane().add(mainPanel, BorderLayout.CENTER);

    }

    /**
     * Helper to create the checkbox panel for display
     *
     * @return high order component for the checkbox panel.
     */
    private JPanel createCheckboxPanel() {
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
        checkboxPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        checkboxPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        _showOnStartup = new JCheckBox("Show this screen on startup."); //$NON-NLS-1$
        _showOnStartup.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each toggle writes its setting at once; there is no separate save step.
                TrayIconUtil.setShowMonitorOnStartup(_showOnStartup.isSelected());
            }
        });
        // setSelected fires no ActionEvent, so loading the saved value does not write it back.
        _showOnStartup.setSelected(TrayIconUtil.isShowMonitorOnStartup());
        checkboxPanel.add(_showOnStartup);
        
        _disableIconAnimation = new JCheckBox("Disable tray icon animation."); //$NON-NLS-1$
        _disableIconAnimation.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                TrayIconUtil.setDisableTrayIconAnimation(_disableIconAnimation.isSelected());
            }
        });
        _disableIconAnimation.setSelected(TrayIconUtil.isDisableTrayIconAnimation());
        checkboxPanel.add(_disableIconAnimation);
        
        _disableNotifications = new JCheckBox("Disable tray notification popups."); //$NON-NLS-1$
        _disableNotifications.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                TrayIconUtil.setDisableTrayNotifications(_disableNotifications.isSelected());
            }
        });
        _disableNotifications.setSelected(TrayIconUtil.isDisableTrayNotifications());
        checkboxPanel.add(_disableNotifications);
        
        return checkboxPanel;
    }
    
    /**
     * Helper to create the panel with the buttons
     *
     * @return high order component for the button panel.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JButton okButton = new JButton(BUTTON_OK);
        okButton.setActionCommand(ACTION_OK);
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        // Enter presses OK.
        _frame.getRootPane().setDefaultButton(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 10)));
        
        return buttonPanel;
    }
    
    /**
     * Helper to create a component for the table
     * @return high order component for the table.
     */
    private JComponent createTableComponent() {
        JTable table = new JTable(new StatusTableModel());
        // The frame's timer reads the model through this table, so it must be set before
        // startTableUpdates().
        _frame.setTable(table);
        initColumnSizes(table);
        JScrollPane pane =  new JScrollPane(table);
        pane.setAlignmentX(Component.CENTER_ALIGNMENT);
        return pane;
    }

    /**
     * Helper to initalize the column sizes for the table.
     * 
     * @param table
     *            the table to alter width of.
     */
    private void initColumnSizes(JTable table) {
        TableColumnModel columns = table.getColumnModel();

        // Widths are matched by header text, case-insensitively, not by index; a header with no
        // matching constant keeps the default width.
        if (columns.getColumnCount() <= 0)
            return;

        for (int i = 0; i < columns.getColumnCount(); i++) {
            String header = table.getColumnName(i);
            TableColumn c = columns.getColumn(i);

            if (StringUtil.equalsIgnoreCase(header, HEADER_TYPE))
                c.setPreferredWidth(PREF_WIDTH_TYPE);

            if (StringUtil.equalsIgnoreCase(header, HEADER_STATUS))
                c.setPreferredWidth(PREF_WIDTH_STATUS);

            if (StringUtil.equalsIgnoreCase(header, HEADER_PROGRESS))
                c.setPreferredWidth(PREF_WIDTH_PROGRESS);

            if (StringUtil.equalsIgnoreCase(header, HEADER_DURATION))
                c.setPreferredWidth(PREF_WIDTH_DURATION);

            if (StringUtil.equalsIgnoreCase(header, HEADER_CREATED))
                c.setPreferredWidth(PREF_WIDTH_CREATED);

            if (StringUtil.equalsIgnoreCase(header, HEADER_UPDATED))
                c.setPreferredWidth(PREF_WIDTH_UPDATED);
        }

    }

    /**
     * Helper to create and prepare the frame.
     */
    private void createBaseFrame() {
        _frame = new TableUpdateFrame(FRAME_NAME, UPDATE_DELAY);
        // Fixed 700x300 window. The four model columns prefer 200+600+150+250 = 1200 px, so
        // JTable's default auto-resize narrows them to fit.
        Dimension size = new Dimension(700, 300);
        _frame.setMaximumSize(size);
        _frame.setPreferredSize(size);
        _frame.setMinimumSize(size);
        _frame.setResizable(false);
        _frame.setLocation(300, 300);
        // Disposal goes through the overridden TableUpdateFrame.dispose(), which also stops the
        // timer and clears the shared instance.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        _frame.setIconImage(TrayIconUI.getStaticImage());
    }

    /**
     * Event handler that closes the frame when OK is pressed.
     * 
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(ACTION_OK)) {
            _frame.dispose();
        }
    }

    /**
     * TableUpdateFrame is a javax.swing.JFrame specialization that holds the
     * status table and handles the automatic updating of its data.
     * 
     */
    private class TableUpdateFrame extends JFrame implements ActionListener {

        private static final long serialVersionUID = 20081009L;
        private final Timer _timer;
        private JTable _table;

        /**
         * Starts the timer that updates the table data at the specified
         * interval.
         */
        public void startTableUpdates() {
            // Swing Timer events run on the event dispatch thread, so each model update happens
            // there as well.
            _timer.start();
        }

        /**
         * Stops the timer that updates the table data
         */
        public void stopTableUpdates() {
            _timer.stop();
        }

        /**
         * Sets the JTable to be updated.
         * 
         * @param table
         */
        public void setTable(JTable table) {
            _table = table;
        }

        /**
         * Gets the table model data.
         * 
         * @return the table model, or null if no table is set
         */
        private TableModel getData() {
            // Null until setTable() is called.
            if (_table != null)
                return _table.getModel();
            else
                return null;
        }

        /**
         * Constructs a TableUpdateFrame with the specified title and sets the
         * repeat interval of the timer events.
         * 
         * @param title
         *            The title of the frame.
         * 
         * @param delay
         *            The number of milliseconds between each event.
         */
        public TableUpdateFrame(String title, int delay) {
            super(title);
            _timer = new Timer(delay, this);
            // The first tick fires as soon as the timer starts instead of after one delay.
            _timer.setInitialDelay(0);
            // If ticks back up while the event thread is busy, they merge into one rather than
            // queueing.
            _timer.setCoalesce(true);
        }

        /**
         * Used by the timer event action to update the table data.
         * 
         * @param e
         *            The action event that fired.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because createTableComponent() always builds the table with a
            // StatusTableModel.
            StatusTableModel stm = (StatusTableModel) getData();
            if (stm != null) {
                // The list is fetched again on every tick and held by reference, not copied.
                stm.setData(_config.getStatusEventManager().getEventList());
            }
        }
        
        /**
         * Override the standard dispose() to also stop the table update timer
         * and release the current instance.
         */
        @Override
        public void dispose() {
            // Stopping the timer ends refreshes for the disposed window; destroyUI() lets main()
            // build a new one.
            super.dispose();
            stopTableUpdates();
            destroyUI();
        }
    }

    /**
     * Model for the table
     *
     */
    private class StatusTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 20081009L;
        private static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss"; //$NON-NLS-1$

        /**
         * This array fixes column count and order; getValueAt looks up the header at each index to
         * pick the value.
         */
        private final String[] _columnHeaders = { HEADER_TYPE, HEADER_STATUS, HEADER_DURATION, HEADER_CREATED };
        private List<StatusQueueEvent> _eventData = new ArrayList<StatusQueueEvent>();
        /**
         * Time of the last setData(); durations are measured from it, so they advance only on
         * refresh.
         */
        private Date _dateRetrieved = new Date();

        /**
         * ONE_DAY is 86,400,000 ms, which fits in an int.
         */
        private static final int ONE_SECOND = 1000;
        private static final int ONE_MINUTE = ONE_SECOND * 60;
        private static final int ONE_HOUR = ONE_MINUTE * 60;
        private static final int ONE_DAY = ONE_HOUR * 24;

        /**
         * Returns the number of rows
         */
        @Override
        public int getRowCount() {
            return _eventData.size();
        }

        /**
         * Returns the number of columns
         */
        @Override
        public int getColumnCount() {
            return _columnHeaders.length;
        }

        /**
         * Returns the name of the particular column specified at the given
         * column index.
         * 
         * @param i
         *            The column index of the column name being requested
         * @return A String representing the column name
         */
        @Override
        public String getColumnName(int i) {
            return _columnHeaders[i];
        }

        /**
         * Capitalises each dot-separated part and joins them with spaces, e.g. "process.execution"
         * gives "Process Execution". Each part must be non-empty: "", ".a" or "a..b" make
         * substring(0, 1) throw; trailing dots are dropped by split().
         */
        private String capitalType(String type) {
            String[] parts = type.split("\\."); //$NON-NLS-1$
            StringBuilder typeBuilder = new StringBuilder();
            for (String t : parts) {
                typeBuilder.append(t.substring(0, 1).toUpperCase()).append(t.substring(1)).append(" "); //$NON-NLS-1$
            }
            return typeBuilder.toString().trim();
        }

        /**
         * Returns the value at the row-th index and column-th index
         * 
         * @param rowIndex
         *            The index of the row index desired.
         * @param columnIndex
         *            The index of the column desired.
         */

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A null event leaves its whole row blank.
            StatusQueueEvent event = _eventData.get(rowIndex); // get the event

            if (event == null)
                return null; // nothing to do

            String header = _columnHeaders[columnIndex]; // get the column

            if (StringUtil.equalsIgnoreCase(header, HEADER_TYPE)) {
                return capitalType(event.getType());
            }

            if (StringUtil.equalsIgnoreCase(header, HEADER_STATUS)) {
                return event.formatListMessage();
            }

            if (StringUtil.equalsIgnoreCase(header, HEADER_DURATION)) {
                // Age at the last refresh, e.g. an event recorded 90,500 ms earlier shows "1m
                // 30s".
                return parseDuration(_dateRetrieved.getTime() - event.getRecordedDate().getTime());
            }

            if (StringUtil.equalsIgnoreCase(header, HEADER_CREATED)) {
                // SimpleDateFormat is not thread-safe, so one is created per cell; month-day-year
                // with a 24-hour clock in the default time zone.
                return new SimpleDateFormat(DATE_FORMAT).format(event.getRecordedDate().getTime());
            }

            return null;
        }

        /**
         * Sets the data for the table model.
         * 
         * @param events
         *            the list of events to display
         */
        public void setData(List<StatusQueueEvent> events) {
            // Stamped before the swap so every duration shown is measured from this refresh.
            _dateRetrieved = new Date();

            // Null becomes an empty list so the row count is never read from null.
            if (events != null)
                _eventData = events;
            else
                _eventData = new ArrayList<StatusQueueEvent>();

            // Tells the table every row may have changed, so the row count and all cells are read
            // again.
            fireTableDataChanged();
        }

        /**
         * Parses a given duration into a human-readable string.
         * 
         * @param duration
         *            the duration in milliseconds
         * 
         * @return a string representation of that duration.
         */
        private String parseDuration(long duration) {

            // break time down into days, hours, minutes, seconds
            boolean allremaining = false;
            // Whole units only: the sub-second rest is dropped, so 1,999 ms gives "1s".
            long days = duration / ONE_DAY;
            long dayRemainder = duration % ONE_DAY;

            long hours = dayRemainder / ONE_HOUR;
            long hourRemainder = dayRemainder % ONE_HOUR;

            long minutes = hourRemainder / ONE_MINUTE;
            long minuteRemainder = hourRemainder % ONE_MINUTE;

            long seconds = minuteRemainder / ONE_SECOND;

            // build string
            StringBuilder sb = new StringBuilder();

            // Once a unit is printed, every smaller one is printed too, even at zero: 3,600,000 ms
            // gives "1h 0m 0s".
            if (days > 0) {
                sb.append(days);
                sb.append("d "); // $NON-NLS-1$
                allremaining = true;
            }

            if (hours > 0 || allremaining) {
                sb.append(hours);
                sb.append("h "); // $NON-NLS-1$
                allremaining = true;
            }

            if (minutes > 0 || allremaining) {
                sb.append(minutes);
                sb.append("m "); // $NON-NLS-1$
                allremaining = true;
            }

            // Anything under one second, and any negative duration, has no positive unit and shows
            // "--".
            if (seconds > 0 || allremaining) {
                sb.append(seconds);
                sb.append("s"); // $NON-NLS-1$
            } else
                sb.append("--"); // $NON-NLS-1$

            return sb.toString();
        }

    }

}
