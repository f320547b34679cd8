package com.tallezo.mathdoc.io.rtf;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportAction;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <CODE>WmiRTFDocumentElementExportAction</CODE> handles the initial writing
 * out of the RTF tags needed at the beginning of a document. It writes out
 * a prefix beginning with:
 * <PRE>
 * {\rtf1\ansi\ansicpg1252\deff0
 * {\fonttbl
 * {\f0 Times New Roman;}
 * </PRE>
 * followed by the remaining font table, the colour table and the style sheet.
 *
 * The action class goes through all the fonts and colours included in the
 * document and its styles, and turns them into the font and colour tables.
 *
 * 
 */
public class WmiRTFDocumentElementExportAction implements WmiExportAction {
    /**
     * Supplies the RTF tag strings used for character and paragraph styles.
     */
    protected WmiRTFFormatter parentFormatter = null;
    /**
     * Shared container. Its list positions become the font and colour numbers, so other writers
     * must see the same instance.
     */
    protected WmiRTFTextAttributeContainer m_textAttributes = null;
    /**
     * A single counter numbers both \cs and \s styles, so no character style and paragraph style
     * in one export share a number.
     */
    protected int m_nextStyleNum;
    
    public WmiRTFDocumentElementExportAction(WmiRTFFormatter parent, WmiRTFTextAttributeContainer textAttrContainer) {
        parentFormatter = parent;
        m_textAttributes = textAttrContainer;
        m_nextStyleNum = 0;
    }
    
    /**
     * Writes out the initial RTF tags describing the file.
     */
	public void openModel(WmiExportFormatter formatter, WmiModel model)
        throws WmiNoReadAccessException, IOException {
        
		// With a null formatter nothing is written. closeModel applies the same check, so the
		// groups stay balanced.
		if (formatter != null) {
			formatter.openCompositeModel(WmiModelTag.DOCUMENT);
		
			// write out the rtf and character set tags
			formatter.writeBinary("{\\rtf1\\ansi");
            formatter.writeBinary("\\ansicpg1252");
        
			// write out the default font
            formatter.writeBinary("\\deff0\n");
        
            WmiMathDocumentModel doc = model.getDocument();
            WmiAttributeSet docSet = model.getAttributesForRead();
            
            // define the fonts and the styles
            writeStylesAndPageNumbers(doc, docSet, formatter);
        
			// write out the document information
            String title = getTitleText();
			// The default title is null, so no \info group is written unless a subclass overrides
			// getTitleText.
			if (title != null) {
			    formatter.writeBinary("{\\info{\\title " + title + "}}\n");
			}
		}
	}

	/**
     * This method is designed to be overridden in the subclass, so that proper
     * page number information can be configured.
     * @param attributeSet
     * @param buffer
     */
    protected void processPageNumbers(WmiAttributeSet attributeSet,
        StringBuffer buffer) {
    }

    protected String getTitleText() {
        return null;
    }

    /**
     * Writes in RTF header order: font table, colour table, stylesheet, then the optional list
     * tables and page-number text.
     */
    private void writeStylesAndPageNumbers(WmiMathDocumentModel doc,  WmiAttributeSet attributeSet,
        WmiExportFormatter formatter)
        throws WmiNoReadAccessException, IOException {
        
        // Add the default slots, from which we will add fonts and colours to
        m_textAttributes.addFont("Times New Roman");
        m_textAttributes.addColour("\\red0\\green0\\blue0");
        
        // Process all the models to get all the fonts and colours used
        processColoursAndFonts(doc);
        
        // Parse out all the font styles used
        Iterator iter = doc.getFontStyleNames();
        WmiFontAttributeSet curElement;
        while (iter.hasNext()) {
            curElement = doc.getFontStyle((String)iter.next());
            // isName is true for named styles, so a style lacking a usable foreground or
            // background still adds the default colour.
            processColoursAndFonts(curElement, true);
            // Each parse call uses up one style number. The font styles therefore take the lowest
            // numbers and the layout styles follow.
            parseFontDefinition(curElement);
        }
        
        // Parse out all the layout styles used
        iter = doc.getLayoutStyleNames();
        while (iter.hasNext()) {
            parseLayoutDefinition(doc.getLayoutStyle((String)iter.next()));
        }
        
        // The page-number text is built now but written after the list tables at the end. It is
        // written only when a subclass appends to it.
        StringBuffer pageNumberBuffer = new StringBuffer();
        if (attributeSet != null) {
            processPageNumbers(attributeSet, pageNumberBuffer);
        }
        
        // Write out the font table
        formatter.writeBinary("{\\fonttbl\n");
        ArrayList fonts = m_textAttributes.getFonts();
        // A font's position in the list is its \f number. Example: [Times New Roman, Courier New]
        // gives \f0 and \f1.
        for (int curFontIndex = 0; curFontIndex < fonts.size(); curFontIndex++) {
            formatter.writeBinary("{\\f" + curFontIndex + " ");
            formatter.writeText((String)fonts.get(curFontIndex));
            formatter.writeBinary(";}\n");
        }
        // Yes we hard code this in
        formatter.writeBinary("{\\f31\\froman\\fcharset161\\fprq2 Times New Roman Greek;}");
        formatter.writeBinary("}\n");

        // Write out the colour table
        formatter.writeBinary("{\\colortbl\n");
        ArrayList colours = m_textAttributes.getColours();
        // Colours are written in list order, so a colour's position is its colour table index.
        // Entries look like "\red0\green0\blue0;".
        for (int curColourIndex = 0; curColourIndex < colours.size(); curColourIndex++) {
            String thisColour = (String)colours.get(curColourIndex);
            formatter.writeBinary(thisColour + ";\n");
        }
        formatter.writeBinary("}\n");

        // Write out the character and paragraph styles
        formatter.writeBinary("{\\stylesheet\n");
        
        // Write out all the character styles
        Iterator styleNameIter = m_textAttributes.getFontStyleNames().iterator();
        String styleName;
        String styleAttributes;
        while (styleNameIter.hasNext()) {
            styleName = (String)styleNameIter.next();
            styleAttributes = m_textAttributes.getFontStyle(styleName);
            formatter.writeBinary("{\\*" + styleAttributes + "\\additive " + styleName + ";}\n");
        }
        
        // Write out all the paragraph styles
        styleNameIter = m_textAttributes.getLayoutStyleNames().iterator();
        while (styleNameIter.hasNext()) {
            styleName = (String)styleNameIter.next();
            styleAttributes = m_textAttributes.getLayoutStyle(styleName);
            formatter.writeBinary("{" + styleAttributes + styleName + ";}\n");
        }
        
        formatter.writeBinary("}\n");

        // Written when a layout style or a paragraph has a bullet (getLayoutParagraphTags called
        // defineBullets(true) above). Paragraphs refer to the two lists through \ls1 and \ls2.
        if (m_textAttributes.defineBullets()) {
            formatter.writeBinary("{\\*\\listtable\n");
            
            String bulletDefinitionProlog = "{\\list\\listtemplateid1\\listsimple1{\\listlevel\\";
            
            formatter.writeBinary(bulletDefinitionProlog);            
            formatter.writeBinary("levelnfc23\\leveljc0\\levelfollow0\\levelstartat1");
            formatter.writeBinary("{\\leveltext\\'01\\u9679 ?;}");
            formatter.writeBinary("{\\levelnumbers;}\\f1\\fbias0 }{\\listname ;}\\listid1}\n");
            formatter.writeBinary("{\\list\\listtemplateid2\\listsimple1{\\listlevel\\");
            formatter.writeBinary("levelnfc23\\leveljc0\\levelfollow0\\levelstartat1");
            formatter.writeBinary("{\\leveltext\\'01-;}");
            formatter.writeBinary("{\\levelnumbers;}\\f1\\fbias0 }{\\listname ;}\\listid2}}\n");
            
            formatter.writeBinary("{\\*\\listoverridetable\n");
            formatter.writeBinary("{\\listoverride\\listid1\\listoverridecount0\\ls1}\n");
            formatter.writeBinary("{\\listoverride\\listid2\\listoverridecount0\\ls2}}\n");
        }
                
        if (pageNumberBuffer.length() > 0) {
            formatter.writeBinary(pageNumberBuffer.toString());
        }
    }
    
    /**
     * It is important to note that although this function is only responsible for
     * getting colours and fonts from the current attribute set, it does so for 
     * document models and catalogues the contents of the child attribute descendents. 
     * @param currentModel
     * @throws WmiNoReadAccessException
     */
    private void processColoursAndFonts(WmiModel currentModel)
        throws WmiNoReadAccessException {
        if (currentModel != null) {
            // Process the attribute set for fonts and colours
            if (currentModel instanceof WmiFontAttributeSource) {
                processColoursAndFonts(currentModel.getAttributes(), false);
            }
            // A paragraph's bullet asks for the list table, which getLayoutParagraphTags flags
            if (currentModel.getTag() == WmiModelTag.PARAGRAPH) {
                parentFormatter.getLayoutParagraphTags(currentModel.getAttributes());
            }
            
            // If this model has children, recurse through them
            if (currentModel instanceof WmiCompositeModel) {
                WmiCompositeModel compositeModel = (WmiCompositeModel)currentModel;
                for (int curChildIndex = 0; curChildIndex < compositeModel.getChildCount(); curChildIndex++) {
                    processColoursAndFonts(compositeModel.getChild(curChildIndex));
                }
            }
        }
    }
    
    /**
     * Adds the font family and colours of one attribute set. Each entry is added only if it is not
     * already present, so the first occurrence fixes its index.
     */
    private void processColoursAndFonts(WmiAttributeSet attrSet, boolean isName) {
        ArrayList fonts = m_textAttributes.getFonts();
        ArrayList colours = m_textAttributes.getColours();
        Object obColour;
        Object bkColour;
        Color nextColour;
        
        String fontFamily = m_textAttributes.getFontFamily(attrSet);
        if (fontFamily != null && fontFamily.length() > 0) {
            if (!fonts.contains(fontFamily)) {
                fonts.add(fontFamily);
            }
        }
        
        // The foreground may be a Color or a string for createColorIndexFromRGBString. A null
        // attribute would throw at toString(), so both foreground and background must be present.
        obColour = attrSet.getAttribute("foreground");
        if (obColour instanceof Color) {
            nextColour = (Color)obColour;
        } else {
            int colourVal = WmiColorAttributeKey.createColorIndexFromRGBString(obColour.toString());
            nextColour = new Color(colourVal);
        }
        String rtfColor = m_textAttributes.getRTFColour(nextColour);
        if (rtfColor != null) {
            if (!colours.contains(rtfColor)) {
                colours.add(rtfColor);
            }
        } else {
            // Make sure that the default colour is included
            if (isName) {
                rtfColor = "\\red0\\green0\\blue0";
                if (!colours.contains(rtfColor)) {
                    colours.add(rtfColor);
                }
            }
        }

        bkColour = attrSet.getAttribute("background");
        if (bkColour instanceof Color) {
            nextColour = (Color)bkColour;
        } else {
            int colourVal = WmiColorAttributeKey.createColorIndexFromRGBString(bkColour.toString());
            nextColour = new Color(colourVal);
        }
        rtfColor = m_textAttributes.getRTFColour(nextColour);
        String opaque = (String)attrSet.getAttribute("opaque");
        // A background that is not marked opaque "true" is recorded as white, whatever its colour.
        if (!"true".equals(opaque) || (rtfColor == null && isName)) {
            // If the current style isn't opaque, use white.
            rtfColor = "\\red255\\green255\\blue255";
        }
        if (rtfColor != null) {
            if (!colours.contains(rtfColor)) {
                colours.add(rtfColor);
            }
        }
    }

    /**
     * Builds "\csN" plus the character tags. Example: the first font style gives "\cs0…".
     * font_style_name must be a non-null String. An empty name still uses up a number but records
     * nothing.
     */
    private void parseFontDefinition(WmiAttributeSet fontDef) {
        StringBuffer rtfStyleOutput = new StringBuffer();
        
        rtfStyleOutput.append("\\cs" + (m_nextStyleNum++));
        
        // This is for character styles
        rtfStyleOutput.append(parentFormatter.getFontCharacterTags(fontDef));
        
        String styleName = (String)fontDef.getAttribute("font_style_name");
        if (styleName.length() > 0) {
            m_textAttributes.addFontStyle(styleName, rtfStyleOutput.toString());
        }
    }
    
    /**
     * Builds "\sN" plus the paragraph tags. A named layout is also kept by name so later writers
     * can look up its definition.
     */
    private void parseLayoutDefinition(WmiLayoutAttributeSet layoutDef) {
        StringBuffer rtfStyleOutput = new StringBuffer();
        
        rtfStyleOutput.append("\\s" + (m_nextStyleNum++));
        
        // This is for paragraph styles
        rtfStyleOutput.append(parentFormatter.getLayoutParagraphTags(layoutDef));
        
        String styleName = (String)layoutDef.getAttribute("layout_style_name");
        if (styleName.length() > 0) {
            m_textAttributes.addLayoutStyle(styleName, rtfStyleOutput.toString());
            m_textAttributes.addLayoutElement(styleName, layoutDef);
        }
    }

    /**
     * Closes the {\rtf1 group opened in openModel. This must come after all child output.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
		if (formatter != null) {
			formatter.writeBinary("}");
			formatter.closeCompositeModel(WmiModelTag.DOCUMENT);
		}
	}

	/**
	 * Children are exported between openModel and closeModel, inside the RTF group.
	 */
	public boolean processChildModels() {
		return true;
	}
}
