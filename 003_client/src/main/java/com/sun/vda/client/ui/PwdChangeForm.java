package com.sun.vda.client.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * An instance of <code>PwdChangeForm</code> presents a form to ask for both 
 * the old and new password.
 *
 */
public class PwdChangeForm extends DialogContent implements I18N.LocaleListener {

    private JButton mConfirmButton;
    private JButton mCancelButton;
    private JLabel mOldPasswordLabel;
    private JLabel mNewPasswordLabel;
    private JLabel mConfirmPasswordLabel;
    private JPasswordField mOldPasswordField;
    private JPasswordField mNewPasswordField;
    private JPasswordField mConfirmPasswordField;
    /**
     * The help text key is shown with mUsername as its argument, and mUsername stays "" until
     * setUsername is called.
     */
    private String mHelpKey = "pwdchange_loggedin_page_help";
    private String mUsername = "";
    
    /**
     * Constructor of <code>PwdChangeForm</code>.
     */
    public PwdChangeForm() {
        super();
        getTitle().setText(I18N.get("pwdchange_page_title"));
        // This can run before the fields are built because it needs only the help area and the two
        // fields above, which are initialized before the constructor body.
        setHelpText();
        // The old, new and confirm fields take rows 2, 3 and 4.
        initOldPasswordField();
        initNewPasswordField();
        initConfirmPasswordField();
        initButtonsPanel();
        // Registered last, because localeChanged dereferences every label and button.
        I18N.addLocaleListener(this);
    }
    
    /**
     * Call this method is needed, e.g., when the current locale changes to
     * update all the text with the new locale.
     */
    public void localeChanged() {
        getTitle().setText(I18N.get("pwdchange_page_title"));
        setHelpText();
        mOldPasswordLabel.setText(I18N.get("pwdchange_old_password_label"));
        mNewPasswordLabel.setText(I18N.get("pwdchange_new_password_label"));
        mConfirmPasswordLabel.setText(I18N.get("pwdchange_confirm_password_label"));
        mConfirmButton.setText(I18N.get("ok_button"));
        mCancelButton.setText(I18N.get("cancel_button"));
    }
    
    /**
     * Adds the specified action listener to this component.
     *
     * @param listener the action listener to be added.
     */
    public void addActionListener(ActionListener listener) {
        mOldPasswordField.addActionListener(listener);
        mNewPasswordField.addActionListener(listener);
        mConfirmPasswordField.addActionListener(listener);
        mConfirmButton.addActionListener(listener);
        mCancelButton.addActionListener(listener);
    }
    
    /**
     * Clears the contents of the form's text fields.
     */
    public void clear() {
        if (mOldPasswordField != null) {
            mOldPasswordField.setText("");
        }
        if (mNewPasswordField != null) {
            mNewPasswordField.setText("");
        }
        if (mConfirmPasswordField != null) {
            mConfirmPasswordField.setText("");
        }
    }
    
    /**
     * Set the help text.
     */
    private void setHelpText() {
        // Both the key and the username are read on each call, so this must run again after either
        // changes.
        getHelpTextArea().setText(I18N.get(mHelpKey, mUsername));
    }
    
    /**
     * Set the help key.
     *
     * @param key the key of the help text to show.
     */
    public void setHelpKey(String key) {
        // The help text is redrawn at once with the new key.
        mHelpKey = key;
        setHelpText();
    }
    
    /**
     * Set the username.
     *
     * @param username the name of the user who can change his password.
     */
    public void setUsername(String username) {
        mUsername = username;
        setHelpText();
    }
    
    /**
     * Enables or disables the ok button.
     *
     * @param enabled <code>true</code> to enable the button,
     *        <code>false</code> to disable it.
     */
    public void setConfirmBtnEnabled(boolean enabled) {
        mConfirmButton.setEnabled(enabled);
    }

    /**
     * Retrieves the old password chosen by the user, if any.
     *
     * @return the old password chosen by the user, or <code>null</code>
     */
    public char[] getOldPassword() {
        if (mOldPasswordField != null && mOldPasswordField.getPassword().length > 0) {
            // Each getPassword call returns a new array owned by the caller. An empty field yields
            // null, never an empty array.
            return mOldPasswordField.getPassword();
        }
        return null;
    }
    
