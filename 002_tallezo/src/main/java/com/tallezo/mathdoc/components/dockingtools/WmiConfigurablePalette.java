package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Support for a configurable, dockable <code>WmiPalette</code>.
 *
 * The configuration is read from the resource package found under the
 * palette manager's palette path, named by getResourceName.
 *
 *
 */
public class WmiConfigurablePalette extends WmiPalette {
    //LEGAL CONFIGURATION ELEMENTS
    //The number of button datasets we have for this palette
    public static final String ITEM_COUNT_PROPERTY = "items.count";

    //The palette title, as it appears on the title bar
    public static final String PALETTE_TITLE_PROPERTY = "palette.title";

    //The general icon path used, unless overridden in individual buttons
    public static final String PALETTE_ICON_PATH_PROPERTY = "palette.iconpath";

    //Is this thing created min'ed or max'ed
    public static final String PALETTE_INITIAL_EXPANDED_PROPERTY = "palette.initialexpanded";


    //The palette border color.
    public static final String PALETTE_BORDER_COLOR_PROPERTY = "palette.border.color";

    //The palette popup title color.
    public static final String PALETTE_TITLE_COLOR_PROPERTY = "palette.title.color";



    //Default size of icons to use on the palette.  If this is set to small, then there
    //should be a [item]icon.small property.  Otherwise, there should be a big one
    public static final String PALETTE_ICON_SIZE_PROPERTY = "palette.default.icon.size";

    //The  text position (top, bottom, left and right).
    public static final String PALETTE_HORIZ_TEXT_PROPERTY = "palette.item.text.position.horiz";
    public static final String PALETTE_VERT_TEXT_PROPERTY = "palette.item.text.position.vert";

    //Whether or not to highlight the palette item under the cursor
    public static final String PALETTE_HIGHLIGHT_PROPERTY = "palette.item.highlight.enabled";

    //Preferred height and width of items on the palette.
    public static final String PALETTE_ITEM_DEFAULT_PREFFERED_WIDTH_PROPERTY = "palette.item.preferred.width";
    public static final String PALETTE_ITEM_DEFAULT_PREFFERED_HEIGHT_PROPERTY = "palette.item.preferred.height";

    //Max height and width of items on the palette.
    public static final String PALETTE_ITEM_DEFAULT_MAX_WIDTH_PROPERTY = "palette.item.max.width";
    public static final String PALETTE_ITEM_DEFAULT_MAX_HEIGHT_PROPERTY = "palette.item.max.height";

    //Min height and width of items on the palette.
    public static final String PALETTE_ITEM_DEFAULT_MIN_WIDTH_PROPERTY = "palette.item.min.width";
    public static final String PALETTE_ITEM_DEFAULT_MIN_HEIGHT_PROPERTY = "palette.item.min.height";

    //Custom button style when the button is highlighted. 
    public static final String PALETTE_BUTTON_HIGHLIGHT_STYLE = "palette.item.highlight.style";

    //Custom button style when the button is unhighlighted
    public static final String PALETTE_BUTTON_UNHIGHLIGHT_STYLE = "palette.item.unhighlight.style";

    //Border styling.
    public static final String ITEM_BORDER_RAISED_VALUE = "raised";
    public static final String ITEM_BORDER_LOWERED_VALUE = "lowered";
    public static final String ITEM_BORDER_NONE_VALUE = "none";

    //The preferred number of rows.
    public static final String PALETTE_PREFERRED_ROWS_PROPERTY = "palette.rows";

    //The preferred number of columns.
    public static final String PALETTE_PREFERRED_COLS_PROPERTY = "palette.columns";
    
    // Row padding for palette button layout
    public static final String PALETTE_ROW_PADDING = "palette.row.padding";
    
    // Column padding for palette button layout
    public static final String PALETTE_COLUMN_PADDING = "palette.column.padding";

    //Super short icon size.
    public static final String PALETTE_ICON_SIZE_SMALL_VALUE = "small";

    //Big icon size.
    public static final String PALETTE_ICON_SIZE_LARGE_VALUE = "large";

    //Minimum number of rows and columns.
    public static final int MIN_ROWS = 3;
    public static final int MIN_COLS = 3;

