package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.dockingtools.WmiConfigurablePalette;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingHost;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;

import java.util.HashMap;

/**
 * Creates and caches palettes per docking host, keyed by palette path plus short name.
 */
public class WmiMathMLEditorPaletteManager extends WmiPaletteManager {
    public static final String PALETTE_MANIFEST_PATH = "com/tallezo/mathdoc/components/resources/palette/palette-manifest";
    public static final String PALETTE_ERRORMES_PATH = "com/tallezo/mathdoc/components/resources/palette/palette-errors";
	
    HashMap nameToPalettes = new HashMap();
    private WmiMathMLEditorDocumentView documentView;
    
    private boolean extendedPalette = false;
    
    /**
     * Creates a <CODE>WmiMathMLEditorPaletteManager</code> using the WmiMathMLEditor inserts palette manifest and error bundles.
     * @param  extendedPalette if true, the palettes also show the extended-only buttons.
     */
    public WmiMathMLEditorPaletteManager(boolean extendedPalette) {
        super(PALETTE_MANIFEST_PATH, PALETTE_ERRORMES_PATH);
        this.extendedPalette = extendedPalette;	
    }
    
    public void setView(WmiMathMLEditorDocumentView documentView) { 
        this.documentView = documentView;
    }
    public WmiMathMLEditorDocumentView getView() { 
        return this.documentView;
    }
    
    /**
     * On a host seen before, that host's map becomes the current nameToPalettes. For a new host,
     * a new map becomes current and is registered under it. The same name on the same host returns the cached
     * palette.
     */
    public WmiConfigurablePalette createPalette(String palette, WmiDockingHost host) {
        
        String paletteName = getPalettePath() + palette;
        WmiMathMLEditorPalette thePalette = null;
            
        if (paletteMapForHost.containsKey(host)) {
            nameToPalettes = (HashMap)paletteMapForHost.get(host);
        } else {
            nameToPalettes = new HashMap();
            paletteMapForHost.put(host, nameToPalettes);
        }
        
        if (nameToPalettes.containsKey(paletteName)) {
            thePalette = (WmiMathMLEditorPalette)nameToPalettes.get(paletteName);
        } else {
            // Only these names have a palette class; any other name yields null.
            if (palette.equals("Layout") || palette.equals("Fences") || palette.equals("Trigonometry") || palette.equals("Calculus")) {
                thePalette = new WmiMathMLEditorExpressionPalette(palette, paletteName, this, extendedPalette);
            } else if (palette.equals("Operators") || palette.equals("Relational") || palette.equals("Sets") || palette.equals("Logic") || palette.equals("LowerGreek") || palette.equals("UpperGreek")) {
                thePalette = new WmiMathMLEditorEntityInsertPalette(palette, paletteName, this, extendedPalette);
            }
            nameToPalettes.put(paletteName, thePalette);
            paletteToName.put(thePalette, palette);
        }
        
        return thePalette;
    }

    /**
     * Create an empty palette that you can add buttons to
     */
    public WmiConfigurablePalette createEmptyPalette(String palettePath) {

        String paletteName = getPalettePath() + palettePath;
        WmiMathMLEditorPalette thePalette = null;

        // Built with the two-argument constructor, so its size grows from the items added. It goes
        // into whichever map createPalette last made current and replaces any entry of the same
        // name.
        thePalette = new WmiMathMLEditorPalette(palettePath, this);

        nameToPalettes.put(paletteName, thePalette);
        paletteToName.put(thePalette, palettePath);

        return thePalette;
    }

    /**
     * Looks in the current map only, so the result depends on the host last passed to
     * createPalette.
     */
    public WmiMathMLEditorPalette getPaletteByName(String name) {
        return (WmiMathMLEditorPalette) nameToPalettes.get(getPalettePath() + name);
    }
}
