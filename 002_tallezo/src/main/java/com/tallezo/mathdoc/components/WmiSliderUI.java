/*
 * Restyles a Swing slider: the thumb becomes a small outlined oval with a vertical gray gradient,
 * and the track becomes a thin rounded bar shading from dark at the top to light at the bottom.
 * Both paint methods position their shapes from the thumbRect and trackRect fields inherited from
 * BasicSliderUI.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class WmiSliderUI extends BasicSliderUI {

    public WmiSliderUI(JSlider b) {
        super(b);
    }

    @Override
    public void paintThumb(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        int cx = (int)thumbRect.getCenterX();
        int cy = (int)thumbRect.getCenterY();
        // Shifting by half the oval's 10x12 size centers it on the thumb rectangle's center.
        int x = cx-5;
        int y = cy-6;

        if(slider.isEnabled()) {
            Color c1 = new Color(178, 178, 178);
            Color c2 = new Color(86, 86, 86);
            // The gradient spans only the top 6 of the oval's 12 pixels, so the lower half is
            // solid dark gray.
            GradientPaint gp = new GradientPaint(x, y, c1, x, y + 6, c2);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setPaint(gp);
        } else {
            g2d.setColor(Color.LIGHT_GRAY);
        }
        g2d.fillOval(x, y, 10, 12);
        if(slider.isEnabled()) {
            g2d.setColor(Color.DARK_GRAY);
        } else {
            g2d.setColor(Color.GRAY);
        }
        g2d.drawOval(x, y, 10, 12);
    }

    @Override
    public void paintTrack(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        // The track bar is always 5 pixels tall, centered vertically. For example, a track height
        // of 21 gives pad 16, so y moves down 8.
        int pad = trackRect.height-5;
        int x = trackRect.x;
        int y = trackRect.y + pad/2; 
        // On Windows the bar sits 2 pixels lower.
        if(RuntimePlatform.isWindows())
            y+=2;
        int width = trackRect.width;
        int height = trackRect.height - pad;
        
        Color c2 = new Color(86,86,86);
        Color c1 = new Color(200,200,200);
        GradientPaint gp = new GradientPaint(x, y, c2, x, y + height, c1);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setPaint(gp);
        g2d.fillRoundRect(x,y,width,height,4,4);
    }

    @Override
    public void paintFocus(Graphics g) { }
}
