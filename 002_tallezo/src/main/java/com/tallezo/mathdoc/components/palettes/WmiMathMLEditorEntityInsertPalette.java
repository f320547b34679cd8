/*
 * Palette whose buttons each insert an entity or a MathML fragment into the document. configure
 * reads the "entity.type" setting into tag and fails if it names no known type. addItem records,
 * per item name, the string to insert in insert2DMath and builds a button labelled with the item's
 * Unicode character. On a click, InsertAction maps the button index to a name through
 * indexToNameList, looks up that string and hands it with tag to
 * WmiMathMLContentInsertionController.
 */
package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.dockingtools.WmiConfigurablePalette;
import com.tallezo.mathdoc.components.dockingtools.WmiItemConfigurationError;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;

public class WmiMathMLEditorEntityInsertPalette extends WmiMathMLEditorPalette {

    /**
     * Configuration key whose value picks tag; the four values below map to the identifier,
     * numeric, operator and text model tags.
     */
    private static final String ENTITY_TAG_KEY = "entity.type";
    private static final String IDENTIFIER_TAG_VALUE = "identifier";
    private static final String NUMERIC_TAG_VALUE = "numeric";
    private static final String OPERATOR_TAG_VALUE = "operator";
    private static final String STRING_TAG_VALUE = "text";

    /**
     * Keyed by item name, valued by the string the controller inserts; it is created on the first
     * addItem call.
     */
    private Map insert2DMath;
    /**
     * Stays null until configure finds a recognized type; it is passed along with every insertion.
     */
    private WmiModelTag tag;

    public WmiMathMLEditorEntityInsertPalette(String resourceName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        super(resourceName, paletteManager, extendedPalette);
        setActionController(new WmiMathMLEditorEntityInsertPalette.InsertAction());
    }

    public WmiMathMLEditorEntityInsertPalette(String resourceName, String displayName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        super(resourceName, displayName, paletteManager, extendedPalette);
        setActionController(new WmiMathMLEditorEntityInsertPalette.InsertAction());
    }

    /**
     * Entity palettes are not configured lazily.
     */
    @Override
    protected boolean performLazyInitialize(){
        return false;
    }
    /**
     *
     * Sets up the 'tag' for inserting the palette content, read from the
     *
     * palette configuration.
     *
     *
     *
     * @throws WmiItemConfigurationError
     *
     *
     */
    @Override
    public void configure()
            throws WmiItemConfigurationError
    {
        super.configure();
        WmiResourcePackage config = getConfiguration();
        // Cleared first so a tag left from an earlier configure cannot survive a missing or
        // unrecognized value.
        tag = null;
        String tagType = config.getStringForKey(ENTITY_TAG_KEY);

        if (tagType != null) {
            // Trimming lets " numeric " match, but the match stays case-sensitive, so "Numeric" is
            // rejected.
            tagType = tagType.trim();
            if (tagType.equals(IDENTIFIER_TAG_VALUE)) {
                this.tag = WmiModelTag.MATH_IDENTIFIER;
            } else if (tagType.equals(NUMERIC_TAG_VALUE)) {
                this.tag = WmiModelTag.MATH_NUMERIC;
            } else if (tagType.equals(OPERATOR_TAG_VALUE)) {
                this.tag = WmiModelTag.MATH_OPERATOR;
            } else if (tagType.equals(STRING_TAG_VALUE)) {
                this.tag = WmiModelTag.MATH_TEXT;
            }
        }
        // Covers both a missing key and an unknown value; with a missing key the message reads
        // "null" in quotes.
        if (this.tag == null) {
            throw new WmiItemConfigurationError("Error configuring " +
                                                getResourceName() +
                                                " palette: invalid or missing tag type \"" +
                                                tagType + "\"",
                                                null);
        }
    }

    @Override
    public AbstractButton addItem( String name,
                                   WmiResourcePackage config,
                                   AbstractButton b)
            throws WmiItemConfigurationError
    {
        if (insert2DMath == null) {
            insert2DMath = new HashMap();
        }
        AbstractButton item = null;

        // Only when no button is supplied does the palette record an insertion string and make its
        // own button.
        if (b == null ) {
            String insert2d = getOptionalProperty(config, name, ".insert.2dmath");

            // Example: item "alpha" with no ".insert.2dmath" property maps to "alpha", which the
            // controller turns into "&alpha;"; a value starting with "<mrow>" is inserted as
            // MathML instead.
            if (insert2d != null) {
                insert2DMath.put(name, insert2d);
            } else {
                insert2DMath.put(name, name);
            }
            // The button face is the single character the mapper gives for the entity name.
            char c = WmiMathEntityNameMapper.getUnicodeCharacter(name);
            item = buttonFactory.createButton(c);
        } else {
            item  = b;
        }
        item = super.addItem(name, config, item);
        return item;
    }

    private class InsertAction implements WmiConfigurablePalette.WmiActionController
    {
        @Override
        public void actionPerformed( ActionEvent e, int buttonIndex )
        {
            Component source = (Component) e.getSource();
            // Two lookups: button index to item name, then item name to insertion string.
            String name = (String) indexToNameList.get(buttonIndex);
            String twoDMath =  (String) insert2DMath.get(name);
            WmiMathMLContentInsertionController.insertPaletteContent(source, twoDMath, tag);
            // Closes the enclosing menu, if any, once the insertion is done.
            if (menu != null) {
                menu.hide();
            }
        }
    }
}
