package com.tallezo.mathdoc.view.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.insert.WmiInsertMathMLCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiDimensionUnit;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Use this class to create images from math model entities
 */
public class WmiMathViewUtil {

	public static final float DEFAULT_FONT_SIZE = 20.0f;
	/**
	 * Starting font for resolving entity characters, at the default size of 20.
	 */
	private static final Font DEFAULT_RESOLVE_FONT = new Font("Times New Roman", Font.PLAIN, (int)DEFAULT_FONT_SIZE);
	private static FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), false, false);
	
	/**
	 * Finds the first instance of the point within a math wrapper view, extracts the first instance
	 * of a math model that is encountered and returns the math font size
	 */
	private static int fontSizeAtWrapperLimit(WmiInlineView mathWrapperView, Point pt) throws WmiNoReadAccessException 
	{
		int fontSize = 0;
		// With no view near the point, or a model that is not math with font attributes, the size
		// stays 0.
		WmiViewPosition pos = WmiViewUtil.findNearestView(mathWrapperView, pt);
		if (pos != null) {
			WmiView testView = pos.getView();
			WmiModel testModel = testView.getModel();
			if (testModel instanceof WmiMathModel) {
				WmiAttributeSet attr = testModel.getAttributes();
				if (attr instanceof WmiFontAttributeSet) {
					fontSize = ((WmiFontAttributeSet)attr).getSize();
				}
			}
		}
		
		return fontSize;		
	}
	
	/**
	 * Extract the kerning size for a math view wrapper
	 */
	public static int getMathKerningSize(WmiInlineView mathWrapperView) throws WmiNoReadAccessException
	{
        // Get the math kerning size by identifying the the font size of the math model
		int maxFontSize = 0;
		// Find the corner points
		maxFontSize = Math.max(maxFontSize, fontSizeAtWrapperLimit(mathWrapperView, new Point(0,0)));
		// Probes the bottom-left, bottom-right and top-right corners after the top-left one, and
		// the largest size found wins.
		maxFontSize = Math.max(maxFontSize, fontSizeAtWrapperLimit(mathWrapperView, new Point(0,mathWrapperView.getHeight())));
		maxFontSize = Math.max(maxFontSize, fontSizeAtWrapperLimit(mathWrapperView, new Point(mathWrapperView.getWidth(),mathWrapperView.getHeight())));
		maxFontSize = Math.max(maxFontSize, fontSizeAtWrapperLimit(mathWrapperView, new Point(mathWrapperView.getWidth(), 0)));
		// The kerning is 37% of the largest corner font size, so size 20 gives 7. If no corner
		// lands on a math model, this is 0.
		return (int)(maxFontSize * 0.37);
	}		

	/**
	 * Get the pixel value for a dimension unit
	 * @param dunit the dimension to convert
	 * @param attributes the font attributes used for font relative units
	 * @param forPrintDisplay whether the font metrics are for print display
	 * @return the dimension in pixels
	 */
	public static int getPixelValueForDimension(final WmiDimensionUnit dunit, WmiFontAttributeSet attributes,
	                                            boolean forPrintDisplay) {
	    
		int pxValue = 0; 
		float unitsValue = dunit.getUnitsValue();
		String unit = dunit.getUnit();
        WmiDimensionUnit defaultUnit = dunit.getDefaultUnit();
		
        // convert different dimensions to pixels 
        // it is assumed that 1 pt = 1 px
		if ("px".equals(unit) || "pt".equals(unit)) {
			// Only px and pt truncate instead of rounding, so 1.9pt gives 1.
			pxValue = (int)unitsValue;
		} 
		else if ("pc".equals(unit)) {
			pxValue = Math.round(unitsValue * 12.0f);
		} 
		else if ("in".equals(unit)) {
			// At 72 units per inch, 1 cm is 72 / 2.54 = 28.346457, so 2.54cm gives 72 and 10mm
			// gives about 28.
			pxValue = Math.round(unitsValue * 72.0f);
		} 
		else if ("cm".equals(unit)) {
			pxValue = Math.round(unitsValue * 28.346457f);
		} 
		else if ("mm".equals(unit)) {
			pxValue = Math.round(unitsValue * 28.346457f / 10.0f );
		} 
		else if ("%".equals(unit)) {
		    // A percentage applies to the default unit, so 50% of a 40px default gives 20. With no
		    // default unit the result is 0.
		    int defaultPixels = defaultUnit == null ? 0 : getPixelValueForDimension(defaultUnit, attributes, forPrintDisplay);
			pxValue = Math.round(defaultPixels * unitsValue / 100.0f);
		}
		else if ("em".equals(unit)) {
		    Font font = WmiFontResolver.getFont(attributes, 100, forPrintDisplay);
		    WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
		    int baseEm = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrintDisplay);
            // Scales the font-derived base value by the unit count, so a base of 16 and 1.5em give
            // 24.
            pxValue = Math.round(baseEm * unitsValue);
		}
        else if ("ex".equals(unit)) {
            Font font = WmiFontResolver.getFont(attributes, 100, forPrintDisplay);
            WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
            int baseEx = metrics.getFontProperty(WmiFontMetrics.LOWERCASE_HEIGHT, forPrintDisplay);
            pxValue = Math.round(baseEx * unitsValue);
        }
        else if (WmiMathOperatorView.getNamedDimension(unit) != null) {
            WmiDimensionUnit namedUnit = WmiMathOperatorView.getNamedDimension(unit);
            // A named dimension is resolved to its unit and converted again by this method.
            return getPixelValueForDimension(namedUnit, attributes, forPrintDisplay);
        }
		else {
		    // the unit was none of the standard 
            // we must be dealing with a symbol scale instead
		    int defaultPixels = defaultUnit == null ? 0 : getPixelValueForDimension(defaultUnit, attributes, forPrintDisplay);
			// The value is a plain multiplier of the default unit, so 1.5 with a 10px default
			// gives 15.
			pxValue = Math.round(defaultPixels * unitsValue );
		}

		return pxValue;
	}	

    /**
     * Renders a MathML entity name as an image, drawing the mapped Unicode character
     * when requested and available.
     * @param entityName the entity name to render
     * @param padding padding around the rendered text
     * @param attributeSet supplies the font size and foreground color
     * @param getUnicodeCharacter whether to render the Unicode character for the entity
     * @return the rendered image, or null if no font could be found
     */
    public static Image renderMathMLEntity(String entityName, int padding, WmiFontAttributeSet attributeSet, boolean getUnicodeCharacter)
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        String renderString = entityName;
        Font font = DEFAULT_RESOLVE_FONT;
        char c = WmiMathEntityNameMapper.getUnicodeCharacter(entityName);
        // A result of 0 means the mapper found no character, so the entity name itself is drawn in
        // the default font.
        if (c != 0 && getUnicodeCharacter) { //lookup didn't return EMPTY, so the value is either a Unicode Character or a custom name
            //Check if the font supports the given Unicode character
            String unicodeString = Character.toString(c);
            // This can return null when no font covers the character, and the method then returns
            // null.
            font = WmiFontResolver.getFontForCharacter(unicodeString, DEFAULT_RESOLVE_FONT);
            renderString = WmiFontResolver.mapCharactersForFont(unicodeString, font, 1);
        }

        BufferedImage buffy = null;
        if (font != null) { 
            // The float cast matters because deriveFont(float) sets the size, while
            // deriveFont(int) would set the style instead.
            font = font.deriveFont((float)attributeSet.getSize());
	        FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
	        Rectangle2D r = font.getStringBounds(renderString, frc);
	        LineMetrics lm = font.getLineMetrics(renderString, frc);

	        int width = (int)r.getWidth();
	        int height = (int)r.getHeight();
	        int descent = (int)lm.getDescent();
	        // Both sizes are truncated from the string bounds, so an empty or zero-width string
	        // with padding 0 gives a zero size, which BufferedImage rejects; each is kept at least 1.
	        buffy = new BufferedImage(Math.max(1, width + 2*padding),  Math.max(1, height + 2*padding), BufferedImage.TYPE_INT_ARGB);
	        Graphics buffg = buffy.createGraphics();
	        buffg.setColor(new Color(attributeSet.getForeground()));
	        buffg.setFont(font);
	        
	        // drawString takes the baseline, so lifting it by the descent keeps descenders inside
	        // the image.
	        buffg.drawString(renderString, padding, height - descent + padding);
	        buffg.dispose();
        }
        
        return buffy;
        
    }

    /**
     * Converts the provided MathML into a math model and renders it as an image.
     * @param mathml
     * @param docView
     * @param padding 
     * @param centerVerticalWithBaseline If the min and max height of the image should be centered about the baseline, so as
     *                                   to maintain a fix baseline
     * @return the rendered image, or null if no positioned view was created
     */
    public static Image renderMathML(String mathml, WmiMathDocumentView docView, int padding, boolean centerVerticalWithBaseline) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        return renderMathML(mathml, docView, padding, null, centerVerticalWithBaseline, null);
    }

    /**
     * Converts the provided MathML into a math model and renders it as an image.
     * @param mathml
     * @param docView
     * @param padding 
     * @param centerVerticalWithBaseline If the min and max height of the image should be centered about the baseline, so as
     *                                   to maintain a fix baseline
     * @param defaultAttrs associates the default attributes when converting MathML to a math model.
     * @return the rendered image, or null if no positioned view was created
     */
    public static Image renderMathML(String mathml, WmiMathDocumentView docView, int padding,
                                     boolean centerVerticalWithBaseline, WmiFontAttributeSet defaultAttrs)
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        return renderMathML(mathml, docView, padding, null, centerVerticalWithBaseline, defaultAttrs);
    }

    /**
     * Converts the provided typeMK dag into a math model and renders it as an image.
     * @param typeMK
     * @param docView
     * @param padding 
     * @param centerVerticalWithBaseline If the min and max height of the image should be centered about the baseline, so as
     *                                   to maintain a fix baseline
     * @param defaultAttrs associates the default attributes when converting the dag to a math model.
     * @return the rendered image, or null if no positioned view was created
     */
    public static Image renderTypeMK(Dag typeMK, WmiMathDocumentView docView, int padding,
                                     boolean centerVerticalWithBaseline, WmiFontAttributeSet defaultAttrs)
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        return renderTypeMK(typeMK, docView, padding, null, centerVerticalWithBaseline, defaultAttrs);
    }

    /**
     * Converts the provided MathML into a math model and renders it as an image.
     * @param mathml
     * @param docView
     * @param padding 
     * @param baseline A 1 element array that will have the baseline of the math values as its single entry
     * @param centerVerticalWithBaseline If the min and max height of the image should be centered about the baseline, so as
     *                                   to maintain a fix baseline
     * @param defaultAttrs associates the default attributes when converting MathML to a math model.
     * @return the rendered image, or null if no positioned view was created
     */
    public static Image renderMathML(String mathml, WmiMathDocumentView docView, int padding, int[] baseline,
                                     boolean centerVerticalWithBaseline, WmiFontAttributeSet defaultAttrs) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The document view must hold a WmiMathDocumentModel, or this cast throws.
        WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
        // With no default attributes no context is passed, whereas the typeMK path always builds
        // one.
        WmiMathContext context = defaultAttrs != null ? new WmiMathContext(defaultAttrs) : null;
        WmiMathModel model = WmiInsertMathMLCommand.convertMathMLToModel(mathml, doc, context);
        return renderMathModel(docView, model, padding, baseline, centerVerticalWithBaseline);
    }

    /**
     * Converts the provided typeMK dag into a math model and renders it as an image.
     * @param typeMK
     * @param docView
     * @param padding 
     * @param baseline A 1 element array that will have the baseline of the math values as its single entry
     * @param centerVerticalWithBaseline If the min and max height of the image should be centered about the baseline, so as
     *                                   to maintain a fix baseline
     * @param defaultAttrs associates the default attributes when converting the dag to a math model.
     * @return the rendered image, or null if no positioned view was created
     */
    public static Image renderTypeMK(Dag typeMK, WmiMathDocumentView docView, int padding, int[] baseline,
                                     boolean centerVerticalWithBaseline, WmiFontAttributeSet defaultAttrs) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentModel doc = (WmiMathDocumentModel)docView.getModel();
        WmiMathModel model = WmiMathFactory.createMath(doc, typeMK, new WmiMathContext(defaultAttrs));
        return renderMathModel(docView, model, padding, baseline, centerVerticalWithBaseline);
    }

    /**
     * Lays out the view built for the model and draws it into an ARGB image. Returns null when the
     * factory does not produce a positioned view. When baseline is given, its first entry receives
     * the view baseline plus padding.
     */
    public static Image renderMathModel(WmiMathDocumentView docView, WmiMathModel model, int padding,
                                        int[] baseline, boolean centerVerticalWithBaseline)
        throws WmiNoReadAccessException 
    {
        WmiViewFactory factory = docView.getViewFactory();
        WmiView view = factory.createView(model, docView);
        BufferedImage buffy = null;
        if (view instanceof WmiPositionedView) {
            WmiPositionedView posView = (WmiPositionedView)view;
            // Width, height and baseline are valid only after layout.
            posView.layoutView();
            int y = 0; 
    		int width = posView.getWidth() + 2*padding;
    		int height = posView.getHeight() + 2*padding;
    		int viewBaseline = posView.getBaseline(); 
            if (baseline != null) {
                baseline[0] = viewBaseline + padding;
            }

            if (centerVerticalWithBaseline) {
                // split the difference between the baseline and the bottom of the image in the height
                height = Math.max(viewBaseline, height - viewBaseline);
                // The top half must hold the larger of the part above the baseline and the part
                // below it (padding included), and y then puts the baseline exactly at the middle.
                // Example: view height 30, baseline 10, padding 2 gives height 34, max(10, 24) =
                // 24, y = 14, image height 48, baseline at 14 + 10 = 24.
                y = height - viewBaseline; // find the y position of the view in the image
                height *= 2; // make the height twice the distance between the top and the baseline
            } else {
                y = padding;
            }
            // The BufferedImage constructor rejects a width or height of zero or less, so an empty
            // view still yields a 1x1 image.
            height = height > 0 ? height : 1;
            width = width > 0 ? width : 1;
    		buffy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    		Graphics2D g = buffy.createGraphics();
    
    		Rectangle r = new Rectangle(0, 0, width, height);
    		WmiRenderPath path = new  WmiRenderPath(docView);
    		// Supplies the horizontal padding and the vertical offset computed above for drawing
    		// the view.
    		path.push(padding, y);
    		posView.draw(g, path, r);
    		g.dispose();
        }
        return buffy;
    }
    
    
}
