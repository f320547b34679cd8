/*
 * Lets the user pick the line style of one axis's gridlines from a combo box of localized names,
 * and keeps that box in step with the gridline model's linestyle attribute. A static block fills
 * two tables in the same order: STYLE_NAMES holds the label for each combo index, and indexToStyle
 * maps that index to the stored style value. initialize reads the model's value, finds its index
 * by reverse lookup and selects it while preventUpdate is set. updateValues maps the selected
 * index back to a style value and writes it explicitly to the gridline model.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.StringTools;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComboBox;

public class GridLinestylePropertySetter extends AbstractGridPropertySetter {



    private static final String LINESTYLE_LABEL            = "GridlinesProperties.linestyle-label";
    private static final String LINESTYLE_SPACEDOT_MENUITEM = "Plot.Linestyle._SPACEDOT.menuitem";
    private static final String LINESTYLE_SPACEDASH_MENUITEM = "Plot.Linestyle._SPACEDASH.menuitem";
    private static final String LINESTYLE_LONGDASH_MENUITEM = "Plot.Linestyle._LONGDASH.menuitem";
    private static final String LINESTYLE_DASH_MENUITEM = "Plot.Linestyle.DASH.menuitem";
    private static final String LINESTYLE_DASHDOT_MENUITEM = "Plot.Linestyle.DASHDOT.menuitem";
    private static final String LINESTYLE_DOT_MENUITEM = "Plot.Linestyle.DOT.menuitem";
    private static final String LINESTYLE_SOLID_MENUITEM = "Plot.Linestyle.SOLID.menuitem";
    private static final String LINESTYLE_TICKMARKS_MENUITEM = "Plot.Linestyle.TICKMARKS.menuitem";
    private final static InheritedAttributeKey KEY = GfxAttributeKeys.LINESTYLE_KEY;

    private final static String PLOT_RESOURCES = "com.tallezo.mathdoc.controller.plot.resources.Plot";
    private static WmiResourcePackage plotResources = WmiResourcePackage.getResourcePackage(PLOT_RESOURCES);

    /**
     * Slot i holds the display label for the style that indexToStyle stores under key i, so the
     * combo index serves as the key for both tables.
     */
    private static final String[] STYLE_NAMES;
    private static HashMap indexToStyle = new HashMap();

    /**
     * Scans every entry for a value equal to style and returns its key, for example "DASH" gives
     * 2. When nothing matches, including a null style, it returns 0, the "SOLID" slot.
     */
    private static int getIndexForStyle(Object style) {
    	int result = 0;
    	Iterator values = indexToStyle.entrySet().iterator();
    	while (values.hasNext()) {
    		Map.Entry nextPair = (Map.Entry) values.next();
    		Object key = nextPair.getKey();
    		Object value = nextPair.getValue();
    		if (value != null && value.equals(style)) {
    			result = ((Integer) key).intValue(); 
    			break;
    		}
    	}

    	return result;
    }

    /**
     * Reads the localized text for the resource key and passes it through StringTools.removeTilde
     * before it is shown in the combo box.
     */
    private static String getLinestyleName(WmiResourcePackage rp, String key) {
        String result = rp.getStringForKey(key);
        result = StringTools.removeTilde(result);
        
        return result;
    }

    
    static {
        // The size 8 must match the number of styles added below, or the next STYLE_NAMES store
        // throws ArrayIndexOutOfBoundsException.
        STYLE_NAMES = new String[8];

        // counter goes up only after each label is stored, so each style's map key and array slot
        // stay equal, running from 0 to 7.
        int counter = 0;
        
        indexToStyle.put(new Integer(counter), "SOLID");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_SOLID_MENUITEM);
        
        indexToStyle.put(new Integer(counter), "DOT");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_DOT_MENUITEM);

        indexToStyle.put(new Integer(counter), "DASH");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_DASH_MENUITEM);

        indexToStyle.put(new Integer(counter), "DASHDOT");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_DASHDOT_MENUITEM);

        indexToStyle.put(new Integer(counter), "_LONGDASH");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_LONGDASH_MENUITEM);

        indexToStyle.put(new Integer(counter), "_SPACEDASH");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_SPACEDASH_MENUITEM);

        indexToStyle.put(new Integer(counter), "_SPACEDOT");
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_SPACEDOT_MENUITEM);
        // The last entry stores the string "-2" instead of a style name; getIndexForStyle matches
        // it by equals on that string.
        indexToStyle.put(new Integer(counter), String.valueOf(-2));
        STYLE_NAMES[counter++] = 
            getLinestyleName(plotResources, LINESTYLE_TICKMARKS_MENUITEM);
        
    }

    /**
     * Set only while initialize changes the selection, so actionPerformed ignores the event this
     * causes.
     */
    private boolean preventUpdate = false;
    
	public GridLinestylePropertySetter(GridlinesDialogMainPanel parentDialog, AbstractPlotModel.PlotCoordinate axis) {
		super(parentDialog, axis);
	}

	protected void createValueSetter() {
		// The combo box lists STYLE_NAMES in array order, which is what lets updateValues use the
		// selected index as the indexToStyle key.
		JComboBox combo = getParentDialog().createComboBox(STYLE_NAMES);
		combo.addActionListener(this);
		this.setter = combo;
	}

	protected String getLabelKey() {
		return LINESTYLE_LABEL;
	}

	protected void initialize(Plot2DViewModel viewModel) throws WmiNoReadAccessException {
        int selectedIndex = 0;
        PlotAttributeSet attrs = (PlotAttributeSet)this.getGridlineModel(viewModel, this.axis).getAttributesForRead();

        int linestyle = attrs.getLinestyle();
        Object value = KEY.getStringValue(attrs);
        
        selectedIndex = getIndexForStyle(value);

        // make sure that we're not forced to update
        this.preventUpdate = true;
        ((JComboBox)this.setter).setSelectedIndex(selectedIndex);
        // Cleared right after the selection is set, so later selections made by the user reach the
        // superclass again.
        this.preventUpdate = false;

	}

	protected void updateValues(Plot2DViewModel viewModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		int index = ((JComboBox)this.setter).getSelectedIndex();
		// Converts the index back to the stored style value, for example index 3 gives "DASHDOT".
		Object style = indexToStyle.get(new Integer(index));
		Plot2DGridlineModel gridModel = this.getGridlineModel(viewModel, this.axis);
		gridModel.addAttributeExplicitly(KEY, style, false);
	}

    /**
     * Drops events fired by the programmatic selection in initialize; all other events go to the
     * superclass handler.
     */
    public void actionPerformed(ActionEvent evt) {
        if (this.preventUpdate) {
            return;
        }
        super.actionPerformed(evt);
    }




}