    // Default border values 
    public static final int DEFAULT_ROW_PADDING = 2;
    public static final int DEFAULT_COLUMN_PADDING = 0;

    //Right alignment for text
    public static final String PALETTE_TEXT_RIGHT_VALUE = "right";

    //Left alignment for text
    public static final String PALETTE_TEXT_LEFT_VALUE = "left";

    //Center alignment for text
    public static final String PALETTE_TEXT_CENTER_VALUE = "center";

    //Leading alignment for text.  Like left, but is OK with RTL languages
    public static final String PALETTE_TEXT_LEADING_VALUE = "leading";

    //Trailing alignment for text.  Like right, but is OK with RTL languages
    public static final String PALETTE_TEXT_TRAILING_VALUE = "trailing";

    //Top vertical position
    public static final String PALETTE_TEXT_TOP_VALUE = "top";

    //Bottom vertical position
    public static final String PALETTE_TEXT_BOTTOM_VALUE = "bottom";

    //No text.
    public static final String PALETTE_TEXT_NONE_VALUE = "none";

    //False value for boolean settings
    public static final String PALETTE_FALSE_VALUE = "false";

    //The default grid layout for the palette.
    //A value of 0 for the rows term means 'as may as it needs'
    public static final int DEFAULT_LAYOUT_COLUMNS = MIN_COLS;
    public static final int DEFAULT_LAYOUT_ROWS = 0;


    //No explicit size setting has been specified for the above variables,
    //setting to -1 means that the size settings will be ignored.
    public static final int SIZE_SETTING_DISABLED = -1;

    //We can switch this if need be.
    public static final String PROPERTY_SEPARATOR = ".";

    public static final String JAR_FILE_PATH_SEPARATOR = "/";
    //These are settings that apply to each item
    // -Title
    // -Small and large images
    // -Tool-tips
    public static final String ITEM_TITLE_PROPERTY = "title";
    public static final String ITEM_SMALL_ICON_PROPERTY = "icon.small";
    public static final String ITEM_LARGE_ICON_PROPERTY = "icon.large";
    public static final String ITEM_TOOLTIP_PROPERTY = "tooltip";

    //The general prefix for a configuration item, after one gets an item ID
    public static final String DEFAULT_ITEM_PREFIX = "button";

    // A reference to the palette manager which created this palette.
    public WmiPaletteManager paletteManager = null;

	/**
	 * The default icon size to use on the palette
	 */
	protected String iconSize = null;

	/**
	 * The prefix expected for an item
	 */
	protected String itemPrefix = DEFAULT_ITEM_PREFIX;

	/**
	 * The path where all the icons can be searched
	 */
	protected String iconPath = null;

	/**
	 * The text position (top, bottom, left and right)
	 */
	protected String textHorizPosition = PALETTE_TEXT_NONE_VALUE;
	protected String textVertPosition = PALETTE_TEXT_NONE_VALUE;


	/**
	 * How many columns does this palette have?
	 */
	protected int layoutColumns = DEFAULT_LAYOUT_COLUMNS;

	/**
	 * How many rows does this palette have?. 0 means 'make it expand to need'
	 */
	protected int layoutRows = DEFAULT_LAYOUT_ROWS;

	/**
	 * Vertical spacing applied to each row. Defaults to DEFAULT_ROW_PADDING
	 */
	protected int rowPadding = DEFAULT_ROW_PADDING;
	
	/**
	 * Horizontal spacing applied to each column. Defaults to DEFAULT_COLUMN_PADDING
	 */
	protected int columnPadding = DEFAULT_COLUMN_PADDING;

	/**
	 * Preferred size overrides for the items on the palette
	 */
	protected int paletteItemPreferredWidth = SIZE_SETTING_DISABLED;
	protected int paletteItemPreferredHeight = SIZE_SETTING_DISABLED;


	/**
	 * Max bounds for the items on the palette
	 */
	protected int paletteItemMaxWidth = SIZE_SETTING_DISABLED;
	protected int paletteItemMaxHeight = SIZE_SETTING_DISABLED;
	
	
	
	/**
	 * Min bounds for the items on the palette
	 */
	protected int paletteItemMinWidth = SIZE_SETTING_DISABLED;
	protected int paletteItemMinHeight = SIZE_SETTING_DISABLED;

