package com.tallezo.mathdoc.components.dockingtools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This Class provides a JPanel that has cards internally and maintains a pane with 
 * buttons for each card. 
 * Basic usage starts with using the constructor to create a titled pane, which holds
 * a button representing itself. Other panes can then optionally be added using addPane().
 * Panes that are added are themselves DockableCardButtonPanes; their buttons are moved
 * into this pane's button area and their content becomes a card of this pane.
 * So the model treats the pane holding the buttons as the root, and other panes as leaves. 
 * When the root is undocked, the first hosted pane becomes the new root at the same
 * location and the remaining panes are docked onto it.
 */
public class WmiDockableCardButtonPane extends JPanel implements WmiDockable {

    // This boolean value determines whether the title of the currently selected card's title will be highlighted in the panel title button bar.
    public static boolean buttonHighlightEnabled = true;
    /**
     * These colours are shared by all panes and read only when a highlight changes, so buttons
     * that are already painted keep their colour.
     */
    public static Color highlightedButtonColor = Color.BLUE;
    public static Color unhighlightedButtonColor = Color.BLACK;

    /**
     * One listener is shared by every title button. It finds the pane to switch by walking up from
     * the button, not by the button's owner.
     */
    private static final ActionListener panelSwitcher = new WmiPanelSwitcher();
    
    /**
     * Hosted panes keyed by title. A second pane with the same title replaces the first entry.
     */
    private HashMap dockedHere = new HashMap();
    
    protected WmiDockableTitleButton titleButton;
    protected JPanel buttonPane; // holds the title buttons
    protected JPanel contentPane; // content shown on this pane's own card
    protected JPanel cardPane; // holds the cards
    protected String title;
    protected CardLayout cardControl;
    protected JButton selectedButton = null;
    protected Object dockHost;
    private JPanel filler;

    String nowShowing = null;
            
    /**
     * Builds nothing: every component field stays null until buildLayout and setTitle run.
     */
    public WmiDockableCardButtonPane() {
    }
    
    public WmiDockableCardButtonPane(String title) {
        // buildLayout must run before setTitle, because setTitle registers the content card only
        // once titleButton and cardPane exist.
        buildLayout();
        setTitle(title);
    }
    
    protected void buildLayout() {
        removeAll();
        setLayout(new BorderLayout());
        buttonPane = new JPanel();
        buttonPane.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 0.01;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        buttonPane.add(titleButton = new WmiDockableTitleButton(this), gbc);
        gbc.weightx = 1;
        gbc.weighty = 0.9;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        filler = new JPanel();
        buttonPane.add(filler,gbc);
        titleButton.setRequestFocusEnabled(false);
        titleButton.setFocusable(false);
        titleButton.addActionListener(panelSwitcher);
        add(buttonPane, BorderLayout.NORTH);
        // The content pane is not added to cardPane here; setTitle adds it as the card named by
        // the title.
        contentPane = new WmiContentPane(titleButton);
        add(cardPane = new JPanel(), BorderLayout.CENTER);
        cardControl = new CardLayout();
        cardPane.setLayout(cardControl);
    }
    
    public String getNameOfTopmostPane() {
    	return nowShowing;
    }
    
    /**
     * Find the DockableCardButtonPane associated with panelName and 
     * set this panel as the one to be drawn. 
     * @param panelName The title of the WmiDockableCardButtonPane to be drawn. 
     */
    public void switchTo(String panelName) {
        
        WmiDockableCardButtonPane pane = (WmiDockableCardButtonPane)dockedHere.get(panelName);
        // The pane's own title takes precedence over a hosted entry with the same name.
        pane = panelName.equals(getTitle()) ? this : pane;
        
        buttonHighlight(pane);
        nowShowing = panelName;
        cardControl.show(cardPane, panelName);
        
    }
    
