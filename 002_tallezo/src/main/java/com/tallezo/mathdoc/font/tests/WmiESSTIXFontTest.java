/*
 * Swing panel that loads 17 TrueType fonts from classpath resources, each at 15 points, and draws
 * every font's resource path followed by its characters 0 to 255 in a wrapping grid. run puts the
 * panel in a scrolling frame. The first paintComponent call loads the fonts, because measuring
 * them needs a Graphics, and records each font's maximum advance and height. Those arrays space
 * the glyphs. The overridden getHeight reports totalHeight, which the first paint replaces with
 * the measured drawing height, so the scroll pane sizes to the content.
 */
package com.tallezo.mathdoc.font.tests;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WmiESSTIXFontTest extends JPanel
{

public static final String ESSTIX_FONT_TEST_TITLE = "ESSTIX Font Tester";
public static final String ESSTIX_FONT_PATH_PREFIX = "/com/tallezo/mathdoc/font/resources/ESSTIX";
public static final String ESSTIX_FONT_PATH_END = ".TTF";
public static final String ESSTIX_FONT_PATH_SINGLE_DIGIT_INFIX = "_";
public static final String ESSTIX_1_FONTPATH = "ESSTIX1_.TTF";
/**
 * Used as a count, not an index: arrays hold 17 slots, indices 0 to 16 map to font numbers 1 to
 * 17.
 */
public static final int LAST_ESSTIX_FONT_INDEX = 17;

private static final int YSTART_POS = 25;

private Font[] esstixFonts = new Font[LAST_ESSTIX_FONT_INDEX]; // The array of fonts.


// All default to zero
private int [] approxFontWidths = new int[LAST_ESSTIX_FONT_INDEX];  // Maximum advance of each font
private int [] approxFontHeights = new int[LAST_ESSTIX_FONT_INDEX]; // Maximum ascent + maximum descent of each font

private boolean fontsFetched  = false;
/**
 * Starts above the 200000 threshold in paintComponent, so the first paint always replaces it with
 * the measured height.
 */
private int totalHeight = 3000 * 100;

public static void main( String args[])
{
    WmiESSTIXFontTest tester = new WmiESSTIXFontTest();
    tester.run();
}

public void run()
{
    JFrame f = new JFrame( WmiESSTIXFontTest.ESSTIX_FONT_TEST_TITLE);
    // The scrollbar
    f.getContentPane().setLayout( new BorderLayout());
    JScrollPane scroller = new JScrollPane( this);
    f.getContentPane().add( scroller, BorderLayout.CENTER);
    f.addWindowListener( new WindowAdapter() {
        public void windowClosing( WindowEvent e) { System.exit(0); }
    });
    f.setSize( 640, 480);
    f.setVisible( true);
}

private String getFontName( int fidx)
{
    // Font number is fidx+1, and single-digit numbers get an underscore: fidx 0 gives
    // prefix+"1_.TTF", fidx 9 gives prefix+"10.TTF".
    return ESSTIX_FONT_PATH_PREFIX +
            Integer.toString( fidx+1) +
            (((fidx+1 < 10) ? ESSTIX_FONT_PATH_SINGLE_DIGIT_INFIX  : "")) +
            ESSTIX_FONT_PATH_END;
}
private void loadFont( Graphics g, int fidx)
{
    try {
        String fontName = getFontName( fidx);
        InputStream fs = this.getClass().getResourceAsStream( fontName);
        esstixFonts[fidx] = Font.createFont(Font.TRUETYPE_FONT, fs);
        fs.close();
        // Deriving the 15-point size before reading metrics makes the stored widths and heights
        // match the glyphs as drawn.
        esstixFonts[fidx] = esstixFonts[fidx].deriveFont(15f);
        FontMetrics fm = g.getFontMetrics( esstixFonts[fidx]);
        approxFontWidths[fidx] = fm.getMaxAdvance();
        approxFontHeights[fidx] = fm.getMaxAscent() + fm.getMaxDescent();
    } catch( FontFormatException ffe) {
        System.err.println( "Problem with Font Format.");
        ffe.printStackTrace();
        // Any font format or read error ends the whole process with status -1.
        System.exit(-1);
    } catch( IOException ioe) {
        System.err.println( "Input Problem loading Font Resource.");
        ioe.printStackTrace();
        System.exit(-1);
    }

}
public void loadFonts( Graphics g)
{
    int i;
    for ( i = 0; i < LAST_ESSTIX_FONT_INDEX; i++) {
        loadFont( g, i);
    }

} // loadFonts

// Draws the name of each font followed by its first 256 characters.
protected void paintComponent( Graphics g)
{
    if ( !fontsFetched) {
        // Runs once, and must come before the drawing loop, which reads the font and metric
        // arrays.
        loadFonts( g);
        fontsFetched = true;
    }

     // The panel's own font is kept for the labels, since the loop switches pg to each ESSTIX
     // font.
     Font textFont = g.getFont();
     // Drawing goes through a copy so colour and font changes don't leak into the caller's
     // Graphics; the copy is disposed after the loop.
     Graphics pg = g.create();

     pg.setColor( getBackground());
     pg.fillRect( 0, 0, getWidth(), getHeight());
     pg.setColor( getForeground());

     int xpos = 0, ypos = YSTART_POS;

     for ( int j = 0 ; j < LAST_ESSTIX_FONT_INDEX; j++) {
       xpos = 0;
       pg.setFont( textFont);
       pg.drawString( getFontName(j), xpos, ypos);
       // Moves down one font height so the glyph rows start below the label line.
       ypos += approxFontHeights[j];
       pg.setFont( esstixFonts[j]);

       for( int i = 0; i < 256; i++) {
           // Wraps to a new row once xpos is within two advances of the right edge; xpos is
           // advanced before each draw, so the first glyph sits one advance from the left.
           if( xpos >= getWidth() - 2*approxFontWidths[j]) {
               ypos += approxFontHeights[j];
               xpos = 0;
           }
           // Characters are spaced by the maximum advance.
           // No vertical offset descent or extra added.
           pg.drawString( Character.toString((char)i), xpos += approxFontWidths[j], ypos);
       }

       ypos += 2*approxFontHeights[j];
     }
     pg.dispose();
     // Only replaced while still 0 or at least 200000, so after the first paint the height stays
     // fixed.
     if ( totalHeight == 0 || totalHeight >= 100 * 2000) {
         ypos += 2*approxFontHeights[LAST_ESSTIX_FONT_INDEX-1]; // looks about right with spacing between
         totalHeight = ypos;
     }
} // paintComponent
 /**
  * Reports the drawing height rather than the component's real bounds; the preferred, minimum and
  * size overrides below all use this value.
  */
 public int getHeight() {
     return totalHeight;
 }
public Dimension getPreferredSize() {
 return new Dimension( getWidth(), getHeight());
}
public Dimension getSize() {  return getPreferredSize();
}
public Dimension getMinimumSize() {  return getPreferredSize();
}
}
