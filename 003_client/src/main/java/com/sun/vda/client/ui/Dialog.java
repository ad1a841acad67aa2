/*
 * Builds the full-size login dialog panel: a background image with a fixed-size root panel inset
 * into it, holding a card stack of four forms on top and a strip with a "more options" button
 * below. Callers reach the forms through the getters and switch between them with the show
 * methods, each of which also moves keyboard focus into the shown form. The options button opens a
 * popup with a language submenu, a password-change item and a quit item; those last two forward
 * their events to listeners registered through addActionListener. The dialog registers itself with
 * I18N at construction and relabels its menus whenever the locale changes.
 */
package com.sun.vda.client.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Defines the user authentication dialog appearance. The dialog is composed of
 *
 * <ul>
 *  <li>A card panel holding the login form, the password change form, the
 *      desktop selection panel and the wait panel.</li>
 *  <li>The more options popup menu containing:
 *   <ul>
 *    <li>A language selection menu.</li>
 *    <li>A password change button.</li>
 *    <li>A logout button.</li>
 *   </ul>
 *  </li>
 *  <li>The more options popup menu button.</li>
 * </ul>
 *
 **/
public class Dialog extends JPanel implements I18N.LocaleListener {

    /**
     * Card names used as CardLayout keys when the forms are added and again by showPanel; a caller
     * passing its own id to showPanel must use one of these four values.
     */
    private static final String LOGIN_PANEL = "LoginPanel";
    private static final String PASSWORD_PANEL = "ChangePasswordPanel";
    private static final String SELECTOR_PANEL = "SelectorPanel";
    private static final String WAIT_PANEL = "WaitPanel";

    private JPanel mRootPanel;
    private JPanel mContentPanel;
    private JPanel mOptionsPanel;
    private Image mBackgroundImage;
    private JButton mMoreOptionsButton;
    private JMenuItem mPwdChangeButton;
    private JMenuItem mExitButton;
    private JPopupMenu mMoreOptionsMenu;
    private JMenu mLocaleMenu;
    private LoginForm mLoginForm;
    private WaitPanel mWaitPanel;
    private DesktopSelection mDesktopSelection;
    private PwdChangeForm mPwdChangeForm;

    /**
     * Creates a new Dialog instance
     */
    public Dialog( ) {
        setOpaque(false);
        setLayout(new GridBagLayout( ));

        // Components are built before the dialog registers as a locale listener, so the fields
        // that localeChanged touches already exist by the time any locale callback can arrive.
        initComponents( );

        I18N.addLocaleListener(this);
    }

    @Override
    public void paintComponent(Graphics g) {
        // Draws the theme image unscaled at the top-left corner; because the panel is non-opaque,
        // areas the image does not cover show whatever lies behind it.
        g.drawImage(mBackgroundImage, 0, 0, null);
    }