    protected void buttonHighlight(WmiDockableCardButtonPane highlightPane){
    	// When highlighting is disabled, selectedButton is not tracked either, so enabling it
    	// later leaves any earlier button unreset.
    	if (buttonHighlightEnabled){
	    	// Unhighlight the old button.
	        if (selectedButton != null){
	            selectedButton.setForeground(unhighlightedButtonColor);
	        }
	
	        // highlight the new button.
	        JButton newSelectedButton = null;
	        
	        newSelectedButton = highlightPane != null ? highlightPane.getButton() : null; 
	        // Showing the pane's own card highlights its own title button.
	        newSelectedButton = highlightPane != null && getTitle().equals(highlightPane.getTitle()) ? getButton() : newSelectedButton; 
	        
	        if (newSelectedButton != null) {
	            newSelectedButton.setForeground(highlightedButtonColor);
	        }
	        selectedButton = newSelectedButton;
    	}
    }
    
    /**
     * Allow the user to set whether the button title of the currently selected card will be highlighted.
     * @param buttonHighlightEnabled (default is TRUE)
     */
    public static void setButtonHighlightEnabled(boolean buttonHighlightEnabled){
    	WmiDockableCardButtonPane.buttonHighlightEnabled = buttonHighlightEnabled;
    }

    /**
     * Allow the user to set the highlight color of the button title of the currently selected card.
     * @param highlightedButtonColor (default is BLUE)
     */
    public static void setButtonHighlightColor(Color highlightedButtonColor){
    	WmiDockableCardButtonPane.highlightedButtonColor = highlightedButtonColor;
    }
    
    /**
     * Allow the user to set the unhighlight color of the button title of the currently unselected cards
     * @param unHighlightedButtonColor (default is BLACK)
     */
    public static void setButtonUnHighlightColor(Color unHighlightedButtonColor){
    	unhighlightedButtonColor = unHighlightedButtonColor;
    }
    
