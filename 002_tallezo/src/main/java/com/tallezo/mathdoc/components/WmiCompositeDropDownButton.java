/*
 * Shows one of several buttons through a single drop-down button. Each button gets a checkbox menu
 * item in a popup, and the selected one lends its icons and tooltip to this button. Picking a menu
 * item, or clicking this button while the popup is closed, goes through doClickAtIndex. That
 * method queues a click on the underlying button and makes it the selected one. When the control
 * is built from command names, the commands are kept so that item enabled states can be refreshed
 * each time the popup opens.
 */
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class WmiCompositeDropDownButton extends WmiDropDownButton {

	private JMenu menu = null;
	/**
	 * These are parallel to the menu items: item i, buttons[i] and, when present, commands[i]
	 * describe the same entry.
	 */
	private AbstractButton[] buttons = null;
	/**
	 * Only the constructors taking command names set this. The AbstractButton constructors leave
	 * it null, so the popup listener then leaves item enabled states alone.
	 */
	private WmiCommand[] commands = null;
	
	private ButtonGroup group = null;
	
	private int selectedIndex = 0;
	
	/**
	 * Command names are matched to buttons by position, so commands must not be longer than the
	 * button array, and unknown names are skipped. If several commands report selected, the last
	 * one wins: with names A, B, C where B and C are selected, index 2 ends up selected.
	 */
	public static void updateContext(WmiCompositeDropDownButton button, String[] commands, WmiView view) {
		WmiCommand command;
		AbstractButton b;
		boolean isEnabled;
		boolean isSelected;
		WmiMathDocumentView docView;
		
		for (int i = 0; i < commands.length; i++) {
			b = button.getButtonAtIndex(i);
			command = WmiCommand.getCommandProxy(commands[i]);
			if (command != null) {
				docView = (view != null) ? view.getDocumentView() : null;
				isEnabled = command.isEnabled(docView);
				isSelected = command.isSelected(docView);
				command.setEnabled(isEnabled);
				b.setEnabled(isEnabled);
				if (isSelected) {
					button.setSelectedIndex(i);
				}
			}
		}
	}

	
	public WmiCompositeDropDownButton(AbstractButton[] buttons) {
		this(buttons, 0);
	}
	
	public WmiCompositeDropDownButton(AbstractButton[] buttons, int selected) {
		initializeButtons(buttons, selected);
	}

	public WmiCompositeDropDownButton(String[] commands) {
		this(commands, 0);
	}

	
	public WmiCompositeDropDownButton(String[] commandNames, int selected) {
		this(commandNames, selected, WmiCommand.ICON_SIZE_SMALL);
	}

	public WmiCompositeDropDownButton(String[] commandNames, int selected, int buttonSize) {
		commands = getCommands(commandNames);
		AbstractButton[] buttons = getButtons(commands, buttonSize);
		initializeButtons(buttons, selected);
	}

	private void initializeButtons(AbstractButton[] buttons, int selected) {
		JMenuItem item;

		this.buttons = buttons;
		this.menu = new JMenu();
		this.group = new ButtonGroup();
		
		for (int i = 0; i < buttons.length; i++) {
			item = createMenuItem(buttons[i], i);
			menu.add(item);
		}
		
		// The inherited popupMenu field is pointed at the menu's own popup, which holds the items
		// just added.
		popupMenu = menu.getPopupMenu();

		popupMenu.addPopupMenuListener(new DropDownMenuPopupListener());
		
		// Clicking the button itself triggers the selected item unless the popup is showing
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!popupMenu.isVisible()) {
					doClickAtIndex(getSelectedIndex());
				}
			}
		});
		
		// This runs last because it needs the buttons and menu items already in place. An
		// out-of-range selected index throws here.
		setSelectedIndex(selected);
	}
	
	
	public void addMenuListener(MenuListener l){
		if (menu != null) {
			menu.addMenuListener(l);
		}
	}
	
	public void removeMenuListener(MenuListener l){
		if(menu != null) {
			menu.removeMenuListener(l);
		}
	}
	
	/**
	 * Nothing is clicked here. The method records the index, copies that button's icons and
	 * tooltip onto this button and checks its menu item; the ButtonGroup then unchecks the others.
	 * The index must be valid for both the buttons and the menu items.
	 */
	public void setSelectedIndex(int i){
		selectedIndex = i;
		setIconIndex(i);
		setToolTipText(buttons[i].getToolTipText());
		JMenuItem item = menu.getItem(i);
		item.setSelected(true);
	}
	
	
	/**
	 * Buttons are matched by identity, and one not in the array leaves the selection unchanged.
	 */
	public void setSelectedButton(AbstractButton b){
		if(buttons == null){
			return;
		}
		
		for(int i=0; i < buttons.length; i++){
			if(buttons[i] == b){
				setSelectedIndex(i);
				return;
			}
		}
	}
	
	public void showButtonAtIndex(int index, boolean show){
		menu.getItem(index).setVisible(show);
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	public AbstractButton getButtonAtIndex(int i) {
		return (buttons != null) ? buttons[i] : null;
	}
	
	public AbstractButton getSelectedButton(){
		return (buttons != null) ? buttons[selectedIndex] : null;
	}
	
	/**
	 * The click is queued with invokeLater, so it runs after the current event has finished, while
	 * the selection changes at once. For example, with index 0 selected, choosing item 2 shows
	 * button 2's icon immediately and fires its action on a later event.
	 */
	public void doClickAtIndex(int index) {
		if(buttons == null){
			return;
		}
		
		final int fi = index;
		Runnable r = new Runnable() {
			public void run(){
				buttons[fi].doClick();
			}
		};
		
		SwingUtilities.invokeLater(r);
		
		if(index != getSelectedIndex()){
			setSelectedIndex(index);
		}
	}
	

	
	/**
	 * All references are dropped, so afterwards the getters return null and the selection methods
	 * must not be called.
	 */
	public void dispose() {
		super.dispose();
		group = null;
		
		if(menu != null) {
			menu.removeAll();
		}
		menu = null;
		
		if(buttons != null) {
			Arrays.fill(buttons, null);
		}
		buttons = null;
	}
	
	private void setIconIndex(int i){
		AbstractButton b;
		if(buttons == null){
			return;
		}
		b = buttons[i];
		setIcon( b.getIcon() );
		setDisabledIcon( b.getDisabledIcon() );
		setPressedIcon( b.getPressedIcon() );
	}
	
	
	/**
	 * The icon and text are copied once, so later changes to the button do not reach its item.
	 */
	private JMenuItem createMenuItem(AbstractButton b, int i){
		JCheckBoxMenuItem item = new JCheckBoxMenuItem();

		item.setIcon( b.getIcon() );
		item.setText( b.getText() );
		
		item.addActionListener(new DropDownMenuSelectionListener(i));
		group.add( item );
		return item;
	}
	
	private static WmiCommand[] getCommands(String[] names) {
		WmiCommand[] commands = new WmiCommand[ names.length ];
		
		for(int i = 0; i < names.length; i++) {
			commands[i] = WmiCommand.getCommandProxy(names[i]);
		}
		
		return commands;
	}
	
	
	private static AbstractButton[] getButtons(WmiCommand[] commands, int size) {
		AbstractButton[] buttons = new AbstractButton[ commands.length ];
		
		for(int i = 0; i < commands.length; i++) {
			// A plain JButton stands in for a missing command so that indexes stay aligned with
			// the names.
			buttons[i] = (commands[i] != null) ? commands[i].createButton(size) : new JButton();
		}
		
		return buttons;
	}

	private class DropDownMenuPopupListener implements PopupMenuListener {
		public void popupMenuCanceled(PopupMenuEvent e) {
			repaint();
		}
			
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			repaint();
		}
			
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			if (menu == null | commands == null) {
				return;
			}
				
			// Each command's enabled state is re-read every time the popup opens. This relies on
			// commands having one entry per menu item.
			for (int i = 0; i < menu.getItemCount(); i++) {
				if (commands[i] != null) {
					menu.getItem(i).setEnabled(commands[i].isEnabled());
				}
			}
		}
	}
	
	private class DropDownMenuSelectionListener implements ActionListener {
		private int index;
		
		private DropDownMenuSelectionListener(int i){
			index = i;
		}
		
		public void actionPerformed(ActionEvent e){
			doClickAtIndex(index);
		}
	}
}
