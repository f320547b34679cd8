package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This is a simple renderer which draws the set difference operator using the unicode
 * setminus symbol \u2216 .
 */
public class WmiSetMinusRenderer extends WmiAbstractOperatorRenderer
{
	public WmiSetMinusRenderer()
	{
		super();
	}

	/**
	 * This is defined as a no-op, as we want the operator text to always be rendered with the standard
	 * setminus symbol and not resized for larger lefthand and righthand sides.
	 */
	public void layoutView(WmiMathOperatorView view)	throws WmiNoReadAccessException
	{
		// We don't want this to waste time reformatting, so do nothing
	}

	/**
	 * Draw the operator.   We switch the appearance of the operator when it is highlighted
	 */
	public void draw(Graphics g, WmiRenderPath path, Rectangle viewClipRegion, WmiMathOperatorView view)
	{
		//Save...
		Font 		  saved_font = g.getFont();
		// Both are restored at the end, since either branch below changes the color.
		Color		saved_color = g.getColor();		
		
		//Setup...
		Font f = view.getFont();
		WmiFontAttributeSet attributes = view.getFontAttributes();
		int xOffset = path.getHorizontalOffset();
		int yOffset = path.getVerticalOffset();
		final int xViewOffs = view.getHorizontalOffset();
		final int yViewOffs = view.getVerticalOffset();
		final int xViewPos = xViewOffs + xOffset;
		final int width = view.getWidth();
		// Selection is tested on the view's absolute x span, the same span that is filled below.
		final boolean highlighted = path.isSelected(xOffset + xViewOffs, width);


		//Paint the selection highlighting or background color...		
		if(highlighted)
		{
			WmiMathDocumentView docView = view.getDocumentView();
			// 4 is the highlighted background color, 3 the highlighted text color
			Color background = docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX);
			Color foreground = docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX);
			g.setColor(background);
			g.fillRect(xViewPos, yOffset + yViewOffs, width, view.getHeight());
			g.setColor(foreground);
		}
		else
		{
			// A transparent background is left unpainted so whatever lies behind shows through.
			if(attributes.isOpaque())
			{
				g.setColor(new Color(attributes.getBackground()));
				g.fillRect(xViewPos, yOffset + yViewOffs, width, view.getHeight());
			}
			g.setColor(new Color(attributes.getForeground()));
		}

		// Here is the specific rendering of this operator.
		// Insert the unicode setminus character for the draw.
		WmiTextLayout symbol = WmiTextLayout.createTextLayout("\u2216", f, view.getDocumentView());
		// The baseline is placed at the bottom of the view. The text layout is given f directly,
		// so g's font is never set here, only restored.
		symbol.draw(g, xViewPos, yOffset + yViewOffs + view.getHeight());

		// Restore graphics context
		g.setFont(saved_font);
		g.setColor(saved_color);
	}


}
