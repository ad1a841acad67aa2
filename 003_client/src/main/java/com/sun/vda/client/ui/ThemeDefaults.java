/*
 * Sets up the client's shared look: init() puts a white background, black text and a 12-point
 * plain Dialog font into UIManager for panels, labels, text areas, combo boxes and menus. It then
 * loads the bundled icons and the dialog image from the classpath images folder into static
 * fields. Files in the configured resources folder may then replace the dialog image and the
 * product logo. The getters only return those fields, so they yield null until init() has run, and
 * init() needs Context.getCurrent() to already hold its options.
 */
package com.sun.vda.client.ui;

import com.sun.vda.client.model.Context;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class ThemeDefaults {

    private static ImageIcon mInfoIcon;
    private static ImageIcon mWarningIcon;
    private static ImageIcon mErrorIcon;
    private static ImageIcon mProductLogo;
    private static ImageIcon mArrowDownIcon;
    private static ImageIcon mTickIcon;
    private static ImageIcon mEmptyIcon;
    private static BufferedImage mDialogImage;

    public static final Color DIALOG_BACKGROUND = Color.WHITE;
    public static final Font DIALOG_FONT = new Font("Dialog", Font.PLAIN, 12);
    
    private static final String IMAGES_FOLDER = "/com/sun/vda/client/images/";
    
    public static final String BACKGROUND_IMAGE = "dialog_background.png";
    public static final String COMPANY_LOGO = "company_logo.png";
    
    /**
     * Components pick up UIManager defaults when their UI is installed, so this should run before
     * the dialog forms are built.
     */
    public static void init() {
        UIManager.put("Panel.background", DIALOG_BACKGROUND);
        UIManager.put("Label.background", DIALOG_BACKGROUND);
        UIManager.put("Label.foreground", Color.BLACK);
        UIManager.put("Label.font", DIALOG_FONT);
        UIManager.put("TextArea.background", DIALOG_BACKGROUND);
        UIManager.put("TextArea.foreground", Color.BLACK);
        UIManager.put("TextArea.inactiveForeground", Color.BLACK);
        UIManager.put("TextArea.font", DIALOG_FONT);
        UIManager.put("ComboBox.background", DIALOG_BACKGROUND);
        UIManager.put("ComboBox.foreground", Color.BLACK);
        UIManager.put("ComboBox.selectedForeground", Color.BLACK);
        UIManager.put("ComboBox.font", DIALOG_FONT);
        UIManager.put("PopupMenu.background", DIALOG_BACKGROUND);
        UIManager.put("PopupMenu.foreground", Color.BLACK);
        UIManager.put("PopupMenu.font", DIALOG_FONT);
        UIManager.put("Menu.background", DIALOG_BACKGROUND);
        UIManager.put("Menu.foreground", Color.BLACK);
        UIManager.put("Menu.font", DIALOG_FONT);
        UIManager.put("MenuItem.background", DIALOG_BACKGROUND);
        UIManager.put("MenuItem.foreground", Color.BLACK);
        UIManager.put("MenuItem.font", DIALOG_FONT);
        
        // Load icons.
        mInfoIcon = loadIcon(IMAGES_FOLDER + "info.png");
        mWarningIcon = loadIcon(IMAGES_FOLDER + "warning.png");
        mErrorIcon = loadIcon(IMAGES_FOLDER + "error.png");
        mProductLogo = loadIcon(IMAGES_FOLDER + "sun_logo.png");
        mArrowDownIcon = loadIcon(IMAGES_FOLDER + "arrow_down.png");
        mTickIcon = loadIcon(IMAGES_FOLDER + "tick.png");
        mEmptyIcon = loadIcon(IMAGES_FOLDER + "empty.png");
        // The bundled images are loaded first so that they remain in place whenever the override
        // files below are absent or fail to read.
        mDialogImage = loadImage(IMAGES_FOLDER + "dialog_background.png");
        
        // The resources folder is resolved with the File(parent, child) constructor, so
        // BACKGROUND_IMAGE and COMPANY_LOGO are looked up directly inside that folder.
        String resourcesFolder = Context.getCurrent().getOptions().getResourcesFolder();
        File dialogImage = new File(resourcesFolder, BACKGROUND_IMAGE);
        if (dialogImage.exists()) {
            try {
                // An IOException leaves the bundled background set just above.
                mDialogImage = ImageIO.read(dialogImage);
            } catch (IOException ie) {
                // Silently ignore.
            }
        }
        File companyLogo = new File(resourcesFolder, COMPANY_LOGO);
        if (companyLogo.exists()) {
            try {
                BufferedImage logo = ImageIO.read(companyLogo);
                // ImageIO.read returns null when no installed reader understands the file, and in
                // that case the bundled logo is kept.
                if (logo != null) {
                    mProductLogo = new ImageIcon(logo);
                }
            } catch (IOException ie) {
                // Silently ignore.
            }
        }
    }
    
    public static ImageIcon getInfoIcon() {
        return mInfoIcon;
    }
    
    public static ImageIcon getWarningIcon() {
        return mWarningIcon;
    }
    
    public static ImageIcon getErrorIcon() {
        return mErrorIcon;
    }
    
    public static ImageIcon getProductLogo() {
        return mProductLogo;
    }
    
    public static ImageIcon getArrowDownIcon() {
        return mArrowDownIcon;
    }
    
    public static ImageIcon getTickIcon() {
        return mTickIcon;
    }

    public static ImageIcon getEmptyIcon() {
        return mEmptyIcon;
    }

    public static BufferedImage getDialogImage() {
        return mDialogImage;
    }

    /**
     * The path starts with a slash, so Class.getResource resolves it from the classpath root
     * rather than from this class's package.
     */
    public static ImageIcon loadIcon(String imagePath) {
        URL imgURL = ThemeDefaults.class.getResource(imagePath);
        return new ImageIcon(imgURL);
    }

    /**
     * Returns null when reading throws an IOException, so callers of getDialogImage must allow for
     * a missing image.
     */
    public static BufferedImage loadImage(String imagePath) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(ThemeDefaults.class.getResource(imagePath));
        } catch (IOException e) {
            // Silently ignore.
        }
        return image;
    }

}
