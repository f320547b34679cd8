/*
 * Palette whose buttons each insert a MathML expression read from configuration. addItem requires
 * a "name.insert.2dmath" property, appends it to the inherited insert2DMathList and labels the
 * button with that text minus its percent signs. InsertAction uses the clicked button's index
 * straight into that list, so items must be appended in the same order that buttons get their
 * indexes. No model tag is passed on insertion.
 */
package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.dockingtools.WmiConfigurablePalette;
import com.tallezo.mathdoc.components.dockingtools.WmiItemConfigurationError;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;

public class WmiMathMLEditorExpressionPalette extends WmiMathMLEditorPalette {
    public WmiMathMLEditorExpressionPalette(String resourceName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        super(resourceName, paletteManager, extendedPalette);
        setActionController(new WmiMathMLEditorExpressionPalette.InsertAction());
    }

    public WmiMathMLEditorExpressionPalette(String resourceName, String displayName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        super(resourceName, displayName, paletteManager, extendedPalette);
        setActionController(new WmiMathMLEditorExpressionPalette.InsertAction());
    }

    /**
     * Expression palettes are not configured lazily.
     */
    @Override
    protected boolean performLazyInitialize() {
        return false;
    }


    @Override
    public AbstractButton addItem( String name,
                                   WmiResourcePackage config,
                                   AbstractButton b     )  	throws WmiItemConfigurationError {
        AbstractButton button = null;

        if (b == null) {
            // The list is inherited and created on first need; entries are only added when this
            // method builds the button itself.
            if (insert2DMathList == null) {
                insert2DMathList = new ArrayList();
            }
            try {
                // If the property is absent, replaceAll below throws a NullPointerException, which
                // the catch turns into a configuration error naming the item.
                String twoDMathInsertProperty = config.getStringForKey(name + ".insert.2dmath");
                insert2DMathList.add(twoDMathInsertProperty);
                // Percent signs are dropped only from the label, so "x%y" shows as "xy" while the
                // stored insertion string keeps them.
                String noPercents = twoDMathInsertProperty.replaceAll("%","");
                button = buttonFactory.createButton(noPercents);
            } catch (Exception e) {
                throw new WmiItemConfigurationError(
                        getResourceName() + " WmiExpressionPalette item " + name + " needs insert property", e);
            }
        } else {
            button = b;
        }

        // The button built here is returned, not whatever super.addItem returns.
        super.addItem(name, config, button);
        return button;
    }

    private class InsertAction implements WmiConfigurablePalette.WmiActionController {
        @Override
        public void actionPerformed(ActionEvent e, int buttonIndex) {
            Component source = (Component) e.getSource();
            // The index is used directly, so it must line up with the order entries were appended
            // in addItem.
            String twoDMath = (String) insert2DMathList.get(buttonIndex);
            // The two-argument overload sends a null tag to the controller.
            WmiMathMLContentInsertionController.insertPaletteContent(source, twoDMath);
            if (menu != null) {
                menu.hide();
            }
        }
    }
}
