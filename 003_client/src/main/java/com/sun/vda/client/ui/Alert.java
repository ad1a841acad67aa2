/*
 * Shows one message with an optional icon for its level. The text wraps by word in a read-only
 * area in the centre, and the icon sits top-aligned on the leading side. setMessage picks the icon
 * from the level, hides the icon for NONE and shows the panel, while clear blanks the text and
 * hides the whole panel.
 */
package com.sun.vda.client.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class Alert extends JPanel {
    /**
     * NONE shows the message with no icon; the other three levels each pick their own theme icon.
     */
    public enum Level {NONE, INFO, WARNING, ERROR}

    private JTextArea mMessageArea;
    private JLabel mAlertIcon;

    public Alert() {
        super();
        setLayout(new java.awt.BorderLayout());
        initComponents();
    }

    private void initComponents() {
        // Initialise the message area
        mMessageArea = new JTextArea();
        // A disabled text area can't be focused or edited and draws its text in the disabled
        // colour.
        mMessageArea.setEnabled(false);
        mMessageArea.setLineWrap(true);
        mMessageArea.setEditable(false);
        mMessageArea.setWrapStyleWord(true);
        mMessageArea.setBorder(
            BorderFactory.createEmptyBorder(2, 0, 0, 0));
        add(mMessageArea, BorderLayout.CENTER);

        // Initialise the alert icon
        mAlertIcon = new JLabel();
        mAlertIcon.setVerticalAlignment(SwingConstants.TOP);
        mAlertIcon.setBorder(BorderFactory.createEmptyBorder(
            0, 0, 0, 10));
        mAlertIcon.setLabelFor(mMessageArea);
        // BEFORE_LINE_BEGINS follows the panel's component orientation, so the icon is on the left
        // for left-to-right text and on the right for right-to-left.
        add(mAlertIcon, BorderLayout.BEFORE_LINE_BEGINS);
    }

    public void setMessage(Level level, String message) {
        switch (level) {
            case INFO:
                mAlertIcon.setIcon(ThemeDefaults.getInfoIcon());
                mAlertIcon.setVisible(true);
                break;
            case WARNING:
                mAlertIcon.setIcon(ThemeDefaults.getWarningIcon());
                mAlertIcon.setVisible(true);
                break;
            case ERROR:
                mAlertIcon.setIcon(ThemeDefaults.getErrorIcon());
                mAlertIcon.setVisible(true);
                break;
            default:
                mAlertIcon.setIcon(null);
                mAlertIcon.setVisible(false);
                break;
        }
        mMessageArea.setText(message);
        // Setting a message always makes the panel visible, even when the text is empty.
        setVisible(true);
    }

    public void clear() {
        setMessage(Level.NONE, "");
        // setMessage makes the panel visible, so the panel must be hidden after it for clear to
        // leave the alert out of sight.
        setVisible(false);
    }
}
