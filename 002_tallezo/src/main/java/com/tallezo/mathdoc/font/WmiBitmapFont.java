package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * 
 * Class to represent a 2-D matrix font.
 *
 */
public class WmiBitmapFont {

	protected class WmiBitmapCharacter {
		
	}
	
	public WmiBitmapFont() {
		super();
	}
	
	public void load(String fontProperty) {
		
	}

	public void draw(Graphics gc, int x, int y, WmiFontAttributeSet fontAttr) {
		
	}
	
	/**
	 * Creates a java.awt.Image for a character; currently returns null.
	 * 
	 * @param ch Character to draw
	 * @param pointsize Size of the font 
	 * @param foreground the Foreground color
	 * @param background The background color
	 */
 	protected Image createImage(char ch, int pointsize, Color foreground, Color background) {
 		// This always returns null, so callers must allow for a missing image.
 		return null;
 	}
}