    /**
     * Add toAdd to the pane, pulling out any maintained state needed 
     * from toAdd and add it to this tree
     * @param toAdd
     */
    public void addPane(WmiDockableCardButtonPane toAdd) {
        
        JButton button = toAdd.getButton();
        toAdd.hideButton();
        
        // Every component is removed and re-added so the filler, always the last component, stays
        // below the buttons. With a title and a filler this gives title row 0, new button row 1,
        // filler row 2.
        Component[] components = buttonPane.getComponents();
        
        for (int i=0; i<components.length; i++) {
            buttonPane.remove(components[i]);
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 0.01;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.ipadx = 0;
        gbc.ipady = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Stops one short to skip the filler, which is added again after the new button.
        for (int i=0; i<components.length-1; i++) {
            buttonPane.add(components[i],gbc);
            ++gbc.gridy;
        }
        buttonPane.add(button,gbc);
        ++gbc.gridy;
        gbc.weightx = 1;
        // The filler takes the extra height, so the buttons keep their rows at the top.
        gbc.weighty = 0.9;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        buttonPane.add(filler,gbc);
        buttonPane.revalidate();
        
        dockedHere.put(toAdd.getTitle(),toAdd);
        cardPane.add(toAdd.getContentPane(), toAdd.getTitle());
        // Shows the newest card without updating nowShowing or the highlight; dock follows this
        // with switchTo to set both.
        cardControl.last(cardPane);
        
    }
    
    /**
     * Get the title on the button (and corresponding card)
     * @return the title
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Set the title on the button (and corresponding card)
     * @param title The new title
     */
    public void setTitle(String title) {
        if (title == null) {
            // really should not happen
            throw new NullPointerException("Title cannot be null");
        }
        this.title = title;
        if (titleButton != null) {
            titleButton.setText(title);
            // The own content card is named by the title, which is what switchTo and the title
            // button text look up.
            cardPane.add(contentPane, title);
        }
    }
    
    /**
     * Get the button 
     * @return the button
     */
    public JButton getButton() {
        return titleButton;
    }
    
    /**
     * Get the pane onto which cards should be built
     * @return the container for cards
     */
    public JPanel getContentPane() {
        return contentPane;
    }
    
    /**
     * Hide the button (used when adding the button to another hierarchy)
     */
    public void hideButton() {
        // Takes the button area out of this pane; the hosting pane places the button in its own
        // button area instead.
        remove(buttonPane);
    }
    
    /**
     * Dock the pane to the location of the host's choosing
     * @param host the host on which to dock
     */
    public void dock(WmiDockingHost host) throws WmiDockException {
        dock(host, host.getPreferredDockLocation());
    }

    /**
     * Dock to a pane, and proxy to that pane when in a hierarchy
     */
    public void dock(final WmiDockingHost host, final int location) throws WmiDockException {
        if (host.isValidDockLocation(location)) {
            // locations 0 and 1 place the buttons on the left
            if ((location != WmiDockingHost.DOCK_NORTH) && (location != WmiDockingHost.DOCK_SOUTH)) {
                // Removed before re-adding so the button area sits in only one border region.
                remove(buttonPane);
                add(buttonPane, BorderLayout.NORTH);
            } else {
                remove(buttonPane);
                add(buttonPane, BorderLayout.WEST);
            }
            // An open location takes this pane directly. Otherwise the pane stacks onto the card
            // button pane already docked there.
            if (host.isDockOpen(location)) {
                host.dock(this, location);
                buttonHighlight(this);
                dockHost = host;
            } else {
                WmiDockable docked=host.getDocked(location);
                if (docked instanceof WmiDockableCardButtonPane) {
                    ((WmiDockableCardButtonPane)docked).addPane(this);
                    ((WmiDockableCardButtonPane)docked).dockedHere.put(getTitle(),this);
                    ((WmiDockableCardButtonPane)docked).switchTo(getTitle());
                    dockHost = docked;
                } else {
                    throw new WmiDockException("DockableCardButtonPane can only dock in open dock, or in a dock occupied by another DockableCardButtonPane");
                }
            }
        } else {
            throw new WmiDockException("Docking Host says location "+ location +" is not valid.");
        }
    }
    
    /**
     * Undock the pane from the host. If the pane is a root then it must be
     * undocked from the host and added to the location previously occupied.
     * If it has children then they must be re-added after the root 
     * 
     */
    public void undock(WmiDockingHost host) {
        // Does nothing unless the host reports this pane docked, but dockHost is cleared in every
        // case.
        if (host.isDocked(this)) {
            if (dockHost instanceof WmiDockingHost) {
                
                // A non-empty map means this pane is a root hosting others.
                if (dockedHere.size() != 0) { // is a root
                    
                    int location = host.getWhereDocked(this); // store old location
                    Iterator hosted = dockedHere.values().iterator();
                    // HashMap iteration order is unspecified, so the pane that becomes the new
                    // root is not necessarily the first one added.
                    WmiDockableCardButtonPane newRoot = removeHosted(this, (WmiDockableCardButtonPane)hosted.next());
                    // Removing through the iterator keeps dockedHere in step with the iteration.
                    hosted.remove();

                    // Undocking first frees the location, so newRoot docks there directly and each
                    // remaining pane then finds it occupied and stacks onto newRoot.
                    host.undock(this);  // undock self
                    try {
                        newRoot.dock(host, location); // dock new root in old location
                        buttonHighlight(newRoot);
                    } catch (WmiDockException de) {
                        // should not happen
                        de.printStackTrace();
                    }
                    
                    while (hosted.hasNext()) {
                        // remove each remaining pane from this one and
                        // dock it at the old location, onto the new root
                        WmiDockableCardButtonPane nextDock = removeHosted(this, (WmiDockableCardButtonPane)hosted.next());
                        hosted.remove();
                        
                        try {
                            nextDock.dock(host, location);
                        } catch (WmiDockException de) {
                            // should not happen
                            de.printStackTrace();
                        }
                    }
                } else {
                    host.undock(this);
                }
                
            } else if (dockHost instanceof WmiDockableCardButtonPane) {
                // A leaf leaves its host's cards, buttons and map; the host itself stays docked.
                WmiDockableCardButtonPane myHost = (WmiDockableCardButtonPane)dockHost;
                removeHosted(myHost, this);
                myHost.dockedHere.remove(getTitle());
            }
        }
        dockHost = null;
    }
    
    /**
     * Remove all hosted stack members, and return them
     * @return an iterator on the removed children
     */
    public Iterator removeHosted() {
        // Detaches every hosted pane but leaves dockedHere intact; clearHosted empties it
        // separately.
        Iterator palIt = null;
        ArrayList palList = new ArrayList();
        Iterator hosted = dockedHere.values().iterator();
        while (hosted.hasNext()) {
            WmiDockableCardButtonPane pal = removeHosted(this, (WmiDockableCardButtonPane)hosted.next());
            palList.add(pal);
        }
        palIt = palList.iterator();
        return palIt;
    }
    
    /**
     * Quietly clear out stale references for the host
     */
        public void clearHosted() {
            dockedHere.clear();
}
    
    /**
     * Removes the target's content and button from the host, shows the host's own card in case the
     * target's was showing, then rebuilds the target's layout so it can stand alone.
     */
    public WmiDockableCardButtonPane removeHosted(WmiDockableCardButtonPane host, WmiDockableCardButtonPane target) {
        // remove the target's content and button from the host
        host.cardPane.remove(target.getContentPane());
        host.buttonPane.remove(target.getButton());
        // a leaf may be visible and need removal 
        host.switchTo(host.getTitle());
        // rebuild so it can show properly as a root, keeping its content and title
        JPanel content = target.getContentPane();
        target.buildLayout();
        target.contentPane = content;
        target.setTitle(target.getTitle());
        return target;
    }

    /**
     * A card button pane implements itself, in so far as it can be moved
     * around the dockable surface
     */
    public Component getDockableComponent() {
        return this;
    }

    /**
     * Allow the stack
     */
    public boolean canStack() {
        return (true);
    }

    /**
     * A card button pane contains dockables as children
     */
    public boolean contains(WmiDockable dockable) {
        return dockedHere.containsValue(dockable);
    }

    /**
     * Remove a child DockableCardButtonPane from this stack reference without doing any manipulation
     * @param hosted
     */
    public void removeHostedRecord(WmiDockableCardButtonPane hosted) {
        dockedHere.remove(hosted.getTitle());
    }

    // button event listener
    public static class WmiPanelSwitcher implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            
            JButton button = (JButton)e.getSource();
            Component parent = button;
            // Stops at the nearest enclosing card button pane, which after addPane is the host
            // rather than the button's owner.
            while (!(parent instanceof WmiDockableCardButtonPane)) {
                parent = parent.getParent();
            }
            ((WmiDockableCardButtonPane)parent).switchTo(button.getText());
            
        }
        
    }
    
    /**
     * Can get parent back from a simple child
     */
    public static class WmiDockableTitleButton extends JButton {
        
        /**
         * Stays the creating pane even after the button is moved into another pane's button area.
         */
        private WmiDockable ownerPanel;
        
        public WmiDockableTitleButton(WmiDockable owner) {
            super();
            ownerPanel = owner;
        }
        
        public WmiDockable getDockable() {
            return ownerPanel;
        }
        
    }
    
    /**
     * Content pane doubles as a place to keep a reference to the button
     */
    public static class WmiContentPane extends JPanel {
        
        /**
         * Lets code holding only the content card reach the matching title button.
         */
        private JButton titleButton;
        
        public WmiContentPane(JButton titleButton) {
            super();
            this.titleButton = titleButton;
        }
        
        public JButton getButton() {
            return titleButton;
        }
        
    }
    
}
