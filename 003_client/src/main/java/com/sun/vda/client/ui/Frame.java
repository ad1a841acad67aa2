/*
 * Opens an undecorated, non-resizable window covering the screen size the toolkit reports, with a
 * wallpaper content pane that positions its children absolutely. It puts a product logo at the
 * top-left and the login Dialog near the centre of one screen, choosing that screen from the
 * overall width-to-height ratio.
 */
package com.sun.vda.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Frame extends JFrame {

    private Dialog mDialog;

    public Frame( ) {
        Toolkit tk = Toolkit.getDefaultToolkit( );

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBackground(Color.BLACK);
        setUndecorated(true);
        setResizable(false);
        Dimension dim = tk.getScreenSize( );
        setLocationRelativeTo(null);
        setSize(dim);
        setBounds(0, 0, dim.width, dim.height);

        // Runs after the size is set, because createDialog centres the dialog using getSize.
        initComponents( );

    }

    /**
     * Returns the user authentication dialog
     *
     * @return the dialog
     **/
    public Dialog getDialog( ) {
        return mDialog;
    }

    private void initComponents( ) {

        setContentPane(new Wallpaper( ));
        // Null layout, so the logo and dialog appear only because each is given explicit bounds.
        getContentPane( ).setLayout(null);

        mDialog = createDialog( );
        getContentPane( ).add(mDialog);
        getContentPane( ).add(createLogo( ));

    }

    private JLabel createLogo( ) {

        ImageIcon i = ThemeDefaults.getProductLogo( );
        JLabel l = new JLabel(i);
        l.setBounds(30, 30, i.getIconWidth( ), i.getIconHeight( ));
        return l;

    }

    private Dialog createDialog( ) {

        Dialog dialog = new Dialog( );
        Dimension size = dialog.getPreferredSize( );
        Point pt = getPreferredCenter( );
        // Centres the dialog's preferred size on the chosen point and lifts it 20 pixels. Example:
        // on 1920 by 1080 the point is (960, 540), giving x 580 and y 287 for a 759 by 465 dialog.
        dialog.setBounds((int) (pt.x - size.getWidth( ) / 2), (int) (pt.y
                                                                     - size.getHeight( ) / 2 - 20), size.width, size.height);

        return dialog;

    }

    private Point getPreferredCenter( ) {
        // Center the box on the second screen when there are three or four
        // screens, on the first screen otherwise

        Dimension dim = getSize( );

        int horizontalScreens = getHorizontalScreens(dim);
        double width = dim.getWidth( );
        double height = dim.getHeight( );
        double unit = width / horizontalScreens;
        int fix = 0;
        if(horizontalScreens
           == 3 || horizontalScreens == 4)
            fix = 1;

        // Example: 3072 by 768 gives ratio 4, so three screens, unit 1024 and fix 1, and x is 1024
        // + 512 = 1536.
        return new Point((int) (unit * fix + unit / 2), (int) (height / 2));

    }

    private int getHorizontalScreens(Dimension dim) {

        double width = dim.width;
        double height = dim.height;
        double ratio = width / height;
        // Maps aspect ratio to a screen count: below 2.5 gives one, below 3.75 two, below 5 three,
        // 7.56 and above four, and anything from 5 up to 7.56 one. Example: 3840 by 1080 has a
        // ratio of about 3.56, so two screens.
        return ratio < 2.5 ? 1
            : ratio < 3.75 ? 2
            : ratio < 5 ? 3
            : ratio >= 7.56f ? 4
            : 1;

    }

}
