package com.sun.vda.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.border.LineBorder;

/**
 * An instance of <code>WaitPanel</code> shows an indeterminate progress bar
 * to tell the user that something is happening.
 */
public class WaitPanel extends DialogContent implements I18N.LocaleListener {
    
    private JButton mCancelButton;
    
    /**
     * Constructor of <code>WaitPanel</code>.
     */
    public WaitPanel() {
        super();
        
        initProgressBar();
        getTitle().setText(I18N.get("connection_page_title"));
        getHelpTextArea().setText(I18N.get("connection_details_service"));
        
        // "CancelAction" is this panel's own command, distinct from the password form's
        // "CancelPwdChangeAction".
        mCancelButton = new JButton(I18N.get("cancel_button"));
        mCancelButton.setActionCommand("CancelAction");
        addButton(mCancelButton);
        
        // Registered after the cancel button exists, since localeChanged dereferences it.
        I18N.addLocaleListener(this);
    }
    
    /**
     * Initializes the wait panel progress bar.
     */
    private void initProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(300, 10));
        progressBar.setBorder(new LineBorder(new Color(225, 225, 225)));
        // The maximum and value take effect only if the bar is switched to determinate; while
        // indeterminate it just animates.
        progressBar.setMaximum(100);
        progressBar.setValue(0);
        progressBar.setIndeterminate(true);
        
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(10, 0, 0, 5);
        add(progressBar, gc);
    }
    
    /**
     * Call this method is needed, e.g., when the current locale changes to 
     * update all the text with the new locale.
     */
    public void localeChanged() {
        getTitle().setText(I18N.get("connection_page_title"));
        getHelpTextArea().setText(I18N.get("connection_details_service"));
        mCancelButton.setText(I18N.get("cancel_button"));
    }
    
    /**
     * Adds the specified action listener to this object
     *
     * @param listener the action listener to be added.
     */
    public void addActionListener(ActionListener listener) {
        mCancelButton.addActionListener(listener);
    }
    
    /**
     * Returns a reference to the cancel button of this object
     * 
     * @return the cancel button
     */
    public JButton getCancelButton() {
        return mCancelButton;
    }

}
