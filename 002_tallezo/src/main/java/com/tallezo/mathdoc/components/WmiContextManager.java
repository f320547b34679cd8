package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.Wmi2DEntryMode;
import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * A context manager is one that knows how to manage all the visual
 * information based on the user's current context inside of a view.
 */
public abstract class WmiContextManager {
	protected static final String CUT_COMMAND_NAME = "MathDoc.Edit.Cut";
	protected static final String COPY_COMMAND_NAME = "MathDoc.Edit.Copy";
	protected static final String COPY_FULL_PRECISION_COMMAND_NAME = "MathDoc.Edit.CopyFullPrecision";
	protected static final String PASTE_COMMAND_NAME = "MathDoc.Edit.Paste";
    protected static final String FORMAT_COMMAND_NAME = "Format.Numeric";

    protected WmiMathDocumentView contextDocument = null;
	protected WmiView contextView = null;
	
	protected WmiMenu activeContextualMenu = null;

    public static final Wmi2DEntryMode EM_STANDARD =  new Wmi2DEntryMode("2D_MODE");
    public static final Wmi2DEntryMode EM_GREEK = new Wmi2DEntryMode("GREEK_MODE");
    
    /**
     * The scheduler performs the actual update work. All requests to
     * recalculate the context state are sent to the scheduler, which
     * then calls updateContext.
     */
    private WmiUpdateScheduler scheduler = null;
    
    private Wmi2DEntryMode entryMode = EM_STANDARD;
    protected WmiStatusBarContextListener statusListener = null;
    
    // Only subclasses may create instances
	protected WmiContextManager() {}
	
	/**
	 * Pops up the active contextual menu at the mouse event location.
	 * 
	 * @param menu
	 * 		The menu to mark as selected.
	 */
	protected void popupMenu(WmiMenu menu, WmiView source, MouseEvent e) {
		// The event coordinates are relative to source. A positioned view's absolute offset
		// converts them to document-view coordinates, where the popup is shown.
		JPopupMenu popup = activeContextualMenu.getPopupMenu();
		menu.setSelected(true);
		int x = e.getX();
		int y = e.getY();
        if (source instanceof WmiPositionedView) {
            WmiPositionedView pView = (WmiPositionedView) source;
            Point offset = WmiViewUtil.getAbsoluteOffset(pView);
            x += offset.x;
            y += offset.y;
        }
        popup.show(source.getDocumentView(), x, y);
	}
	
	public void positionChangeNotification(WmiMathDocumentView srcWks) {
		if (srcWks == contextDocument) {
			setContextForDocument(contextDocument);
		}
	}
	
	public void popupRequestNotification(WmiView source, MouseEvent e) {
		// The context is refreshed first so the menu reflects the clicked view. The event is
		// consumed only when a menu was built, so otherwise other listeners still receive it.
		this.setContextForDocument(source);
	    this.buildMenu();
	    if(activeContextualMenu != null){
	     	e.consume();
	        this.popupMenu(activeContextualMenu, source, e);		        
	    }
	}
	
	/**
	 * This method is called to notify this context manager that the
	 * focused worksheet has changed.
	 * @param newView
	 * 		The newly focused view
	 */
	public void notifyWorksheetChange(WmiMathDocumentView newView) {
		if (newView != null) {
			this.contextDocument = newView;
			this.setContextForDocument(contextDocument);
		}
	}
	
	/**
	 * This method is called to notify this context manager that the 
	 * 2D entry mode has changed.
	 * @param mode
	 * 		The new 2D entry mode
	 */
	public void updateEntryMode(Wmi2DEntryMode mode){
		entryMode = mode;
		if(statusListener != null){
			statusListener.notifyContextStatusChange();
		}
	}

    /**
     * Returns the current entry mode associated with this context manager.
     */
    public Wmi2DEntryMode getEntryMode() {
	    return entryMode;
    }

    /**
     * Assigns a new WmiStatusBarContextListener to this context manager.
     * The status bar context listener is notified when the entry mode
     * changes.
     */
    public void setStatusBarContextListener(WmiStatusBarContextListener listener) {
		statusListener = listener;
	}
	
