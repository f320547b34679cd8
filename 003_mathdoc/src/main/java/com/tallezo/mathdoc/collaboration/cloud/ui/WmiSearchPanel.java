/*
 * Search and filter controls for the cloud message list: a text field for one-off searches and a
 * combo box of groups. The constructor fetches group names on a background thread and then runs
 * initialize on the event dispatch thread, which fills the combo and wires the listeners. Searches
 * also run on background threads, keep every result in searchResults, and send the page from
 * messagePanel.start to the panel. getPageOfSearchResults serves later pages from that list.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This is the main searching window for the cloud panel.
 * It contains both the filtering property and a search text for 
 * onetime custom searches.
 */
public class WmiSearchPanel extends JPanel {
	
	
	private static final long serialVersionUID = 1L;

	private static final int SEARCH_FIELD_LENGTH = 5;
	
	protected WmiCloudWrapper cloudWrapper;
	protected WmiMessagePanel messagePanel;
	
	protected JTextField searchField = new JTextField(SEARCH_FIELD_LENGTH);
	protected JComboBox filterCombo = new JComboBox();
	/**
	 * Written by worker threads and read from others, hence volatile; null after a plain group
	 * listing.
	 */
	private volatile List<Message> searchResults = null;
	
	public WmiSearchPanel(final WmiMessagePanel messagePanel, final WmiCloudWrapper cWrapper) {
		super();
		this.messagePanel = messagePanel;
		this.cloudWrapper = cWrapper;
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(2, 2, 4, 2)));
		setLayout(new BorderLayout(0,2));
		this.add(searchField, BorderLayout.NORTH);
		add(filterCombo, BorderLayout.SOUTH);
		
		// getGroups runs off the caller's thread, and its result is used only inside invokeLater,
		// so the Swing setup happens on the event dispatch thread.
		Runnable r = new Runnable() {
			public void run() {
				final List<String> l = cWrapper.getGroups();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						initialize(l);
					}
				});
			}
		};
		new Thread(r).start();
	}
	
	//run by the event dispatch thread after groups load
	public void initialize(List<String> l) {
		assert SwingUtilities.isEventDispatchThread();
		
		messagePanel.initializeWatermark(searchField, WmiCloudResources.SEARCH_WATERMARK_VALUE); 
		searchField.setToolTipText(WmiCloudResources.SEARCH_TIP_VALUE);
		searchField.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent e) {
				messagePanel.start = 0;

				searchAndDisplayResults(getSelectedGroup());
			}
		});				 
		addItemsToFilterCombo( l );
		
		filterCombo.setToolTipText(WmiCloudResources.FILTER_TIP_VALUE);
		filterCombo.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				filter();
			}
		});
	}
	
	protected void addItemsToFilterCombo(List<String> l) {
		DefaultComboBoxModel dcm = null;
		if( l != null ) {
			if( !messagePanel.isLoggedIn() ) {
				// This removes the entry from the caller's list itself, so only logged-in users
				// are offered the private group.
				l.remove("private");
			}
			dcm = new DefaultComboBoxModel( l.toArray() );
		} else {
			dcm = new DefaultComboBoxModel();
		}
		filterCombo.setPreferredSize( new Dimension(0, filterCombo.getPreferredSize().height) );
		filterCombo.setModel( dcm );
	}

	protected JTextField getSearchField() {
		return searchField;
	}
	
	protected JComboBox getFilterCombo() {
		return filterCombo;
	}
	
	protected void filter() {
		messagePanel.updateOnEDT(getSelectedGroup(), true);
	}
	
	protected String getSelectedGroup() {
		// With no selection, such as before the combo is filled, the group falls back to public.
		String result = "public";
		if (filterCombo.getSelectedItem() != null) {
			result = filterCombo.getSelectedItem().toString();
		}
		return result;
	}
	
	public void setEnabled(boolean b) {
		searchField.setEnabled(b);
	}
	
	protected void searchAndDisplayResults(final String group) {
		
		// Both values are read here on the calling thread, before the worker starts, so the worker
		// never reads the text field.
		final boolean isSearchText = messagePanel.isSearchText();
		final String searchTerm = searchField.getText();
		
		Runnable r = new Runnable() {
			public void run() {
				List<Message> messages = null;
				// Search with search engine
				if(isSearchText) {
					searchResults = search(searchTerm, group);
					// From the page shown: a new search has set start to 0, a refresh keeps the page,
					// or goes back to the first page when the results no longer reach past its start.
					if (searchResults.size() <= messagePanel.start) {
						messagePanel.start = 0;
					}
					// Example: with start 10 and only 4 results, start resets to 0 and all 4 are
					// passed on; with 25 results the sublist holds items 10 to 24.
					messages = searchResults.subList(messagePanel.start, searchResults.size());
				} else {
					searchResults = null;
					// Otherwise just list the group
					messages = cloudWrapper.getList(group, WmiMessageTable.MESSAGES_IN_TABLE + 1, 0);
				}

				messagePanel.updateTableOnEDT(messages);
			}
		};
		// Disabled before the worker starts, so Enter cannot launch a second search meanwhile;
		// nothing here enables it again.
		searchField.setEnabled(false);
		// Search functionality must be run in a separate thread to avoid freezing event dispatch thread
		new Thread(r).start();

	}
	
	protected List<Message> getAllSearchResults() {
		return searchResults;
	}
	
	protected List<Message> getPageOfSearchResults(final String group, boolean isSearchText,
			final String searchTerm) {
		List<Message> listToDisplay = new ArrayList();
		
		// The cached list serves the page when it holds a full page from start (start 10 needs at
		// least 20). Otherwise a text search runs again, and with no search text an empty list is
		// returned. Expects an earlier search to have filled searchResults.
		if(searchResults.size() >= messagePanel.start + WmiMessageTable.MESSAGES_IN_TABLE) {
			listToDisplay = searchResults.subList(messagePanel.start, searchResults.size());
		} else if(isSearchText){
			searchResults = search(searchTerm, group);
			if (searchResults.size() <= messagePanel.start) {
				messagePanel.start = 0;
			}
			listToDisplay = searchResults.subList(messagePanel.start, searchResults.size());
		}
		return listToDisplay;
	}
	
	protected List<Message> search(final String query, final String group) {
		// A blocking cloud call; with assertions on, calling it from the event dispatch thread
		// fails.
		assert !SwingUtilities.isEventDispatchThread();
		return cloudWrapper.search(query,group);
	}

}
