package com.sun.vda.client.ui;

import com.sun.vda.client.model.Context;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * An instance of <code>LoginForm</code> presents a form to ask for the username
 * and password. It also offers a way to provide a username for the case where
 * login is automatic, i.e., pre-filled in the login page.
 *
 */
@SuppressWarnings("deprecation")
public class LoginForm extends DialogContent
                       implements KeyListener, I18N.LocaleListener {

	/**
	 * mLoginEnabled is the caller's own flag for the login button. It is kept apart from the
	 * button state so that typing cannot re-enable a button the caller turned off.
	 */
	private JLabel mDomainLabel;
    private JLabel mUsernameLabel;
    private JLabel mPasswordLabel;
    private JComboBox mDomainField;
    private JTextField mUsernameField;
    private JPasswordField mPasswordField;
    private JLabel mReadonlyUsernameField;
    private JButton mLoginButton;
    private boolean mLoginEnabled = true;
    
    /**
     * Constructor of <code>LoginForm</code>.
     */
    public LoginForm() {
        super();
        getTitle().setText(I18N.get("login_page_title"));
        getHelpTextArea().setText("");
        
        // The rows are fixed by these methods: username in row 2, password in row 3, domain in row
        // 4. The buttons panel is then moved to column 1.
        initUsernameField();
        initPasswordField();
        initDomainField();
        initButtonsPanel();
        
        // Registered last, because localeChanged dereferences the labels and the button created
        // above.
        I18N.addLocaleListener(this);
    }
    
    /**
     * Initialize the username field.
     */
    private void initUsernameField() {
        mUsernameLabel = new JLabel(I18N.get("login_username_label"));
        mUsernameLabel.setFont(LABEL_FONT);
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(10, 0, 0, 5);
        add(mUsernameLabel, gc);
        
        mUsernameField = new JTextField();
        mUsernameField.setPreferredSize(INPUT_FIELD_SIZE);
        mUsernameField.addKeyListener(this);
        // Enter in this field fires the same "OkAction" command as the login button, so one
        // listener handles both.
        mUsernameField.setActionCommand("OkAction");
        
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 2;
        gc.weightx = 0.5;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(10, 0, 0, 5);
        add(mUsernameField, gc);
        
        mUsernameLabel.setLabelFor(mUsernameField);
        
        // The read-only name is added with the same constraints as the text field, so it shares
        // column 1, row 2 and is meant to be shown in place of the field.
        mReadonlyUsernameField = new JLabel();
        mReadonlyUsernameField.setVisible(false);
        add(mReadonlyUsernameField, gc);
    }	
    
    /**
     * Initialize the password field.
     */
    private void initPasswordField() {
        mPasswordLabel = new JLabel(I18N.get("login_password_label"));
        mPasswordLabel.setFont(LABEL_FONT);
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 3;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(5, 0, 0, 5);
        add(mPasswordLabel, gc);
        
        mPasswordField = new JPasswordField();
        mPasswordField.setPreferredSize(INPUT_FIELD_SIZE);
        mPasswordField.addKeyListener(this);
        mPasswordField.setActionCommand("OkAction");
        
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 3;
        gc.weightx = 0.5;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.LINE_START;
        gc.insets = new Insets(5, 0, 0, 5);
        add(mPasswordField, gc);
        
        mPasswordLabel.setLabelFor(mPasswordField);
    }
    
    /**
     * Allows to hide the password.
     *
     * @param visible <code>true</code> to show the password field.
     */
    public void setPasswordFieldVisible(boolean visible) {
        mPasswordLabel.setVisible(visible);
        mPasswordField.setVisible(visible);
    }
    
    /**
     * Initializes the domain selection drop-down menu.
     */
    private void initDomainField() {
		mDomainLabel = new JLabel(I18N.get("login_domain_label"));
		mDomainLabel.setFont(LABEL_FONT);
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 4;
		gc.weightx = 0.0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.insets = new Insets(5, 0, 0, 5);
		add(mDomainLabel, gc);
        
		mDomainField = new JComboBox();
		mDomainField.setActionCommand("OkAction");
		mDomainField.setEditable(true);
		mDomainField.setPreferredSize(INPUT_FIELD_SIZE);
		mDomainField.addKeyListener(this);
        
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 4;
		gc.weightx = 0.5;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.insets = new Insets(5, 0, 0, 5);
		add(mDomainField, gc);
        
		mDomainLabel.setLabelFor(mDomainField);
	}
	
	/**
	 * Call when the presence of domain drop-down menu is required or when it is
	 * not.
	 *
	 * @param visible <code>true</code> to display the drop-down menu. 
	 */
	public void setDomainFieldVisible(boolean visible) {
		mDomainLabel.setVisible(visible);
		mDomainField.setVisible(visible);
	}
	
    /**
     * Allows to hide the username field and show a username instead, chosen
     * programmatically.
     *
     * @param visible <code>true</code> to display the visible field, 
     *        <code>false</code> otherwise.
     */
    public void setUsernameFieldVisible(boolean visible) {
        mUsernameLabel.setVisible(visible);
        mUsernameField.setVisible(visible);
        mReadonlyUsernameField.setVisible(!visible);
    }
    
    /**
     * Initializes the login button.
     */
    private void initButtonsPanel() {
        mLoginButton = new JButton(I18N.get("login_button"));
        // Starts disabled; handleKeyEvent or setUsername enables it once a username is present.
        mLoginButton.setEnabled(false);
        mLoginButton.setActionCommand("OkAction");
        addButton(mLoginButton);
        
        // The cast assumes the superclass lays itself out with GridBagLayout and has already added
        // the buttons panel.
        GridBagLayout layout = (GridBagLayout) getLayout();
        // getConstraints returns a copy, so the changes below take effect only through
        // setConstraints.
        GridBagConstraints gc = layout.getConstraints(getButtonsPanel());

        gc.gridx = 1;
        gc.insets = new Insets(10, 0, 0, 0);
        
        layout.setConstraints(getButtonsPanel(), gc);
    }
    
    /**
     * Call this method is needed, e.g., when the current locale changes to
     * update all the text with the new locale.
     */
    public void localeChanged() {
        getTitle().setText(I18N.get("login_page_title"));
        mUsernameLabel.setText(I18N.get("login_username_label"));
        mPasswordLabel.setText(I18N.get("login_password_label"));
        if (mDomainLabel != null)
        	mDomainLabel.setText(I18N.get("login_domain_label"));
        mLoginButton.setText(I18N.get("login_button"));
    }
    
    /**
     * Adds the specified action listener to this component.
     *
     * @param listener the action listener to be added.
     */
    public void addActionListener(ActionListener listener) {
        mUsernameField.addActionListener(listener);
        if (mPasswordField != null) {
            mPasswordField.addActionListener(listener);
        }
        mLoginButton.addActionListener(listener);
    }
    
    /**
     * Clears the contents of the form's text fields.
     */
    public void clear() {
        if (mUsernameField != null) {
            mUsernameField.setText("");
        }
        if (mPasswordField != null) {
            mPasswordField.setText("");
        }
		if (mDomainField != null) {
			// A null selection makes getDomain return null until a domain is picked or typed
			// again.
			mDomainField.setSelectedItem(null);
		}
    }
    
    /**
     * Clears the password field and selects the whole username.
     */
    public void clearPassword() {
        if (mPasswordField != null) {
            mPasswordField.setText("");
            /*
             * Select the whole username so that user can start typing
             * over it if want to change it.
             */
            if (mUsernameField != null) {
                mUsernameField.setSelectionStart(0);
                mUsernameField.setSelectionEnd(mUsernameField.getText().length());
            }
        }
    }
    
    /**
     * Returns a reference to the form's username field.
     *
     * @return the JTextField used to edit the username
     */
    public JTextField getUsernameField() {
        return mUsernameField;
    }
    
    /**
     * Returns a reference to the form's password field.
     *
     * @return the JPasswordField used to edit the password
     */
    public JPasswordField getPasswordField() {
        return mPasswordField;
    }
    
    /**
     * Returns a reference to the form's domain field.
     *
     * @return the JComboBox used to edit the domain
     */
    public JComboBox getDomainField() {
        return mDomainField;
    }
    
    /**
     * Returns a reference to the form's login button.
     *
     * @return the JButton used as the login button
     */
    public JButton getLoginButton() {
        return mLoginButton;
    }
    
    /**
     * Sets the username of the form to the specified <code>String</code> object.
     *
     * @param username the new username
     */
    public void setUsername(String username) {
        // A null username empties the field, as JTextField treats null like an empty text.
        mUsernameField.setText(username);
        
        // Only a non-empty name enables login and switches between the editable and read-only
        // views. Null or an empty name leaves the button and the visibility as they were.
        if (username != null && username.length() > 0) {
            Context context = Context.getCurrent();
            mLoginButton.setEnabled(true);
            // When the options hide the username field, visibility is left unchanged here.
            if (!context.getOptions().hideUsernameField()) {
                if (context.getOptions().isUsernameFieldEditable()) {
                    mUsernameField.setVisible(true);
                    // The caret goes to the end with nothing selected, so further typing appends.
                    mUsernameField.setSelectionStart(username.length());
                    mUsernameField.setSelectionEnd(username.length());
                    mReadonlyUsernameField.setVisible(false);
                } else {
                    mUsernameField.setVisible(false);
                    mReadonlyUsernameField.setText(username);
                    mReadonlyUsernameField.setVisible(true);
                }
            }
        }
    }
    
    /**
     * Retrieves the username chosen by the user, if any.
     *
     * @return the username chosen by the user, or <code>null</code>
     */
    public String getUsername() {
        // An empty field yields null rather than an empty string.
        if (mUsernameField != null && mUsernameField.getText().length() > 0) {
            return mUsernameField.getText();
        }
        return null;
    }
    
    /**
     * Retrieves the password chosen by the user, if any.
     *
     * @return the password chosen by the user, or <code>null</code>
     */
    public char[] getPassword() {
        // JPasswordField returns a new array on each call, and the caller owns the returned one.
        // An empty field yields null.
        if (mPasswordField != null && mPasswordField.getPassword().length > 0) {
            return mPasswordField.getPassword();
        }
        return null;
    }
    
    /**
     * Retrieves the domain chosen by the user, if any.
     *
     * @return the domain chosen by the user, or <code>null</code>
     */
    public String getDomain() {
    	if (mDomainField != null) {
    		// The cast requires every item, whether added or typed, to be a String.
    		String domain = (String) mDomainField.getSelectedItem();
    		if (domain != null && domain.length() > 0) {
    			String username = getUsername();
    			// The domain is dropped once the username carries its own. For example,
    			// "jdoe@corp" gives null, while "jdoe" with "CORP" selected gives "CORP".
    			if (username == null || username.indexOf("@") == -1) {
    				return domain;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Sets the list of domains.
     *
     * @param domains the domains.
     */
    public void setDomains(String[] domains) {
    	// Items are appended, not replaced, so calling this twice lists each domain twice. A null
    	// array throws NullPointerException.
    	for (String domain : domains) {
    		mDomainField.addItem(domain);
    	}
    }
    
    /**
     * Sets the default domain.
     *
     * @param defaultDomain the default domain.
     */
    public void setDefaultDomain(String defaultDomain) {
    	ComboBoxModel model = mDomainField.getModel();
    	String selectedDomain = null;
    	if (model != null) {
    		// An exact match wins and ends the scan. Otherwise the last item starting with
    		// defaultDomain is kept. With items "EU", "EU-WEST", "EU-NORTH" and a default of
    		// "EU-", "EU-NORTH" is selected.
    		for (int i=0; i < model.getSize(); i++) {
    			String selectable = (String) model.getElementAt(i);
    			if (selectable.equals(defaultDomain)) {
    				selectedDomain = selectable;
    				break;
    			} else if (selectable.startsWith(defaultDomain)) {
    				// It would be better if we could break down the default
    				// domain into its parts and match them separately. 
    				selectedDomain = selectable;
    			}
    		}
    		// With no match the selection is cleared to null. defaultDomain must not be null,
    		// since startsWith(null) throws.
    		model.setSelectedItem(selectedDomain);
    	}
    }
    
    /**
     * Enables or disables the login button.
     *
     * @param enabled <code>true</code> to enable the button,
     *        <code>false</code> to disable it.
     */
    public void setLoginBtnEnabled(boolean enabled) {
        // The flag is stored so that handleKeyEvent respects it on every later keystroke.
        mLoginEnabled = enabled;
        mLoginButton.setEnabled(enabled);
    }
    
	/**
	 * Enables or disables the list of domains.
	 *
	 * @param enabled <code>true</code> to enable the list,
	 *            <code>false</code> to disable it.
	 */
	public void setDomainListEnabled(boolean enabled) {
		if (mDomainField != null) {
			mDomainField.setEnabled(enabled);
		}
	}
    
    // KeyListener
    
    /**
     * Called if a key has been typed.
     *
     * @param event the <code>KeyEvent</code> being fired.
     */
    public void keyTyped(KeyEvent event) {
        // The state is checked on both typed and released. During keyTyped the field may not yet
        // hold the new character, so the release check settles the final state.
        handleKeyEvent(event);
    }
    
    /**
     * Called if a key has been pressed.
     *
     * @param event the <code>KeyEvent</code> being fired.
     */
    public void keyPressed(KeyEvent event) {
    }
    
    /**
     * Called if a key has been released.
     *
     * @param event the <code>KeyEvent</code> being fired.
     */
    public void keyReleased(KeyEvent event) {
        handleKeyEvent(event);
    }
    
    /**
     * Helper method for key typed and released.
     *
     * @param event the event being fired.
     */
	public void handleKeyEvent(KeyEvent event) {
		boolean loginEnabled = true;
		// This always reads the username field, whichever field raised the event, since all three
		// fields share this listener.
		String username = mUsernameField.getText();
		
		// Only an empty username blocks login; the password may still be empty.
		if (username.equals("")) {
			loginEnabled = false;
		}
		// The button is touched only while the caller allows login; otherwise it stays as the
		// caller set it.
		if (mLoginEnabled) {
			mLoginButton.setEnabled(loginEnabled);
		}
		// This matches getDomain: the domain list is disabled whenever the username contains "@".
		setDomainListEnabled(username.indexOf("@") == -1);
	}
}
