package com.tallezo.mathdoc.controller.view.palettes;

import com.tallezo.mathdoc.components.dockingtools.WmiConfigurablePalette;
import com.tallezo.mathdoc.components.dockingtools.WmiDockableCardButtonPane;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingHost;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads palette settings from a manifest resource package and keeps the palettes known for each
 * docking host.
 */
public class WmiPaletteManager
{
    //
	// CONSTANT DECLARATIONS
    //
	
	/**
	 * The resource key that is used to get the string that is the name of the key in the properties object 
	 * that is used to retrieve the error message string for the missing resource
	 */
	public static final String ERR_STRING_PROPERTY = "error.missingresource";
	
	/**
	 * The resource key that is used to get the title of the error dialog for a missing resource
	 */
	public static final String MISSING_RESOURCE_TITLE_PROPERTY = "error.missingresource.title";
	
	/**
	 * The pattern that is used to mark where the name of the resource file is on the palette manifest file
	 */
	public static final String FILE_NAME_PATTERN = "_RESOURCENAME_";
	
	/**
	 * The pattern the is used to mark where the key name is on the palette manifest file.
	 */
	public static final String KEY_NAME_PATTERN = "_RESOURCEKEY_";
	
	/**
	 * The resource property that is used to retrieve the text of the dock menu
	 */
	public static final String DOCK_MENU_NAME_PROPERTY = "menu.dock.name"; 
	
	/**
	 * The resource property that is used to retrieve the text of the menu that lists all of the palettes
	 */
	public static final String PALETTE_POPUP_MENU_NAME_PROPERTY = "menu.popup.palette.name";
	
	/**
	 * The resource key to use to get the number of palettes that must be made available in the menus
	 */
	public static final String PALETTE_COUNT_PROPERTY = "palette.count";
	/**
	 *  The resource key to use to get the path prefix of the palette resources.
	 */
	public static final String PALETTE_PATH_PROPERTY = "palette.path";
	public static final String PALETTE_PREFIX = "palette"; //$NON-NLS-1$
	public static final String RESOURCE_SUFFIX = ".resource"; //$NON-NLS-1$
	public static final String PALETTE_MENU_NAME_PROPERTY = "palette.menuname";
    
    // Boolean indicating whether the button will be bordered if selected   
    public static final String PALETTE_BUTTON_HIGHLIGHT_PROPERTY = "palette.selected.highlight"; 
    
    // Color used to highlight/border the button if selected
    public static final String PALETTE_BUTTON_HIGHLIGHT_COLOR_PROPERTY = "palette.selected.color"; 
    
    // Color used to highlight/border the button if deselected
    public static final String PALETTE_BUTTON_UNHIGHLIGHT_COLOR_PROPERTY = "palette.deselected.color";
    
    // Default value meaning that selected buttons are not highlighted
    public static final String DEFAULT_HIGHLIGHT_DISABLED = "false"; 
    /**
     * These are space-separated red, green and blue values in 0..255, e.g. "0 0 255" gives pure
     * blue.
     */
    public static final String DEFAULT_HIGHLIGHT_COLOR = "0 0 255";    
    public static final String DEFAULT_UNHIGHLIGHT_COLOR = "0 0 0";  

    
	/**
	 * The resource keys for the localized names of the directions supported by the palettes
	 */
	public static final String[] DIRECTIONS_PROPERTY_NAMES = new String[]
	                                                                   {
			"direction.name.north", //$NON-NLS-1$
			"direction.name.south", //$NON-NLS-1$
			"direction.name.east", //$NON-NLS-1$
			"direction.name.west" //$NON-NLS-1$
	                                                                   };
	/**
	 * The string used in the bare command that is used to construct the fully direction specific command.
	 */
	public static String DIRECTION_COMMAND_SEPARATOR = "-"; //$NON-NLS-1$
	