    /**
     * Retrieves the new password chosen by the user, if any.
     *
     * @return the new password chosen by the user, or <code>null</code>
     */
    public char[] getNewPassword() {
        if (mNewPasswordField != null && mNewPasswordField.getPassword().length > 0) {
            return mNewPasswordField.getPassword();
        }
        return null;
    }
    
    /**
     * Retrieves the confirmation of the new password chosen by the user, if any.
     *
     * @return the confirmation of the new password chosen by the user, or <code>null</code>
     */
    public char[] getConfirmPassword() {
        if (mConfirmPasswordField != null && mConfirmPasswordField.getPassword().length > 0) {
            return mConfirmPasswordField.getPassword();
        }
        return null;
    }

    /**
     * Initialize the old password field.
     */
    private void initOldPasswordField() {
        mOldPasswordLabel = initLabel("pwdchange_old_password_label", 2);
        mOldPasswordField = initPasswordField(mOldPasswordLabel, 2);
    }	

    /**
     * Returns a reference to the form's old password field.
     *
     * @return the JPasswordField used to edit the old password
     */
    public JPasswordField getOldPasswordField() {
        return mOldPasswordField;
    }
    
    /**
     * Initialize the new password field.
     */
    private void initNewPasswordField() {
        mNewPasswordLabel = initLabel("pwdchange_new_password_label", 3);
        mNewPasswordField = initPasswordField(mNewPasswordLabel, 3);
    }

    /**
     * Initialize the confirm new password field.
     */
    private void initConfirmPasswordField() {
        mConfirmPasswordLabel = initLabel("pwdchange_confirm_password_label", 4);
        mConfirmPasswordField = initPasswordField(mConfirmPasswordLabel, 4);
    }

    /**
     * Initializes the ok and cancel buttons.
     */
    private void initButtonsPanel() {
        mConfirmButton = new JButton(I18N.get("ok_button"));
        // Distinct commands let one listener tell confirm from cancel. Enter in any password field
        // also sends the confirm command.
        mConfirmButton.setActionCommand("ConfirmPwdChangeAction");
        addButton(mConfirmButton);
        
        mCancelButton = new JButton(I18N.get("cancel_button"));
        mCancelButton.setActionCommand("CancelPwdChangeAction");
        addButton(mCancelButton);
        
        // This moves the buttons panel into column 1 under the fields. The cast assumes the
        // superclass uses GridBagLayout, and because getConstraints returns a copy, setConstraints
        // is needed.
        GridBagLayout layout = (GridBagLayout) getLayout();
        GridBagConstraints gc = layout.getConstraints(getButtonsPanel());
        
        gc.gridx = 1;
        gc.insets = new Insets(10, 0, 0, 0);
        
        layout.setConstraints(getButtonsPanel(), gc);
    }
    
    /**
     * Initializes the label corresponding to the input text.
     * @param labelKey the key of the label.
     * @param gridy the coordinate in the form.
     *
     * @return the new text label.
     */
    private JLabel initLabel(String labelKey, int gridy) {
        JLabel button = new JLabel(I18N.get(labelKey));
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = gridy;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(5, 0, 0, 5);
        add(button, gc);
        
        return button;
    }
    
    /**
     * Initializes the password field corresponding to the input text label.
     *
     * @param label the label of the field.
     * @param gridy the coordinate in the form.
     *
     * @return the password field.
     */
    private JPasswordField initPasswordField(JLabel label, int gridy) {
        // These fields get no key listener, so the confirm button changes state only through
        // setConfirmBtnEnabled.
        JPasswordField passwordField = new JPasswordField();
        passwordField.setPreferredSize(INPUT_FIELD_SIZE);
        passwordField.setActionCommand("ConfirmPwdChangeAction");
        
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = gridy;
        gc.weightx = 0.5;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(5, 0, 0, 5);
        add(passwordField, gc);
        
        // Ties the label to its field for mnemonics and assistive technologies.
        label.setLabelFor(passwordField);
        
        return passwordField;
    }

}
