package com.tallezo.mathdoc.components;

import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * An implementation of the <tt>BasicSliderUI</tt> that paints the slider
 * with a custom gray color scheme.
 */
public class WmiSliderUI extends BasicSliderUI {
	
	/**
	 * Creates the slider UI.
	 * @param slider - the slider to "highlight"
	 */
	public WmiSliderUI(JSlider slider)
	{
		super(slider);
	}

	/**
	 * Paints the slider's thumb (the knob) as a shaded oval.
	 * 
	 * @param - The Graphics object to modify
	 */
	public void paintThumb(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
	    	
		int x  = (int) thumbRect.getCenterX();
		int y  = (int) thumbRect.getCenterY();
		// Moves from the thumb centre to the oval's top-left corner: half of the 10 by 12 oval, so
		// 5 and 6.
		x = x-5;
		y = y-6;

		if(slider.isEnabled()) {
			Color lightGray = new Color(178,178,178);
			Color darkGray = new Color(86,86,86);
			// The gradient spans only the top 6 pixels. Being non-cyclic, the lower half of the
			// oval is solid dark gray.
			GradientPaint paint = new GradientPaint(x, y, lightGray, 
		                                            x, y+6, darkGray);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
		                            RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setPaint(paint);	       
		} else {
			g2.setColor(Color.LIGHT_GRAY);
		}

		g2.fillOval(x, y, 10, 12);

		if(slider.isEnabled()) {
			g2.setColor(Color.DARK_GRAY);
		} else {
			g2.setColor(Color.GRAY);
		}
		g2.drawOval(x, y, 10, 12);
	}
	
	/**
	 * Paints the track along which the thumb moves.
	 */
	public void paintTrack(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		
		// The track is always 5 pixels high: h = height - (height - 5). It is centred vertically;
		// for a height of 21, y moves down 8.
		int slimSpace = trackRect.height-5;
		int x = trackRect.x;
		int y = trackRect.y + (slimSpace/2);
		
		// On Windows the track is drawn 2 pixels lower.
		if (RuntimePlatform.isWindows()) 
			y += 2;
		
		int w = trackRect.width;
		int h = trackRect.height-slimSpace;

		Color lightGrayStart = new Color(86,86,86);
		Color lightGrayEnd   = new Color(200,200,200);
		GradientPaint paint = new GradientPaint(x, y, lightGrayStart, 
                                                x, y+h, lightGrayEnd);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
		                    RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(paint);
		g2.fillRoundRect(x, y, w, h, 4, 4);
	}
	
	/**
	 * Left empty so no focus rectangle is drawn.
	 */
	public void paintFocus(Graphics g){
	    // Do not paint the focus rectangle
	}

}
