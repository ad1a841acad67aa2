/*
 * Shows the user's desktops in a single-selection list with Connect and Logout buttons, help text
 * and an alert, and keeps that list current. setDesktops fills the list, restores or chooses a
 * selection, and sets Connect and the alert from how many desktops are enabled. A selection
 * listener keeps Connect in step with the selected desktop. A refresh thread reruns the query
 * every 15 seconds and passes each result to setDesktops on the event thread. A timeout thread
 * ends the process unless stopTimers cancels it first.
 */
package com.sun.vda.client.ui;

import com.sun.vda.client.VdaClient;
import com.sun.vda.client.model.ClientException;
import com.sun.vda.client.model.Desktop;
import com.sun.vda.client.model.QueryDesktops;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DesktopSelection extends DialogContent implements
    I18N.LocaleListener {
    private JButton mConnectButton;
    private JButton mLogoutButton;
    private JList mList;
    /**
     * The help text is I18N.get(mHelpKey, mUsername); changing either field through its setter
     * rebuilds the text.
     */
    private String mHelpKey = "selection_page_help2";
    private String mUsername = "";

    // Timeout timer.
    private TimeoutTimer mTimeoutTimer;

    // Refresh timer.
    private RefreshTimer mRefreshTimer;
    /**
     * Milliseconds: 15 * 1000 = 15000, the wait before the first query and between later ones.
     */
    private static final long REFRESH_INTERVAL = 15 * 1000;

    public DesktopSelection() {
        super();
        initButtonsPanel();
        initDesktopTable();
        getTitle().setText(I18N.get("selection_page_title"));
        setHelpText();
        getHelpTextArea().setDisabledTextColor(Color.BLACK);
        getHelpTextArea().setVisible(true);
        // Once registered, a locale change re-reads the title, help text and button labels.
        I18N.addLocaleListener(this);
    }

    private void initDesktopTable() {
        mList = new JList();
        mList.setCellRenderer(new DesktopListCellRenderer());
        mList.getSelectionModel().addListSelectionListener(
            new DesktopListSelectionListener());
        mList.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Single selection keeps getSelectedDesktop to at most one desktop.
        mList.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scrollPane = new JScrollPane(mList);
        scrollPane
            .setPreferredSize(new Dimension(200, 100));
        scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(10, 0,
            0, 10);
        add(scrollPane, gbc);
    }

    private void initButtonsPanel() {
        mConnectButton = new JButton(I18N.get("connect_button"));
        mConnectButton.setActionCommand(Controller.BTN_ACTION_CONNECT);
        addButton(mConnectButton);

        mLogoutButton = new JButton(I18N.get("logout_button"));
        mLogoutButton.setActionCommand(Controller.BTN_ACTION_LOGOUT);
        addButton(mLogoutButton);
    }

    public void setConnectBtnEnabled(boolean isEnabled) {
        mConnectButton.setEnabled(isEnabled);
    }

    @Override
    public void localeChanged() {
        getTitle().setText(I18N.get("selection_page_title"));
        setHelpText();
        mConnectButton.setText(I18N.get("connect_button"));
        mLogoutButton.setText(I18N.get("logout_button"));
    }

    private void setHelpText() {
        // The user name is passed as the argument to the localised help string.
        getHelpTextArea().setText(I18N.get(mHelpKey, mUsername));
    }

    public void setHelpKey(String helpKey) {
        mHelpKey = helpKey;
        setHelpText();
    }

    public void setUsername(String username) {
        mUsername = username;
        setHelpText();
    }

    /**
     * Clicks on either button and Enter on the list all reach this one listener, told apart by
     * action command. Each call adds the listener to both buttons again and replaces the Enter
     * binding with one that calls the newest listener.
     */
    public void addActionListener(final ActionListener listener) {
        mConnectButton.addActionListener(listener);
        mLogoutButton.addActionListener(listener);

        // Wire Enter key to Connect.
        AbstractAction enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                // Enter sends the same command as the Connect button but with the list as source.
                // It fires even when Connect is disabled, so the listener has to check the
                // selection itself.
                listener.actionPerformed(new ActionEvent(mList, evt.getID(),
                    Controller.BTN_ACTION_CONNECT));
            }
        };
        // getInputMap() is the WHEN_FOCUSED map, so Enter connects only while the list has the
        // focus.
        mList.getInputMap().put(
            KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
            Controller.BTN_ACTION_CONNECT);
        mList.getActionMap().put(Controller.BTN_ACTION_CONNECT,
            enterAction);
    }

    /**
     * Cancelling lets the refresh thread finish its current wait or query before it stops. The
     * timeout timer keeps running.
     */
    public void clearDesktops() {
        setDesktops(null);
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    public JList getDesktopList() {
        return mList;
    }

    /*
     * List of desktops visible to this user. Note that the list may be empty.
     * If this is the case, or if no desktop is enabled, the connect button is
     * disabled.
     */
    public void setDesktops(List<Desktop> desktops) {
        if (desktops != null) {
            // Replacing the data clears the selection, and the listener then disables Connect. On
            // every refresh, the selection stays on the selected desktop while it is listed and
            // enabled, and otherwise moves to the first enabled desktop.
            Desktop selected = getSelectedDesktop();
            mList.setListData(desktops.toArray());
            int total = desktops.size();
            int enabled = getEnabledDesktopCount(desktops);
            int disabled = total - enabled;

            if (enabled > 0) {
                // For example, with [A disabled, B enabled, C enabled] and C selected before the
                // refresh, index starts at 1 (B) and the loop moves it to 2. If C is now disabled,
                // B is selected. If two entries match, the later one wins.
                int index = getFirstEnabledDesktopIndex(desktops);
                for (int i = 0; selected != null && i < desktops.size(); i++) {
                    Desktop d = desktops.get(i);
                    // A floating desktop has no id; its pool tells it apart.
                    if (d.isEnabled() && Objects.equals(d.getId(), selected.getId())
                        && Objects.equals(d.getPool(), selected.getPool())) {
                        index = i;
                    }
                }
                // Selecting fires the selection listener, which already enables Connect for an
                // enabled desktop; the next line sets the same state directly.
                mList.setSelectedIndex(index);
                mConnectButton.setEnabled(true);

                if (disabled > 0) {
                    // Inform the user that they have some disabled desktops.
                    setAlert(Alert.Level.INFO,
                        I18N.get("selection_some_desktops_disabled"));
                } else {
                    // Clear the alert
                    resetAlert();
                }
            } else {
                // Inform the user that all of desktops are disabled or that
                // there aren't any available.
                setAlert(Alert.Level.INFO,
                    I18N.get("selection_all_desktops_disabled"));
                // The desktops stay listed but greyed, with no selection, because setListData
                // cleared it.
                mConnectButton.setEnabled(false);
            }
        } else {
            // A null list empties the display and leaves the current alert in place.
            mList.setListData(new Vector());
            mConnectButton.setEnabled(false);
        }
    }

    private int getEnabledDesktopCount(List<Desktop> desktops) {
        int enabledCount = 0;
        for (Desktop d : desktops) {
            if (d.isEnabled()) {
                enabledCount++;
            }
        }
        return enabledCount;
    }

    private int getFirstEnabledDesktopIndex(List<Desktop> desktops) {
        int index = 0;
        for (Desktop d : desktops) {
            if (d.isEnabled()) {
                return index;
            }
            index++;
        }
        // Reached only when no desktop is enabled; setDesktops calls this only when at least one
        // is enabled.
        return 0;
    }

    public Desktop getSelectedDesktop() {
        // null when nothing is selected, such as right after the list data is replaced.
        return (Desktop) mList.getSelectedValue();
    }

    /**
     * timeout is in seconds: 120 becomes 120000 ms, and zero or a negative value keeps the
     * 3-minute default. Later calls do nothing until stopTimers clears the timer.
     */
    public void startTimeoutTimer(long timeout) {
        if (mTimeoutTimer == null) {
            mTimeoutTimer = new TimeoutTimer();
            if (timeout > 0) {
                mTimeoutTimer.setTimeout(timeout * 1000);
            }
            mTimeoutTimer.start();
        }
    }

    /**
     * Only one refresh thread exists at a time; it is cleared by clearDesktops or stopTimers.
     */
    public void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new RefreshTimer();
            mRefreshTimer.start();
        }
    }

    public void stopTimers() {
        if (mTimeoutTimer != null) {
            // The flag is set before the interrupt. When the interrupt wakes the sleeping thread,
            // run sees the cancel and returns instead of exiting the process.
            mTimeoutTimer.cancel();
            mTimeoutTimer.interrupt();
            mTimeoutTimer = null;
        }
        if (mRefreshTimer != null) {
            // The interrupt cuts the current 15-second wait short so the loop sees the cancel
            // straight away.
            mRefreshTimer.cancel();
            mRefreshTimer.interrupt();
            mRefreshTimer = null;
        }
    }

    /**
     * This also fires when setListData clears the selection, which disables Connect until a
     * desktop is selected again.
     */
    class DesktopListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent evt) {
            // Disable/enable connect button if the selected desktop is
            // disabled/enabled.
            Desktop selectedDesktop = getSelectedDesktop();
            if (selectedDesktop != null && selectedDesktop.isEnabled()) {
                mConnectButton.setEnabled(true);
            } else {
                mConnectButton.setEnabled(false);
            }
        }
    }

    /**
     * Follows the look of DefaultListCellRenderer, but draws disabled desktops in light grey and
     * gives them no focus border.
     */
    class DesktopListCellRenderer extends DefaultListCellRenderer {
        public DesktopListCellRenderer() {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            // Grey out disabled desktops.
            Desktop desktop = (Desktop) value;
            boolean enabled = desktop.isEnabled();

            setComponentOrientation(list.getComponentOrientation());

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            if (!enabled) {
                // Applied after the selection colours, so a disabled desktop stays grey even when
                // it is selected.
                setForeground(Color.LIGHT_GRAY);
            }

            if (value instanceof Icon) {
                setIcon((Icon) value);
                setText("");
            } else {
                setIcon(null);
                // The row text is the value's toString.
                setText((value == null) ? "" : value.toString());
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());

            Border b = null;
            // A disabled desktop that has the focus gets noFocusBorder. For an enabled one, the
            // selected-focus border from UIManager is tried first, then the plain focus border.
            if (cellHasFocus && enabled) {
                if (isSelected) {
                    b = UIManager.getBorder(
                        "List.focusSelectedCellHighlightBorder");
                }
                if (b == null) {
                    b = UIManager.getBorder("List.focusCellHighlightBorder");
                }
            } else {
                b = noFocusBorder;
            }
            setBorder(b);
            return this;
        }
    }

    /**
     * A one-shot thread: it sleeps for mTimeout milliseconds, then ends the process with status 1
     * unless cancel was called. An interrupt without a cancel also reaches System.exit(1) at once.
     */
    class TimeoutTimer extends Thread {
        /**
         * 3 * 60 * 1000 = 180000 ms, used when startTimeoutTimer gets a timeout of zero or less.
         */
        public static final long DEFAULT_TIMEOUT = 3 * 60 * 1000;
        private boolean mInterrupted;
        private long mTimeout;

        public TimeoutTimer() {
            super();
            mInterrupted = false;
            mTimeout = DEFAULT_TIMEOUT;
        }

        public void setTimeout(long timeout) {
            mTimeout = timeout;
        }

        public void cancel() {
            mInterrupted = true;
        }

        @Override
        public void run() {
            try {
                sleep(mTimeout);
            } catch (InterruptedException e) {}

            if (!mInterrupted) {
                // The timer has timed out. Exit the program.
                System.exit(1);
            }
        }
    }

    /**
     * Waits one full interval before the first query, so the list the caller just set isn't
     * fetched again at once. After that it queries, waits and repeats until cancelled.
     */
    class RefreshTimer extends Thread {
        private boolean shouldRun = true;

        @Override
        public void run() {
            pause();
            while (shouldRun) {
                update();
                pause();
            }
        }

        private void update() {
            try {
                // The list is changed on the event thread.
                final List<Desktop> desktops = new QueryDesktops().execute();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setDesktops(desktops);
                    }
                });
            } catch (ClientException ex) {
                // A failed query hands a Runnable from the client's exception handler to the event
                // thread. The loop carries on and tries again after the next pause.
                VdaClient client = VdaClient.getInstance();
                SwingUtilities.invokeLater(
                    client.getExceptionHandler(ex,
                        client.getFrame().getDialog().getDesktopSelection(),
                        "error_service_unreachable"));
            }
        }

        /**
         * An interrupt ends the wait early without an error; run then checks shouldRun.
         */
        private void pause() {
            try {
                sleep(REFRESH_INTERVAL);
            } catch (InterruptedException ie) {}
        }

        public void cancel() {
            // Stops the loop at its next check; a query already under way still completes and
            // posts its result.
            shouldRun = false;
        }
    }
}
