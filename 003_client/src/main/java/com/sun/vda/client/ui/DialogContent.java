/*
 * Builds a white panel that lays out a title, a wrapped help text, a row of buttons and a hidden
 * alert area in a two-column GridBagLayout, and exposes each of them for callers to fill in. Rows
 * 0, 1, 5 and 6 are taken; rows 2 to 4 are left empty here, so components added with those gridy
 * values sit between the help text and the buttons.
 */
package com.sun.vda.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Represents a Dialog content panel.
 *
 **/
public class DialogContent extends JPanel {

    private JLabel mTitle;
    private JTextArea mHelpTextArea;
    private Alert mAlertArea;
	private JPanel mButtonsPanel;

    /**
     * Gap in pixels used above the help text and as the width and height of the spacers between
     * buttons.
     */
    public static final int SPACE = 5;

    public static final Dimension INPUT_FIELD_SIZE =
        new Dimension(200, 20);

    public static final Font LABEL_FONT =
        new Font("Dialog", Font.PLAIN, 12);

	/**
	 * Creates a DialogContent.
	 **/
	public DialogContent( ) {
        setLayout(new GridBagLayout( ));
        setOpaque(true);
        setBackground(Color.WHITE);
        initComponents( );
	}

    private void initComponents( ) {
        initTitle( );
        initHelpTextArea( );
        initButtonsPanel( );
        // The alert is added after the buttons but still sits below them, since GridBagLayout
        // places components by gridy, not by the order they are added.
        initAlertArea( );
    }

    private void initTitle( ) {

        mTitle = new JLabel( );
        mTitle.setForeground(new Color(49, 101, 128));
        mTitle.setFont(new Font("Dialog", Font.BOLD, 24));

        GridBagConstraints c = new GridBagConstraints( );
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(20, 0, 0, 0);
        add(mTitle, c);

    }

    private void initHelpTextArea( ) {

        mHelpTextArea = new JTextArea( );
        mHelpTextArea.setLineWrap(true);
        mHelpTextArea.setEditable(false);
        // Disabled and non-editable so the text cannot be changed; the disabled text color is set
        // to black so it still reads as normal text rather than greyed out.
        mHelpTextArea.setEnabled(false);
        mHelpTextArea.setWrapStyleWord(true);
        mHelpTextArea.setDisabledTextColor(Color.BLACK);

        GridBagConstraints c = new GridBagConstraints( );
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(SPACE, 0, 0, 0);
        add(mHelpTextArea, c);

    }

    private void initAlertArea( ) {

	mAlertArea = new Alert( );
	// Starts hidden and spans both columns at row 6, 20 pixels below the buttons row.
	mAlertArea.setVisible(false);
	GridBagConstraints c = new GridBagConstraints( );
	c.gridx = 0;
	c.gridy = 6;
	c.gridwidth = 2;
	c.weightx = 1.0;
	c.anchor = GridBagConstraints.LINE_START;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(20, 0, 0, 0);
	add(mAlertArea, c);

    }

    private void initButtonsPanel( ) {

        mButtonsPanel = new JPanel( );
        mButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        mButtonsPanel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints( );
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(10, 0, 0, 0);
        add(mButtonsPanel, c);

    }

    public JTextArea getHelpTextArea( ) {
        return mHelpTextArea;
    }

    public Alert getAlertArea( ) {
        return mAlertArea;
    }

    public void setAlert(Alert.Level l, String message) {
        getAlertArea( ).setMessage(l, message);
    }

    public void resetAlert( ) {
        getAlertArea( ).clear( );
    }
    
    public JLabel getTitle( ) {
        return mTitle;
    }

    public JPanel getButtonsPanel( ){
    	return mButtonsPanel;
    }

    public void addButton(JButton bt) {

        // Separate consecutive buttons with a small spacer
        if(mButtonsPanel.getComponentCount( ) > 0) {

            // Example: adding three buttons yields button, spacer, button, spacer, button, five
            // components in all, with no spacer before the first.
            JPanel smallpanel = new JPanel( );
            smallpanel.setPreferredSize(new Dimension(SPACE, SPACE));
            mButtonsPanel.add(smallpanel);

        }

        mButtonsPanel.add(bt);

    }

}