	/**
	 * The name in the resources of the property that is used to retrieve the string that is to be used to append
	 * to every command so that a direction can be controlled for that action
	 */
	public static String DIRECTION_COMMAND_SEPARATOR_PROPERTY = "direction.command.separator"; //$NON-NLS-1$
	
	/**
	 * This is a constant used to make it easier to identify the palette directions by name instead of by number
	 * While the String values of the array could be anything, they should correspond to the indices used by the 
	 * views (and hence, their layout managers) and the layout manages (and hence, the views)
	 */
	public static final String[] INTERNAL_DIRECTIONS = {"North", "South", "East", "West"};  //$NON-NLS-1$
	
	//
	// MEMBER VARIABLE DECLARATIONS
    //
	
    /**
     * The localized palette direction names, read from the manifest when this manager is created
     */
    public String[] DIRECTIONS = new String[WmiPaletteManager.DIRECTIONS_PROPERTY_NAMES.length];	
	/**
	 * Maps the localized direction names to their index in DIRECTIONS
	 */
	public HashMap directionToIndex = new HashMap();
	
    /**
     * The resource file that lists the information about the palettes.
     */
    public WmiResourcePackage manifest;

    /**
     * The value -1 means the count has not been read yet. It stays -1 when the manifest value is
     * not an integer, so every call re-reads it, and loops bounded by it then make no palettes.
     */
    public int numPalettes = -1;
    public String palettePath; // init in getter below
    
	/**
	 * The list of names of palette resources that correspond to each custom palette 
	 * that should be made available in the UI
	 */
	protected Vector paletteNameList = null;
	
	/**
	 * The palette objects.
	 */
	public WmiConfigurablePalette[] palettes = null;
	
	/**
	 * Maps palette resource keys to corresponding view commands.
	 */
	public HashMap paletteToViewCommands = new HashMap();
	
	/**
	 * Maps palette resource keys to corresponding main view commands.
	 */
	public HashMap paletteToMainViewCommands = new HashMap();	
	
	/**
	 * The mapping of palettes to docking hosts 
	 */
	public HashMap paletteMapForHost = new HashMap();
	/**
	 * The mapping of palettes to tab names 
	 */
	public HashMap paletteToName = new HashMap();

	/**
	 * <p>Stores the name of the dock menu
	 */
	public String dockMenuName = null;
	
	/**
	 * <p>Stores the name of the palette popup menu
	 */
	public String paletteMenuName = null;
	
	//
	// METHOD DECLARATIONS
	//
	
