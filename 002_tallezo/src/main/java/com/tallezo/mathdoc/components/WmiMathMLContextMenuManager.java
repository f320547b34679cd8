package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Manages/builds up the various contextual menus available within
 * the MathML editor.  The menus here provide a way for the user 
 * to edit WMathML and perform various common operations that
 * are inherently part of using a palette.
 */
public class WmiMathMLContextMenuManager extends WmiContextManager {

    /**
     * The name of the resource bundle containing the names of
     * tags that should be used to build menus to represent them.  The
     * keys for this bundle are the fully qualified tags that model those tags.
     * The values are the paths describing which lists to use to populate the
     * palette.  Each path contains a character delimited list of paths which
     * each describe a nesting having '.' separating path elements.
     */
    public static final String CONTEXT_RESOURCES = "com.tallezo.mathdoc.components.resources.palette.Palette";

    /**
     * The name of the parameter in the Palette.properties file that contains
     * a space delimited list of contextual menu names.  These menus will be
     * constructed and cached to provide contextual operations/edit hooks for
     * different members of the document.
     */
    public static final String CONTEXT_MENUS = "contextMenus";
    
    /**
     * The reserved word for the name of the menu associated with the MathML
     * editor.
     */
    public static final String MATHML_EDITOR_MENU = "MathMLEditorContextMenu";
    
    private static final String RESOURCES = "com/tallezo/mathdoc/components/resources/palette/";
    
    /**
     * Stores the relationship between the tag for each model and the contextual
     * menu built for that tag.
     */
    private Hashtable tagToMenu;
    
    /**
     * When false, popup requests are ignored; menus already showing are not affected.
     */
    private boolean popupEnabled;
    
    /**
     * Version of the context menu for stand-alone MathML editor.
     * 
     * @param documentView The document view controlling this manager.
     */
    public WmiMathMLContextMenuManager(WmiMathMLEditorDocumentView documentView) {
        // No extended palette and an empty menu XML snippet.
        this(BoxLayout.PAGE_AXIS, documentView, false);
    }

    /**
     * Constructs an application-wide palette group that can be shared between 
     * all relevant components.  The alignment value supplied is the default
     * type of palette to construct for each member of the palette.
     * 
     * @param menuAlignment one of: WmiPalette.WMATHML_ONLY, WmiPalette.MATHML_ONLY,
     *          or WmiPalette.BOTH_TYPES.
     */
    public WmiMathMLContextMenuManager(int menuAlignment, WmiMathMLEditorDocumentView documentView, boolean extendedPalette) {
        tagToMenu = new Hashtable();
        popupEnabled = true;
        // An empty snippet is passed for menuXML.
        constructContextMenu(menuAlignment, documentView, extendedPalette, "");
    }
    
    /**
     * Constructs an application-wide palette group that can be shared between 
     * all relevant components.  The alignment value supplied is the default
     * type of palette to construct for each member of the palette.  The menuXML
     * is the XML snippet that is used to define the context menu.
     * 
     * @param menuAlignment one of: WmiPalette.WMATHML_ONLY, WmiPalette.MATHML_ONLY,
     *          or WmiPalette.BOTH_TYPES.
     */
    public WmiMathMLContextMenuManager(int menuAlignment, WmiMathMLEditorDocumentView documentView, String menuXML) {
        tagToMenu = new Hashtable();
        popupEnabled = true;
        constructContextMenu(menuAlignment, documentView, false, menuXML);
    }
    