	protected ActionControllerCaller actionCaller = new ActionControllerCaller();
	protected DragControllerCaller dragCaller = new DragControllerCaller();

	/**
	 * Controllers that handle actions and drags on the palette items.
	 * Set them w/setters, and they'll be subscribed internally to palette events.
	 */
	protected WmiDragController dragController=null;
	protected WmiActionController actionController = null;

	/**
	 * The notion to be used in controllers to tell which button they're acting on.
	 * Subclasses can use this determine what to do when the palette calls
	 * their method
	 */
	protected HashMap buttonToIndex = new HashMap();
    
    //Used to determine mode of positioning used in buttons layout
    private boolean uniformContentItemSize = true;

	protected WmiResourcePackage configuration;
    protected boolean extendedPalette = false;
    /**
     * Starts true so a palette that does not defer its buttons counts as initialized. configure
     * sets it to false only when performLazyInitialize returns true.
     */
    private boolean isInitialized = true;

	/**
	 *  Creates an instance of the palette.
	 */
	public WmiConfigurablePalette(String resourceName, WmiPaletteManager paletteManager) {
		// The display name defaults to the resource name.
		this(resourceName, resourceName, paletteManager);
	}

	/**
	 *  Creates an instance of the palette.
	 */
	public WmiConfigurablePalette(String resourceName, String displayName, WmiPaletteManager paletteManager) {
		super(resourceName, displayName);
		this.paletteManager = paletteManager;
		// configure runs inside the constructor, so a subclass override of performLazyInitialize
		// or createContentPanel runs before that subclass's own field initializers and constructor
		// body have run.
		buildLayout();
	}

	/**
	 *  Creates an instance of the palette.
	 */
	public WmiConfigurablePalette(String resourceName, String displayName, WmiPaletteManager paletteManager, boolean extendedPalette) {
		super(resourceName, displayName);
		this.paletteManager = paletteManager;
        this.extendedPalette = extendedPalette;
		buildLayout();
	}

    public void setExpanded(boolean expanded, boolean animate)
    {
        // Deferred buttons must be added before the superclass expands the palette, so they are
        // present when the content becomes visible.
        lazyInitializeIfNeeded(expanded);

        super.setExpanded(expanded, animate);
    }

    public String getShortName()
    {
        String resourceName = getResourceName();
        // lastIndexOf gives -1 when there is no "/", so the +1 keeps the whole name. For example,
        // "palettes/Greek" gives "Greek" and "Greek" stays "Greek".
        return resourceName.substring(resourceName.lastIndexOf(JAR_FILE_PATH_SEPARATOR) + 1);
    }


	/**
	 * Builds the proper layout for the component
	 */
	protected void buildLayout(){
		configure();
	}

    protected boolean performLazyInitialize()
    {
        // by default we don't perform lazy initialization
        return false;
    }

    private void lazyInitializeIfNeeded(boolean expanded)
    {
        // Only expanding populates a deferred palette. Collapsing, or docking while collapsed,
        // leaves it empty.
        if(expanded && !isInitialized){
            lazyInitialize();
        }
    }

    /**
     * Each call adds the full item set again, so it is reached only through
     * lazyInitializeIfNeeded, which checks isInitialized first.
     */
    protected void lazyInitialize()
    {
        // at this point, we are now ready to populate the button panel
        populateButtonPanel();

        // call layout on the container.
        getContent().doLayout();

        // at this point, we are considered initialized
        isInitialized = true;
    }


	/**
	 * Returns the resource package that contains configuration information for
	 * the palette
	 */
	public WmiResourcePackage getConfiguration(){
		// The package is looked up once and cached. Its name is the manager's palette path with
		// the resource name appended.
		if (configuration == null){
			String resourceName = getResourceName();
			resourceName = paletteManager.getPalettePath() + resourceName;
			configuration = WmiResourcePackage.getResourcePackage(resourceName);
		}
		return configuration;
	}

