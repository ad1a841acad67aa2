package com.sun.vda.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * The wallpaper of the dialog is a gradient between two colors.
 *
 */
@SuppressWarnings("serial")
public class Wallpaper extends JPanel {

    public static final Color FIRST_COLOR = new Color(25, 107, 138);
    public static final Color SECOND_COLOR = new Color(197, 212, 225);
    
    /**
     * Constructor of <code>Wallpaper</code>.
     */
    public Wallpaper() {
        super();

        // Being opaque tells Swing that nothing behind this panel shows through. paintComponent
        // keeps that promise by filling every pixel.
        setOpaque(true);
    }

    /**
     * Paints the object with a graded background.
     *
     * @param graphics the graphics object used for the painting
     */
    @Override
    public void paintComponent(Graphics graphics) {
        Graphics2D graphics2D = (Graphics2D) graphics;
        Dimension size = getSize();
        // This is a vertical gradient from FIRST_COLOR at the top edge to SECOND_COLOR at the
        // bottom, uniform across each row.
        graphics2D.setPaint(new GradientPaint(0, 0, FIRST_COLOR, 0, size.height, SECOND_COLOR));
        graphics2D.fill(new Rectangle2D.Double(0, 0, size.width, size.height));
    }
    
}
