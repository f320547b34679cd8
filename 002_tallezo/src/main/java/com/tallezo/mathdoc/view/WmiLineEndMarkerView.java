package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.font.WmiTextLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A view which marks the end of lines in editing mode.
 */
public class WmiLineEndMarkerView extends WmiGenericView
{

    private WmiTextLayout layout;
    private Color color;     // the color to mark the line end with

    /**
     * Create an instance of this view.
     *
     * @param textView the view over which this view will be drawn (at the end
     *        of a line)
     */
    public WmiLineEndMarkerView(WmiTextView textView)
    {
        // Shares the text view's model and document, and so registers as an observer of that
        // model.
        super(textView.getModel(), textView.getDocumentView());

        Font font = textView.getFont();
        this.color = textView.getForegroundColor();
        // Without a font there is no layout, so the marker draws nothing and has width 0.
        if (font == null) {
            this.layout = null;
        } else {
            this.layout = WmiTextLayout.createTextLayout(
                    "\\", font, textView.getDocumentView());
        }
    }


    public Dimension getSize()
    {
        return super.getSize();
    }
    
    public void addTraversableLinks() {
        // intentionally does nothing
    }

    /**
     * Draw this view on the given Graphics
     *
     * @param g the graphics to draw on
     * @param path the path used to traverse along the editor
     *            hierarchy to this view.
     * @param clip the clip bounds at the current level
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle clip)
    {
        super.draw(g, path, clip);

        int xOffset = path.getHorizontalOffset() + this.x;
        int yOffset = path.getVerticalOffset() + this.y;

        // The previous colour is restored afterwards so later drawing is unaffected.
        Color saveColour = g.getColor();    // get the colour so we can set it back when finished
        g.setColor(this.color);
        if (this.layout != null) {
            // The position is the path offset plus this view's offset, and the text is drawn on
            // the baseline.
            this.layout.draw(g, xOffset, (yOffset + this.baseline));
        }
        g.setColor(saveColour);            // reset the colour to what it was
    }

    /**
     * Determine the width of this view
     *
     * @return the width in pixels
     */
    public int getWidth()
    {
        // The width comes from the marker's text layout, not from the stored width field.
        return this.layout == null ? 0 : this.layout.getWidth();
    }
    
    /**
     * Not navigable, so setNextView stores null in its place and navigation skips line ends.
     */
    public boolean isNavagableView() {
        return false;    
    }    
}