	/**
	 * Configures the the palette based out of the resource Package for the
	 * palette. One may need to configure the LayoutInfo data
	 */
	public void configure() throws WmiItemConfigurationError {
		// The return value is not needed. The call fills the configuration field, which the rest
		// of this method reads directly.
		getConfiguration();

		String tmpString;

         // setting the title on the palette
        setTitle(configuration.getStringForKey(PALETTE_TITLE_PROPERTY));

		// reading a few other configurables
		setIconPath(configuration.getStringForKey(PALETTE_ICON_PATH_PROPERTY));

		// reading the various text item settings for buttons
		textHorizPosition =
			getOptionalProperty(configuration, PALETTE_HORIZ_TEXT_PROPERTY);
		textVertPosition =
			getOptionalProperty(configuration, PALETTE_VERT_TEXT_PROPERTY);

		// A missing position falls back to "none". Item text is shown only when neither position
		// is "none".
		textHorizPosition =
			(textHorizPosition == null) ? PALETTE_TEXT_NONE_VALUE : textHorizPosition;
		textVertPosition =
			(textVertPosition == null) ? PALETTE_TEXT_NONE_VALUE : textVertPosition;

		// The icon size is read without the MissingResourceException guard that the optional
		// settings use.
		iconSize = getIconSize();

		//some optional, but useful settings
		paletteItemPreferredWidth =
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_PREFFERED_WIDTH_PROPERTY, SIZE_SETTING_DISABLED);
		paletteItemPreferredHeight =
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_PREFFERED_HEIGHT_PROPERTY, SIZE_SETTING_DISABLED);

		paletteItemMaxWidth=
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_MAX_WIDTH_PROPERTY, SIZE_SETTING_DISABLED);
		paletteItemMaxHeight=
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_MAX_HEIGHT_PROPERTY, SIZE_SETTING_DISABLED);
		
		paletteItemMinWidth=
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_MIN_WIDTH_PROPERTY, SIZE_SETTING_DISABLED);
		paletteItemMinHeight=
			getOptionalIntegerProperty(configuration, PALETTE_ITEM_DEFAULT_MIN_HEIGHT_PROPERTY, SIZE_SETTING_DISABLED);

        // A row count of 0 lets the layout use as many rows as the items need. Unparsable or
        // missing values fall back to the defaults.
        layoutRows = getOptionalIntegerProperty(configuration, PALETTE_PREFERRED_ROWS_PROPERTY, DEFAULT_LAYOUT_ROWS);
        layoutColumns = getOptionalIntegerProperty(configuration, PALETTE_PREFERRED_COLS_PROPERTY, DEFAULT_LAYOUT_COLUMNS);
            
        
        rowPadding = getOptionalIntegerProperty(configuration, PALETTE_ROW_PADDING, DEFAULT_ROW_PADDING);
        columnPadding = getOptionalIntegerProperty(configuration, PALETTE_COLUMN_PADDING, DEFAULT_COLUMN_PADDING);
        
        // We need to check if we want to use colors other than the default 
        readColorConfiguration();
        
        
        // The panel is created only after the paddings are read, because they are passed to its
        // constructor. Later padding changes do not reach it.
        JPanel contentPanel = createContentPanel();
		setContent(contentPanel);

        // check to see whether or not the palette should be lazy initialized
        if (performLazyInitialize() == true){
            // Buttons are deferred until the first expand, or a dock while expanded, when
            // lazyInitialize adds them.
            isInitialized = false;
        } else {
            // we populate the button panel and add the attached buttons here
            populateButtonPanel();
        }
        
        // we need to do a layout here, to position the buttons correctly
        contentPanel.doLayout();

        // check to see if we need to collapse the palette on creation (only get called for "false" cases)
        tmpString = getOptionalProperty(configuration, PALETTE_INITIAL_EXPANDED_PROPERTY);
        // Only the exact, case-sensitive text "false" collapses the palette. A missing key or any
        // other value leaves the expanded state unchanged.
        if (tmpString != null && tmpString.equals(PALETTE_FALSE_VALUE)){
            setExpanded(false);
        }
	}

    protected JPanel createContentPanel()
    {
        return new WmiPaletteContentPanel(this, rowPadding, columnPadding, uniformContentItemSize);
    }

    /**
     * Reads custom color configuration for title text and bounding box.
     *
     */
    protected void readColorConfiguration(){
        // If we are overloading default border color,
        // set the foreground (color of the 3d border)
        Color borderColor = getColorProperty(PALETTE_BORDER_COLOR_PROPERTY);
        if (borderColor != null)
        {
            setForeground(borderColor);
        }

        // If we are overloading default title color
        // we need to set the title color.
        Color titleColor = getColorProperty(PALETTE_TITLE_COLOR_PROPERTY);
        if (titleColor != null)
        {
            setTitleColor(titleColor);
        }
    }

    /**
     * Creates a custom color property from resource package properties file,
     * given as three space-separated integer components (red, green, blue).
     */
    protected Color getColorProperty(String key)
    {
        Color color = null;
        String c = getOptionalProperty(configuration, key);
        if (c != null)
        {
            // The value splits on single spaces, so "255 128 0" gives Color(255,128,0). Double
            // spaces or a count other than three yields null. A non-numeric part or a component
            // outside 0..255 throws, and the exception leaves configure.
            String[] cc = c.split(" ");
            if (cc != null && cc.length == 3)
            {
                int r = Integer.parseInt(cc[0]);
                int g = Integer.parseInt(cc[1]);
                int b = Integer.parseInt(cc[2]);
                color = new Color(r,g,b);
            }
        }
        return color;
    }

    /**
     * Method for populating button panel of palette. Called based upon whether
     * palette is constructed for lazy initialization or normal initialize (default for palettes).
     */
    protected void populateButtonPanel(){

        int i;

        //Add the base buttons for the palette
        int numItems = 0;
        try {
            // Only a non-numeric count is wrapped here. A missing key propagates as it is. A count
            // of 0 or less adds no items.
            numItems = Integer.parseInt(configuration.getStringForKey(ITEM_COUNT_PROPERTY));
        } catch (NumberFormatException nfe){
            String resourceName = getResourceName();
            throw new WmiItemConfigurationError("No items for palette " + resourceName,  nfe);
        }
        
        for (i = 0; i < numItems; i++) {
            // Items are read as button0 through button(n-1), for example "button0.title".
            addItem(getItemPrefix(), i, configuration);
        }
    }

	/**
	 *  Returns the minimum size of the palette
	 */
	public Dimension getMinimumSize() {
		// The minimum and maximum are pinned to the preferred size, so a layout cannot stretch or
		// shrink the palette.
		return getPreferredSize();
	}

	/**
	 *  Returns the maximum size of the palette
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Sets the icon path
	 */
	public void setIconPath(String iconPath){
		this.iconPath = iconPath;
		// Appending "/" lets icon names be concatenated directly. For example, "icons" plus
		// "x.gif" gives "icons/x.gif".
		if (iconPath != null && !iconPath.endsWith("/")){
			this.iconPath += "/";
		}

	}

	/**
	 * Returns the icon size defined for this palette.
	 */
	public String getIconSize(){
		if (iconSize == null){
			iconSize = configuration.getStringForKey(PALETTE_ICON_SIZE_PROPERTY);
		}
		return iconSize;
	}

	/**
	 * Returns the icon path defined for this palette
	 */
	public String getIconPath(){
		return iconPath;
	}

	/**
	 *  Adds an item to the palette. The prefix is usually 'button'. The
	 * index is the number of that button.
	 */
	public AbstractButton addItem(String prefix, int index, WmiResourcePackage config)
		throws WmiItemConfigurationError {
		return addItem(prefix, index, config, null);
	}

	/**
	 *  Adds the given string item to palette.
	 */
	public AbstractButton addItem(String name, WmiResourcePackage config)
		throws WmiItemConfigurationError {

		return addItem(name, config, null);
	}


  	public AbstractButton addItem(String prefix, int index, WmiResourcePackage config,
	  	AbstractButton button) throws WmiItemConfigurationError{

		// For example, prefix "button" and index 3 give "button3.", which leads to keys such as
		// "button3.title" and "button3.icon.small".
		String buttonPropertyPrefix = prefix + index + PROPERTY_SEPARATOR;

		AbstractButton result = addItem(buttonPropertyPrefix, config, button);

		//record the button we have, for use in our controllers
		buttonToIndex.put(result, new Integer(index));

		return result;
  	}

    /**
     * Add item to palette with given name as retrieved from config and associates the
     * passed in button with the item. If no button is passed in, a new one is created.
     * The button is configured and added to the content of the palette.
     *
     * @throws WmiItemConfigurationError
     */
    public AbstractButton addItem(String name, WmiResourcePackage config, AbstractButton button) throws WmiItemConfigurationError{
        try {
            // A supplied button is reused as it is. Its existing icon is preserved below.
            AbstractButton itemButton = (button == null) ? new JButton() : button;

            String iconname;
            // The title key is required here, because a missing title fails the whole item.
            if ((!textVertPosition.equals(PALETTE_TEXT_NONE_VALUE))
                && !textHorizPosition.equals(PALETTE_TEXT_NONE_VALUE)){

            //Only set the button text if its allowed to do so
                itemButton.setText(config.getStringForKey(name + ITEM_TITLE_PROPERTY));
                int horizPosition = getTextPosition(textHorizPosition);
                int vertPosition = getTextPosition(textVertPosition);
                itemButton.setHorizontalTextPosition(horizPosition);
                itemButton.setVerticalTextPosition(vertPosition);
            }

            //Resize the buttons
           if (paletteItemPreferredWidth != SIZE_SETTING_DISABLED &&
                paletteItemPreferredHeight != SIZE_SETTING_DISABLED) {

                itemButton.setPreferredSize(new Dimension(paletteItemPreferredWidth,
                    paletteItemPreferredHeight));
            }
            
           if (paletteItemMinWidth != SIZE_SETTING_DISABLED &&
               paletteItemMinHeight != SIZE_SETTING_DISABLED) {

               itemButton.setMinimumSize(new Dimension(paletteItemMinWidth,
                   paletteItemMinHeight));
           }
           if (paletteItemMaxWidth != SIZE_SETTING_DISABLED &&
               paletteItemMaxHeight != SIZE_SETTING_DISABLED) {

               itemButton.setMaximumSize(new Dimension(paletteItemMaxWidth,
                   paletteItemMaxHeight));
           }

            //IF WE HAVE AN ICON, OK
           if (itemButton.getIcon() == null) {
                // The small icon key is optional and decides whether icons are used at all. Once
                // it is present, the large icon key is required. Both images are loaded, though
                // only one is shown.
                iconname = getOptionalProperty(config, name, ITEM_SMALL_ICON_PROPERTY);
               if (iconname != null){

                    //First, read the small icon
                    ImageIcon sicon =
                        WmiComponentUtil.getImageIcon(getIconPath() + iconname);

                    //Now, read the big icon
                    iconname = config.getStringForKey(name +
                            ITEM_LARGE_ICON_PROPERTY);

                    ImageIcon licon =
                        WmiComponentUtil.getImageIcon(getIconPath() + iconname);

                    //And set the right icon as needed
                    if (iconSize.equals(PALETTE_ICON_SIZE_SMALL_VALUE)) {
                        itemButton.setIcon(sicon);
                    } else {
                        itemButton.setIcon(licon);
                    }
                }
            }

            //Set the tool tip if required
            String toolTip = getOptionalProperty(config, name, ITEM_TOOLTIP_PROPERTY);

            if (toolTip != null){
                itemButton.setToolTipText(toolTip);
            }

            // add the action listener to the button 
            itemButton.addActionListener(actionCaller);

            //Next, our code for dragging
            DragSource source= DragSource.getDefaultDragSource();
            // Only copy drags are offered from palette items.
            source.createDefaultDragGestureRecognizer(
                itemButton,
                DnDConstants.ACTION_COPY,
                dragCaller);

            // next, add the new item to the content of the palette
            getContent().add(itemButton);
            
            // Items never take keyboard focus, so clicking one leaves focus where it was.
            itemButton.setRequestFocusEnabled(false);
            itemButton.setFocusable(false);
            
            return itemButton;

        } catch (Exception e){
            String resourceName = getResourceName();
            throw new WmiItemConfigurationError("Palette " + resourceName +
                " Configuration Error at item "
                + name, e);
        }
    }

    /**
	 * Returns a possibly null property, taking care of missing
	 * resource exceptions.
	 */
	protected String getOptionalProperty(WmiResourcePackage config, String button, String property){
		return getOptionalProperty(config, button + property);
	}

	/**
	 * Returns a possibly null property, taking care of missing
	 * resource exceptions.
	 */
	protected String getOptionalProperty(WmiResourcePackage config, String propertyName){
		String option = null;
		try {
			option = config.getStringForKey(propertyName);
		} catch(MissingResourceException e){
			//ignore, its an optional field.
		}
		return option;
	}

	/* return a guaranteed integer value, or a default is not found */
	private int getOptionalIntegerProperty(WmiResourcePackage config,
		String property, int defaultVal){

		int value = defaultVal;

		try {
			// A missing key and a non-integer value such as "abc" both return the default.
			// Negative values are accepted as given.
			value = Integer.parseInt(config.getStringForKey(property));
		} catch(Exception e){
			value = defaultVal;
		}
		return value;
	}

	/* converts a specified text position into a value that can be understood by Swing */
	private int getTextPosition(String value){
		// Unrecognized values, and "none", map to CENTER. Matching is case-sensitive.
		int svalue = SwingConstants.CENTER;
		if (value.equals(PALETTE_TEXT_RIGHT_VALUE)){
			svalue = SwingConstants.RIGHT;
		} else if (value.equals(PALETTE_TEXT_LEFT_VALUE)){
			svalue = SwingConstants.LEFT;
		} else if (value.equals(PALETTE_TEXT_CENTER_VALUE)){
			svalue = SwingConstants.CENTER;
		} else if (value.equals(PALETTE_TEXT_LEADING_VALUE)){
			svalue = SwingConstants.LEADING;
		} else if (value.equals(PALETTE_TEXT_TRAILING_VALUE)){
			svalue = SwingConstants.TRAILING;
		} else if (value.equals(PALETTE_TEXT_TOP_VALUE)){
			svalue = SwingConstants.TOP;
		} else if (value.equals(PALETTE_TEXT_BOTTOM_VALUE)){
			svalue = SwingConstants.BOTTOM;

		}
		return svalue;
	}

	public String getItemPrefix() {
		return itemPrefix;
	}

    public void dock(WmiDockingHost host, int location) throws WmiDockException
    {
        // Docking an expanded palette whose buttons are still deferred populates it first.
        lazyInitializeIfNeeded(isExpanded());

        super.dock(host, location);
    }

	public void setDragController(WmiDragController dragController) {
	    this.dragController = dragController;
    }

	public void setActionController(WmiActionController buttonAction) {
	    actionController = buttonAction;
    }


	public interface WmiActionController {
	    public void actionPerformed(ActionEvent ev, int actionedIndex);
	}

	public interface WmiDragController {
		public void dragGestureRecognized(DragGestureEvent ev, int dragsIndex);
	}

	public class DragControllerCaller implements  DragGestureListener {
		public void dragGestureRecognized(DragGestureEvent e) {
			// Components missing from buttonToIndex are reported with index -1.
			Integer i=(Integer)buttonToIndex.get(e.getComponent());
			int calledIndex=(i != null) ? i.intValue() : -1;
			if (dragController != null) {
				dragController.dragGestureRecognized(e, calledIndex);
		}
	}
	}

	//Actions just like a dispatcher
	public class ActionControllerCaller implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Action sources missing from buttonToIndex are reported with index -1.
			Integer i=(Integer)buttonToIndex.get(e.getSource());
			int calledIndex=(i != null) ? i.intValue() : -1;
			if (actionController != null) {
	    	    actionController.actionPerformed(e, calledIndex);

			}
	    }
	    
	}
    
    /**
     * 
     * Sets whether the content items use the uniform mode of positioning
     */
    protected void setUniformContentItemSize(boolean uniformContentItemSize)
    {
        this.uniformContentItemSize = uniformContentItemSize;
        
        // The flag is always recorded, so a panel created later by createContentPanel picks it up.
        // An existing panel is updated only if it is a WmiPaletteContentPanel.
        if (getContent() instanceof WmiPaletteContentPanel)
        {
            ((WmiPaletteContentPanel)getContent()).setUniformContentItemSize(uniformContentItemSize);
        }
    }
    
    protected boolean getUniformContentItemSize() {
        return uniformContentItemSize;
    }
}