    private void initComponents( ) {

        mBackgroundImage = ThemeDefaults.getDialogImage( );

        mLoginForm = new LoginForm( );
        mPwdChangeForm = new PwdChangeForm( );
        mWaitPanel = new WaitPanel( );
        mDesktopSelection = new DesktopSelection( );

        mRootPanel = createRootPanel( );
        mOptionsPanel = createOptionsPanel( );
        mContentPanel = createContentPanel( );

        // The login card is added first, so CardLayout shows it until one of the show methods
        // picks another card.
        mContentPanel.add(createCard(mLoginForm), LOGIN_PANEL);
        mContentPanel.add(createCard(mPwdChangeForm), PASSWORD_PANEL);
        mContentPanel.add(createCard(mDesktopSelection), SELECTOR_PANEL);
        mContentPanel.add(createCard(mWaitPanel), WAIT_PANEL);

        mRootPanel.add(mContentPanel, BorderLayout.NORTH);
        mRootPanel.add(mOptionsPanel, BorderLayout.SOUTH);

        mMoreOptionsMenu = new JPopupMenu( );
        mLocaleMenu = createLocaleMenu( );
        mExitButton = new JMenuItem(I18N.get("quit_button"));
        // Both menu items share the listeners that addActionListener registers, and these command
        // strings are how a listener tells them apart.
        mExitButton.setActionCommand("LogoutAction");
        mPwdChangeButton = new JMenuItem(I18N.get("pwd_change_button"));
        mPwdChangeButton.setActionCommand("PwdChangeAction");

        mMoreOptionsMenu.add(mLocaleMenu);
        mMoreOptionsMenu.add(mPwdChangeButton);
        mMoreOptionsMenu.addSeparator( );
        mMoreOptionsMenu.add(mExitButton);

        mMoreOptionsButton = createMiniButton(I18N.get("options_button"));
        mMoreOptionsButton.setIcon(ThemeDefaults.getArrowDownIcon( ));
        mMoreOptionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        mMoreOptionsButton.addActionListener(new ActionListener( ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the popup at x 0 and y equal to the button's height, so it drops down
                    // directly under the button's left edge.
                    mMoreOptionsMenu.show(mMoreOptionsButton, 0, mMoreOptionsButton.getHeight( ));
                }
            });
        mOptionsPanel.add(mMoreOptionsButton);