	public WmiPaletteManager()
	{
		this("", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public WmiPaletteManager(String manifestPath, String errorMessagePath)
	{
		super();
        this.manifest = WmiResourcePackage.getResourcePackage(manifestPath);

	    for (int i = 0; i < WmiPaletteManager.DIRECTIONS_PROPERTY_NAMES.length; i++)
        {
	        // Cache the palette direction information
		    this.DIRECTIONS[i] = this.manifest.getStringForKey(WmiPaletteManager.DIRECTIONS_PROPERTY_NAMES[i]);
		    // HashMap accepts a null key. If two localized names are equal, the later index
		    // replaces the earlier one.
		    this.directionToIndex.put(this.DIRECTIONS[i], new Integer(i));
        }
        
        // This overwrites a static field, so the most recently constructed manager sets the
        // separator for all instances.
        DIRECTION_COMMAND_SEPARATOR = this.manifest.getStringForKey(DIRECTION_COMMAND_SEPARATOR_PROPERTY);
        
		// Retrieve properties regarding the button highlighting
		configurePaletteHighlights();        
	
	}
	
	public int getNumberOfPalettes()
	{
		if( this.numPalettes < 0 )
		{
			try
			{
				// A missing key gives null, and parseInt(null) also throws NumberFormatException,
				// so it is handled by the same catch.
				this.numPalettes = Integer.parseInt(this.manifest.getStringForKey(PALETTE_COUNT_PROPERTY));
			}
			catch (NumberFormatException e)
			{
				
			}
		}
		return this.numPalettes;
	}
	
	public int getDirectionIndex(String direction)
	{
		// An unknown direction falls back to index 0, the first entry of
		// DIRECTIONS_PROPERTY_NAMES.
		int index = 0;
		if (this.directionToIndex.containsKey(direction))
		{
			index = ((Integer)this.directionToIndex.get(direction)).intValue();
		}
		return index;
	}
	
	/**
	 * This method will clear out the references to any created palettes.  It is assumed that the palettes
	 * themselves are leaving scope with this class.
	 */
	public void disposePalettes() 
	{
		// Only these three maps are replaced. The palettes array and paletteToName keep their
		// contents.
		this.paletteToViewCommands = new HashMap();
		this.paletteToMainViewCommands = new HashMap();
		this.paletteMapForHost = new HashMap();
	}

	public String getDockMenuName()
	{
		if (this.dockMenuName == null)
		{
			this.dockMenuName = this.manifest.getStringForKey(DOCK_MENU_NAME_PROPERTY);
		}
		return this.dockMenuName;
	}

	public String getPaletteMenuName()
	{
		if (this.paletteMenuName == null)
		{
			this.paletteMenuName = this.manifest.getStringForKey(PALETTE_POPUP_MENU_NAME_PROPERTY);
		}
		return this.paletteMenuName;
	}
	
	public String getPalettePath()
	{
		// A null result is not cached, so the manifest is queried again on the next call.
		this.palettePath = (this.palettePath == null) ? this.manifest.getStringForKey(PALETTE_PATH_PROPERTY) : this.palettePath;
		return this.palettePath;
	}
	
	

	public List getPaletteNames()
	{
		if (this.paletteNameList == null)
		{
			// Populate the name list with the values as specified in the manifest
			this.paletteNameList = new Vector();
			int num = getNumberOfPalettes();
			for (int i = 0; i < num; i++)
			{
				// The key is built from its parts, e.g. i = 2 gives "palette2.resource". A missing
				// entry is still added, so list positions stay aligned with palette numbers.
				String name = this.manifest.getStringForKey(PALETTE_PREFIX + i + RESOURCE_SUFFIX);
				this.paletteNameList.add(name);
			}
		}

		return this.paletteNameList;

	}
	
	
	// return a list of displayables names for the tabs
	public List getPaletteMenuDisplayNames()
	{	    
	    int numberPalettes = getNumberOfPalettes();
	    List snames = getPaletteNames();
	    Vector names = new Vector();
	    
	    for (int i=0; i<numberPalettes; i++)
		{
			// The path prefix is joined directly to the name, so it must carry any separator it
			// needs.
			WmiResourcePackage paletteBundle = WmiResourcePackage.getResourcePackage(getPalettePath() + snames.get(i));	      
			names.add(paletteBundle.getStringForKey(WmiPaletteManager.PALETTE_MENU_NAME_PROPERTY));
		}
		  
	    return names;
	}
	
	/**
	 * Gets a collection of palettes associated with a specified host frame/tab
	 * @param host the docking host for which the palette collection should be retrieved
	 * @return an iterator over the palette objects known for the specified host frame/tab
	 */
	public Iterator getPalettesForHost(WmiDockingHost host)
	{
		Iterator paletteIt = null;
		HashMap nameToPalettes = (HashMap) this.paletteMapForHost.get(host);
		
		// Set up the palettes for this host if not done yet
		if( nameToPalettes == null )
		{
			List paletteResourceNames = getPaletteNames();

			Iterator iter = paletteResourceNames.iterator();
			while (iter.hasNext())
			{				
				String paletteName = iter.next().toString();
				// createPalette also registers a map for this host. The lookup below is then
				// non-null whenever the manifest lists at least one palette.
				createPalette(paletteName, host);
			}

			nameToPalettes = (HashMap) this.paletteMapForHost.get(host);
		}
				
		if (nameToPalettes != null)
		{
			paletteIt = nameToPalettes.values().iterator();
		}
		else
		{
			// With no palette names, no map exists for the host and an empty iterator is returned.
			paletteIt = (new ArrayList(0)).iterator();
		}
		return paletteIt;
	}
	
	public WmiConfigurablePalette createPalette(String paletteName, WmiDockingHost host)
	{
		String fullName = getPalettePath() + paletteName;
		WmiConfigurablePalette palette = null;
		HashMap nameToPalettes = null;

		if (this.paletteMapForHost.containsKey(host))
		{
			nameToPalettes = (HashMap) this.paletteMapForHost.get(host);
		}
		else
		{
			// The first call for a host registers an empty map that later calls share.
			nameToPalettes = new HashMap();
			this.paletteMapForHost.put(host, nameToPalettes);
		}

		// Reuse a palette already known for this host
		if (nameToPalettes.containsKey(fullName))
		{
			palette = (WmiConfigurablePalette) nameToPalettes.get(fullName);
		}		

		// This is null when no palette under this full name is known for the host.
		return palette;
	}
	
	
	

	public void releasePaletteHost(WmiDockingHost host)
	{
		// The next getPalettesForHost for this host rebuilds its map.
		this.paletteMapForHost.remove(host);
	}
	
	
	/*
	 *  Reads the button highlighting settings from the manifest
	 */
	public void configurePaletteHighlights()
	{

		String enabled = DEFAULT_HIGHLIGHT_DISABLED;
		String highlight = DEFAULT_HIGHLIGHT_COLOR;
		String unhighlight = DEFAULT_UNHIGHLIGHT_COLOR;
		
		try 
		{						
			enabled = this.manifest.getStringForKey(PALETTE_BUTTON_HIGHLIGHT_PROPERTY);
			highlight = this.manifest.getStringForKey(PALETTE_BUTTON_HIGHLIGHT_COLOR_PROPERTY);		
			unhighlight = this.manifest.getStringForKey(PALETTE_BUTTON_UNHIGHLIGHT_COLOR_PROPERTY);
		}
		catch(Exception e1) 
		{
			// Any failure resets all three values to the defaults, including any that were already
			// read.
			enabled = DEFAULT_HIGHLIGHT_DISABLED;
			highlight = DEFAULT_HIGHLIGHT_COLOR;
			unhighlight = DEFAULT_UNHIGHLIGHT_COLOR;
		}			
				
		// if not enabled set to false		
		enabled = (enabled == null) ? DEFAULT_HIGHLIGHT_DISABLED : enabled;		
		// equals is case-sensitive, so any value other than exactly "false" (e.g. "FALSE") turns
		// highlighting on.
		WmiDockableCardButtonPane.setButtonHighlightEnabled( ! enabled.equals(DEFAULT_HIGHLIGHT_DISABLED) );
		
		// if the color is not found, set to default
		Color high = getColorFromString(highlight);
		high = (high == null) ? getColorFromString(DEFAULT_HIGHLIGHT_COLOR) : high;
		WmiDockableCardButtonPane.setButtonHighlightColor(high);
			
		Color unhigh = getColorFromString(unhighlight);
		unhigh = (unhigh == null) ? getColorFromString(DEFAULT_UNHIGHLIGHT_COLOR) : unhigh;		
		WmiDockableCardButtonPane.setButtonUnHighlightColor(unhigh);		
	}
	

	private Color getColorFromString(String color)
	{

		Color ccolor = null;
		
		try {
			// A null string, fewer than three tokens, non-integers, or components outside 0..255
			// all throw inside the try, and the method then returns null. Extra tokens are
			// ignored.
			StringTokenizer tok = new StringTokenizer(color);
			int r = Integer.parseInt(tok.nextToken());
			int g = Integer.parseInt(tok.nextToken());
			int b = Integer.parseInt(tok.nextToken());
			ccolor = new Color(r,g,b);
		}
		catch (Exception e) {			
		}
		
		return ccolor;
	
	}
	
	

}