    /**
     * Walk the properties resource bundle to find the context menu names
     * and build a menu for each of them, keyed by the model tag the menu
     * reports.
     * 
     * @param menuAlignment One of: 
     *                          WmiPalette.WMATHML_ONLY,
     *                          WmiPalette.MATHML_ONLY,
     *                          WmiPalette.BOTH_TYPES
     * @param documentView The document view controlling this manager.
     * @param extendedPalette passed on to the MathML editor menu.
     * @param menuXML the XML snippet containing the definition of the menu.
     * 
     */
    private void constructContextMenu(int menuAlignment, WmiMathMLEditorDocumentView documentView, boolean extendedPalette, String menuXML) {
        WmiResourcePackage  resourcePackage;
        String              contextMenuList;
        
        resourcePackage = WmiResourcePackage.getResourcePackage(CONTEXT_RESOURCES);
        contextMenuList = resourcePackage.getStringForKey(CONTEXT_MENUS);
        
        if (contextMenuList != null) {
            // The default delimiters split the list on spaces, tabs and newlines.
            StringTokenizer tokens = new StringTokenizer(contextMenuList);

            
            while (tokens.hasMoreTokens()) {
                WmiContextualMenu   contextMenu;
                String              menuName;
                WmiModelTag         tag = null;
                
                menuName = tokens.nextToken();
                if (menuName.trim().length() > 0) {
                    // The reserved name gets the editor button menu. Every other name becomes a
                    // plain contextual menu.
                    if (menuName.equals(MATHML_EDITOR_MENU)) {
                        WmiMathMLEditorButtonMenu editorMenu;
                        editorMenu = new WmiMathMLEditorButtonMenu(menuName, CONTEXT_RESOURCES, RESOURCES, 
                        		menuAlignment, documentView, true, extendedPalette, menuXML);
                        tag = WmiModelUtil.getTagForString(editorMenu.getModelTagString());
                        // A menu whose tag string does not resolve to a tag is dropped. A later
                        // menu with the same tag replaces the earlier one.
                        if (tag != null) {
                            tagToMenu.put(tag, editorMenu);
                        }
                    } else {
                        contextMenu = new WmiContextualMenu(menuName, CONTEXT_RESOURCES);
                        tag = WmiModelUtil.getTagForString(contextMenu.getModelTagString());
                        if (tag != null) {
                            tagToMenu.put(tag, contextMenu);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Retrieve the contextual menu registered for the tag of this model.
     * 
     * @param   model   The model instance we need to find a menu for.
     * @return  A reference to the menu configured for this model's tag
     *          if one exists, otherwise null is returned.
     */
    public WmiContextualMenu getMenuForModel(WmiModel model) {
        WmiModelTag         tag;
        WmiContextualMenu   answer;
        
        tag = model.getTag();
        // Returns null when no menu is registered for the tag.
        answer = (WmiContextualMenu)tagToMenu.get(tag);
        
        return answer;
    }
    
    /**
     * This method, which handles popup request notifications broadcast by views, causes
     * the appropriate menu that corresponds to the selected object (model) that the pointer is over
     * to be displayed at this point.
     * 
     * @param view the view broadcasting the notification
     * @param e the mouse event that prompted the notification
     * 
     */
    public void popupRequestNotification(WmiView view, MouseEvent e)
    {
        // If we are not allowing popups, ignore this call and keep on going.
        if (!popupEnabled) {
            return;
        }
        
        // Query the selection of this view and display the active menu at the pointer location, if there is one.
        WmiMathMLEditorDocumentView srcDoc = (WmiMathMLEditorDocumentView)view;
        srcDoc.getSelection();
        setContextForDocument(srcDoc);
        WmiMenu activeMenu = getActiveContextualMenu();
        if (activeMenu == null)
        {
          // Try building this menu if it isn't available.
          buildMenu();
          activeMenu = getActiveContextualMenu();
        }
        if (activeMenu != null) {
            // Editor button menus show themselves. Other menus are marked selected and shown
            // through their popup at the pointer.
            if (activeMenu instanceof WmiMathMLEditorButtonMenu) { 
              ((WmiMathMLEditorButtonMenu)activeMenu).show(srcDoc, e.getX() , e.getY());
            }
            else {
              JPopupMenu menu = activeMenu.getPopupMenu();
              activeMenu.setSelected(true);
              menu.show(srcDoc, e.getX() , e.getY());
            }
            // set the document context again after showing the menu
            setContextForDocument(srcDoc);
        }
    }
    
    /**
     * The contextmenu manager needs to know if popups are enabled or not
     * 
     * @param enabled whether popup requests should show a menu
     */
    public void setPopupEnabled(boolean enabled)
    {
      popupEnabled = enabled;
    }
    
    /**
     * Make the context menu disappear (for example, if the user is
     * typing and the focus has changed).
     */
    public void popdownMenu() {
      WmiMenu activeMenu = getActiveContextualMenu();
      // Only editor button menus are hidden here; plain popup menus stay as they are.
      if (activeMenu != null && activeMenu instanceof WmiMathMLEditorButtonMenu) {
        ((WmiMathMLEditorButtonMenu)activeMenu).hide();
      }
    }
    
    /**
     * Fetch the common menu elements that should be attached to each drop
     * down in the palette group menus.
     * 
     * @param   menu    The drop down menu to build.
     */
    protected void addCommonMenuElements(JMenu menu) {
        // nothing to add.
    }
    
    /**
     * Cut down the menu to its initial state. This is done in perparation for changing
     * the contextual menu.
     * 
     * @param menu The menu to be stripped.
     */
    protected void removeCommonMenuElements(JMenu menu) {
        // nothing to do here - all menu elements are added and left untouched.
    }
}