        GridBagConstraints c = new GridBagConstraints( );
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Pads the root panel's cell by 100 pixels above and 300 on the left, and the NORTHWEST
        // anchor keeps the panel at the top-left of that padded cell.
        c.insets = new Insets(100, 300, 0, 0);
        add(mRootPanel, c);

    }

    /**
     * Registers one listener on both the password-change and quit items; registering the same
     * listener twice makes it fire twice per click.
     */
    public void addActionListener(ActionListener l) {
        mPwdChangeButton.addActionListener(l);
        mExitButton.addActionListener(l);
    }

    private JButton createMiniButton(String label) {

        JButton b = new JButton(label);
        b.setFont(ThemeDefaults.DIALOG_FONT);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        return b;

    }

    /**
     * Places the form at PAGE_START of a BorderLayout card, so the form keeps its preferred height
     * at the top instead of being stretched to the card's full height.
     */
    private JPanel createCard(JPanel p)
    {
        JPanel card = new JPanel(new BorderLayout( ));
        card.add(p, BorderLayout.PAGE_START);
        return card;
    }

    private JMenu createLocaleMenu( ) {

        JMenu menu = new JMenu(I18N.get("language_button"));
        Map<String, Locale> locales = I18N.getLocales( );

        // Keys are the localized display names from I18N.getLocales, iterated in that map's sorted
        // string order, so entries appear ordered by their label in the current language.
        for(String label : locales.keySet( )) {
            menu.add(createMenuItem(label, locales.get(label)));
        }

        return menu;

    }

    private JMenuItem createMenuItem(String label, final Locale l) {

        // The current locale gets the tick icon and every other one the empty icon; this is
        // decided once when the item is built, so the menu must be rebuilt to move the tick.
        ImageIcon i = I18N.isCurrent(l) ? ThemeDefaults.getTickIcon( )
            : ThemeDefaults.getEmptyIcon( );
        JMenuItem item = new JMenuItem(label, i);
        item.addActionListener(new ActionListener( ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Captures the item's own locale; I18N.setLocale ignores the locale that is
                    // already current, so picking the ticked entry causes no relabelling.
                    I18N.setLocale(l);
                }
            });
        return item;

    }

    @Override
    public void localeChanged( ) {

        mMoreOptionsButton.setText(I18N.get("options_button"));
        // Replaces the language submenu rather than relabelling it, because its title, entry
        // labels and tick all depend on the locale; inserting at index 0 keeps it above the
        // password item.
        mMoreOptionsMenu.remove(mLocaleMenu);
        mLocaleMenu = createLocaleMenu( );
        mMoreOptionsMenu.add(mLocaleMenu, 0);
        mPwdChangeButton.setText(I18N.get("pwd_change_button"));
        mExitButton.setText(I18N.get("quit_button"));

    }

    private JPanel createRootPanel( ) {

        JPanel p = new JPanel( );
        p.setLayout(new BorderLayout( ));
        // Fixed 425 by 325 preferred size for the form area; inside it the card panel takes the
        // NORTH slot and the options strip the SOUTH slot.
        p.setPreferredSize(new Dimension(425, 325));
        return p;

    }

    /**
     * Returns the root panel
     *
     * @return the panel
     **/
    public JPanel getRootPanel( ) {
        return mRootPanel;
    }

    private JPanel createContentPanel( ) {

        JPanel p = new JPanel(new CardLayout( ));
        p.setOpaque(true);
        return p;

    }

    /**
     * Returns the content panel
     *
     * @return the panel
     **/
    public JPanel getContentPanel( ) {
        return mContentPanel;
    }

    private JPanel createOptionsPanel( ) {

        JPanel p = new JPanel( );
        p.setOpaque(true);
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        return p;

    }

    /**
     * Returns the options panel
     *
     * @return the panel
     **/
    public JPanel getOptionsPanel( ) {
        return mOptionsPanel;
    }

    /**
     * Returns the login form
     *
     * @return the login form
     **/
    public LoginForm getLoginForm( ) {
        return mLoginForm;
    }

    /**
     * Returns the password change form
     *
     * @return the password change form
     **/
    public PwdChangeForm getPwdChangeForm( ) {
        return mPwdChangeForm;
    }

    /**
     * Returns the Desktop selection panel;
     *
     * @return the desktop selection panel
     **/
    public DesktopSelection getDesktopSelection( ) {
        return mDesktopSelection;
    }

    /**
     * Returns the wait panel;
     *
     * @return the wait panel
     **/
    public WaitPanel getWaitPanel( ) {
        return mWaitPanel;
    }

    public void setPwdChangeBtnEnabled(boolean enable) {
        mPwdChangeButton.setEnabled(enable);
    }

    public void setPwdChangeBtnVisible(boolean visible) {
        mPwdChangeButton.setVisible(visible);
    }

    public void showSelectorPanel( ) {
        showPanel(SELECTOR_PANEL);
        // Focus is requested only after the card switch, while the target can actually be showing.
        mDesktopSelection.getDesktopList( ).requestFocusInWindow( );
    }

    public void showLoginPanel( ) {
        showPanel(LOGIN_PANEL);

        // Focus the first visible field of the login form
        JComponent f = mLoginForm.getUsernameField( );
        // Falls through the username, password and domain fields to the first one that is visible;
        // the login button is the last resort and is not checked for visibility. Example: with the
        // username field hidden and the password field shown, the password field gets focus.
        if ( !f.isVisible( )) {
            f = mLoginForm.getPasswordField( );
            if ( !f.isVisible( )) {
                f = mLoginForm.getDomainField( );
                if ( !f.isVisible( )) {
                    f = mLoginForm.getLoginButton( );
                }
            }
        }
        f.requestFocusInWindow( );
    }

    public void showWaitPanel( ) {
        showPanel(WAIT_PANEL);
        mWaitPanel.getCancelButton( ).requestFocusInWindow( );
    }

    public void showPwdChangePanel( ) {
        showPanel(PASSWORD_PANEL);
        mPwdChangeForm.getOldPasswordField( ).requestFocusInWindow( );
    }

    /**
     * Relies on the content panel keeping the CardLayout set in createContentPanel; an id that
     * names no card leaves the current card shown.
     */
    public void showPanel(String id) {
        ((CardLayout) mContentPanel.getLayout( )).show(mContentPanel, id);
    }

   @Override
    public Dimension getPreferredSize( ) {
        // Fixed size that Frame.createDialog reads to centre the dialog; it does not depend on the
        // children's layout.
        return new Dimension(759, 465);
    }

}