	/**
	 * This method is called to notify this context manager that the
	 * particular view has received focus.
	 * @param view
	 * 		The newly focused view
	 */
	public void setContextForDocument(WmiView view) {

		boolean changeContext = false;
		
		if (view != null) {
			
            // For a document or inline view, the view at the caret replaces it. In a math model,
            // composites are descended: offset 0 takes the first child and any other offset takes
            // the last child, until a non-composite or childless view is reached.
            if (view instanceof WmiMathDocumentView || view instanceof WmiInlineView) {
                // Find the underlying view which the caret is associated with
                WmiMathDocumentView docView = view.getDocumentView();
                WmiPositionMarker marker = docView.getPositionMarker();
                
                if (marker != null) {
                    // make it so that the view is the view found at the current caret
                    // position.
                    WmiView markerView = marker.getView();
                    if (markerView != null) {
                        view = markerView;
                    }
                    
                    int offset = marker.getOffset();
                    
                    WmiModel model = view.getModel();
                    if (model instanceof WmiMathModel) {

                        // If it's a math view, get the most appropriate view from the caret position.
                        WmiCompositeView comp;
                        while (view instanceof WmiCompositeView) {
                            comp = (WmiCompositeView) view;
                            int size = comp.getChildCount();
                            if (size > 0) {
                                view = (offset == 0) ? comp.getChild(0) : comp.getChild(size - 1);
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            
			// A non-null selection forces an update even when the view is unchanged.
			if (view.getDocumentView() != null && view.getDocumentView().getSelection() != null) {
				changeContext = true;
			}
			
			if (view != this.contextView) {
				this.contextView = view;
				changeContext = true;
			}
		}
		
		// Only schedule/ping one of these if changeContext is true.
		if (changeContext) {
			// The first request constructs the scheduler with updateContext as its task; every
			// later request only pings it.
			if(scheduler == null) {
				scheduler = new WmiUpdateScheduler(new Runnable() {
			         public void run() {
			           updateContext();
			         }
				});
			} else {
				scheduler.ping();
			}
		}
	}
	
	
	/** 
	 * This method is called from the scheduler, and should be responsible
	 * for performing all actual re-calculation work.
	 */
	protected boolean updateContext(){
		return true;
	}
	
	
	/**
	 * Clears the selection, points the popup's invoker back at the menu itself, and strips the
	 * four common elements added when the menu was built.
	 */
	protected void resetExistingMenu() {
		if (activeContextualMenu != null) {
			activeContextualMenu.setSelected(false);
			activeContextualMenu.getPopupMenu().setInvoker(activeContextualMenu);
			removeCommonMenuElements( activeContextualMenu );
		}
	}
	
	/**
	 * This method is called to build the contextual menu for the current
	 * context of this context manager. The menus for the context model and
	 * its ancestors are merged into a new active contextual menu.
	 * @return
	 * 		True if successful
	 */
	public boolean buildMenu() {
		return buildMenu( true );
	}


	/**
	 * This method is called to build the contextual menu for the current
	 * context of this context manager. The menus for the context model and
	 * its ancestors are merged into the active contextual menu.
	 * @param resetMenu
	 * 		If true, the existing contextual menu is reset and a new root menu
	 * is created. Otherwise, the menus are added to the active contextual menu.
	 * @return
	 * 		True if successful
	 */
	protected boolean buildMenu(boolean resetMenu) {
		// With resetMenu false, activeContextualMenu must already be a non-null WmiContextualMenu
		// whenever the context model has a menu, because items are added straight into it.
		boolean success = false;
		// if we're rebuilding the menu, we can't assume that it was fully
		// initialized...
		if (resetMenu) {
			this.resetExistingMenu();	
		}

		WmiContextualMenu currentMenu;
		
		WmiModel contextModel = this.contextView.getModel();
		currentMenu = this.getMenuForModel(contextModel);
		WmiContextualMenu rootMenu = (WmiContextualMenu) ((resetMenu) ? null : this.activeContextualMenu);
		
		
		
		if (currentMenu != null) {
			if(resetMenu){
				rootMenu = currentMenu.copyMenu();
				}
			else{
				rootMenu.add(currentMenu.copyMenu());				
			}
		}
		
		WmiModel currentModel;
		HashSet visitedTags = new HashSet();
		
		// A read lock is taken only if this thread does not already hold the write lock, and the
		// finally block releases only a lock taken here.
		boolean lock = !WmiModelLock.ownsWriteLock(contextModel);
		try {
			if (lock) {
				WmiModelLock.readLock(contextModel, true);
			}

			currentModel = contextModel.getParent();
			// Walks the ancestors up to, but not including, the document. Each tag contributes at
			// most one menu, and the nearest ancestor wins. The context model's own tag is not
			// recorded, so an ancestor with the same tag still contributes.
			while (currentModel != null && currentModel != currentModel.getDocument()) {
				if (!visitedTags.contains(currentModel.getTag())) {
					visitedTags.add(currentModel.getTag());
					currentMenu = this.getMenuForModel(currentModel);
					if (currentMenu != null) {
						if (rootMenu != null) {
							currentMenu.setSelected(false);
							currentMenu.getPopupMenu().setInvoker(currentMenu);
							rootMenu.add(currentMenu.copyMenu());
						} else {
							rootMenu = currentMenu.copyMenu();
						}
					}
				}
				currentModel = currentModel.getParent();
			}
			// If read access fails, success stays false, but the menu built so far is still
			// installed below.
			success = true;
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
			// Not much we can do about this
		} finally {
			if (lock) {
				WmiModelLock.readUnlock(contextModel);
			}
		}

		if(rootMenu != null){
			removeDisabledMenuItems( rootMenu );
			addCommonMenuElements(rootMenu, false);			
		}
		this.activeContextualMenu = rootMenu;
		return success;
	}
	
	
	/**
	 * Recursively drops invalid items and any submenu left empty. A separator is kept only if at
	 * least one kept item follows the previous kept separator or the start, so leading and doubled
	 * separators go. Any trailing separator is removed at the end. comps is a snapshot, so
	 * removals do not disturb the loop.
	 */
	private void removeDisabledMenuItems(WmiMenu menu){
		menu.setSelected(true);
		int distanceBetweenSeparators = 0;
		
		Component[] comps = menu.getMenuComponents();
		for(int i=0; i < comps.length; i++){
			
			if (comps[i] instanceof WmiMenu) {
				WmiMenu subMenu = (WmiMenu) comps[i];
				removeDisabledMenuItems(subMenu);
				if (subMenu.getMenuComponentCount() == 0) {
					menu.remove(subMenu);
				}
				else {
					distanceBetweenSeparators++;
				}
			} 
			else{
				if(!(isValidMenuItem(comps[i]))){
					menu.remove(comps[i]);
				}
				else{
					if(comps[i] instanceof JPopupMenu.Separator){
						if(distanceBetweenSeparators == 0){
							menu.remove(comps[i]);
						}
						else{
							distanceBetweenSeparators = 0;							
						}
					}
					else{
						distanceBetweenSeparators++;						
					}
				}
				
			}
		}

		//remove redundant separator at the end of the menu if there is one
		if(menu.getMenuComponentCount() > 0){
			Component last = menu.getMenuComponent( menu.getMenuComponentCount()-1 );
			if(last instanceof JPopupMenu.Separator){
				menu.remove(last);
			}
		}
		menu.setSelected(false);
	}

	
	/**
	 * Subclasses may override this method to filter out certain menu items if it's needed
	 */
	protected boolean isValidMenuItem( Component comp ) { return comp.isEnabled(); }

	/**
	 * This method is intended to be implemented by subclasses to allow for adding of 
	 * common, static menu components.
	 * @param menu
	 * 		The menu to add the common elements to
	 */
	protected void addCommonMenuElements(JMenu menu, boolean output){}


	/**
	 * Relies on subclasses adding exactly four common components at the front. A menu with fewer
	 * than four components is left unchanged.
	 */
	protected void removeCommonMenuElements( JMenu menu ){
		//assumes that the first four menu components are the common elements
		if(menu.getMenuComponentCount() >= 4){
			menu.remove( 0 );
			menu.remove( 0 );
			menu.remove( 0 );
			menu.remove( 0 );			
		}
		
	}
	
	/**
	 * This method gets the menu associated with this particular model
	 * @param model
	 * 		The model to use when searching for the menu
	 * @return
	 * 		A handle to the menu assigned to the model
	 */
	protected abstract WmiContextualMenu getMenuForModel(WmiModel model);
	
	/**
	 * @return true while the active contextual menu's popup is showing.
	 */
	public boolean isMenuVisible() {
		return activeContextualMenu != null && activeContextualMenu.isPopupMenuVisible();
	}

	/**
	 * This method gets the current WmiMenu that is being used for the context
	 * manager.
	 * @return
	 * 		The active context menu.
	 */
	public WmiMenu getActiveContextualMenu() {
		return this.activeContextualMenu;
	}

}
