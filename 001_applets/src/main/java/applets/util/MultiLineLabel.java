/*
 * Draws multi-line text on an AWT Canvas. The constructor splits the text at newlines into a list
 * of lines. addNotify measures those lines with the component's font to fix the minimum and
 * preferred sizes. paint then draws each line below the previous one, inside a fixed inset.
 */
package applets.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

// A Canvas that draws its text split into lines at each line break.
public class MultiLineLabel extends Canvas {
	private Vector lines;
	private int textWidth = 0, textHeight = 0;
	private static int INSET = 20;
	
	public MultiLineLabel(String text) {
		boolean lastTokenWasLineBreak = false ;
		lines = new Stack() ;
		// Delimiters come back as tokens so that blank lines can be detected: "a\n\nb" gives "a",
		// "", "b". A leading or trailing break adds no line.
		StringTokenizer stz = new StringTokenizer( text, "\n", true );
		while ( stz.hasMoreTokens() ) {
			String s = stz.nextToken() ;
			if ( "\n".equals( s ) ) {
				// This is to handle multiple adjacent break lines:
				if ( lastTokenWasLineBreak ) ((Stack) lines).push( "" );
				lastTokenWasLineBreak = true ;
			} else {
				((Stack) lines).push( s );
				lastTokenWasLineBreak = false ;
			}
		}
	}
	public void addNotify() {
		super.addNotify();
		// Sizes stay 0 until the component is added and this runs.
		FontMetrics fm = getFontMetrics(getFont());
		Enumeration e = lines.elements();
		while(e.hasMoreElements()) {
			int width = fm.stringWidth((String)e.nextElement());
			textWidth = (textWidth < width) ? width : textWidth;
		}
		textHeight = lines.size() * fm.getHeight();
	}
	
	public Dimension getMinimumSize() {
		return new Dimension(textWidth, textHeight);
	}
	public Dimension getPreferredSize() {
		// INSET pads 20 pixels on each side, which matches where paint starts drawing.
		return new Dimension(textWidth + 2*INSET, textHeight + 2*INSET);
	}
	public static void main(String[] args) {
		Frame f = new Frame();
		f.add("Center",new MultiLineLabel("Hi there.\nHow are you today?This is a list\n\nof several lines\nof text"));
		f.pack();
		f.show();
	}

	public Dimension minimumSize() { return getMinimumSize(); }
	public void paint (Graphics g) {
		FontMetrics fm = getFontMetrics(getFont());
		// The first baseline sits one ascent below the inset, and each later line moves down by
		// the full line height.
		int baseline = INSET + fm.getAscent();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), INSET, baseline);
			baseline += fm.getHeight();
		}
	}
	public Dimension preferredSize() { return getPreferredSize(); }
}
