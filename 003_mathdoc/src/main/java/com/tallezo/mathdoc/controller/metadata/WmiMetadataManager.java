package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.model.WmiMetatagCategory;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds one document's metatags, keyed by id, and its categories, keyed by name. Generated ids are
 * decimal strings taken from a counter, and the document attribute tag uses the fixed id "0".
 */
public class WmiMetadataManager {

	public static final int VISIBILITY_OFF = 0;
	public static final int VISIBILITY_ROLLOVER = 1;
	public static final int VISIBILITY_ON = 2;
	

	private WmiMathDocumentModel myModel = null;
	private HashMap<String, WmiMetatagCategory> categoryMap = new HashMap<String, WmiMetatagCategory>();
	protected HashMap<String, WmiMetatag> tagMap = new HashMap<String, WmiMetatag>();
	private long nextTagId = 1;

    private boolean defaultCategorySetModified;
	private int decoratorVisibility = VISIBILITY_OFF;
	private boolean popupVisibility = false;
	
	// Each document has an attribute set which stores document level attributes.
	// This metatag is the handle on the attribute set.
	public static final String DOC_ATTRIBUTE_TAG = "0";
	
	/**
	 * Construct a meta tag manager for the specific document model.
	 *
	 * @param model The WmiMathDocumentModel that will use the metatag manager.
	 */
	public WmiMetadataManager(WmiMathDocumentModel model) {
		super();
		
		myModel = model;
		// createCategory sets the modified flag, so the flag is cleared on the next line. This way
		// a new manager with only "<default>" does not report metadata to save.
		createCategory("<default>");
        defaultCategorySetModified = false;
	}

	/**
	 * Delete all tables of tags, categories (the default one too) and counters.
     * This models an empty document model.
	 */
	public void clearAllTables() {
        // clear all data tables
		categoryMap.clear();
		// Every category is removed here, including "<default>", and nothing here recreates it.
		tagMap.clear();
		
        // reset counter
        nextTagId = 1;
        // After clearing, the manager counts as unmodified until a category or tag is added.
        defaultCategorySetModified = false;
    }

    /**
     * Get the next unique tag id.
     *
     * @return The next available tag id as a String.
     */
	public synchronized String getNextTagId() {
		String nextId = null;
		
        // find next unique id
		do {
			// The counter is pre-incremented, so starting from 1 the first id handed out is "2".
			// Ids already stored are skipped: with "2" and "3" present, "4" is returned and the
			// counter is left at 4.
			nextId = Long.toString(++nextTagId);
		} while (tagMap.containsKey(nextId));

		return nextId;
	}

	/**
	 * reset the metatag id counter.  This will reset the counter to one. Use with caution.
	 */
	public synchronized void resetNextTagId() {
		// After a reset, getNextTagId still skips ids present in tagMap, so generated ids never
		// collide with stored tags.
		nextTagId = 1;
	}
	
	/**
	 * Create a new metatag with a unique Id.  This can be used when creating a metatag in a model.
	 *
	 * @param category The tag's category.
	 * @param value The tag's value.
	 * @param id The tag's id. Usually obtained via the getNextTagId() method.
	 *
	 * @return The newly created WmiMetatag.
	 */
	public WmiMetatag createMetatag(String id, String category, String value) {
        // Create and store metatag
		WmiMetatag newTag = null;
		String id_new = id;
		// A null id means "generate one".
		if (id == null) {
			id_new = getNextTagId();
		}
		// If the id is already stored, nothing is created or replaced and null is returned.
		if (!tagMap.containsKey(id_new)) {
			newTag = new WmiMetatag(id_new, category, value);
	
        	tagMap.put(id_new, newTag);

        	// Maintain nextTagId invariant
			try {
				// Raise the counter past numeric ids supplied by the caller. For example, storing
				// "40" sets the counter to 40, so the next generated id is "41". Non-numeric ids
				// and ids outside int range are ignored here, and getNextTagId's lookup still
				// prevents clashes with them.
				int idn = Integer.parseInt(id_new);
				nextTagId = Math.max(idn, nextTagId);
			} catch (NumberFormatException nfe) {
				// this is only for ids that are numbers, and does not affect ids that are anything else
			}
		}
	
		return newTag;
	}

	public WmiMetatag createMetatag(String category, String value) {
		return (createMetatag(null, category, value));
	}

	/**
	 * Create a default metatag.
	 *
	 * @return The newly created WmiMetatag.
	 */
	public WmiMetatag createMetatag() {
		return (createMetatag(null, "<default>", "<default>"));
	}
	
	public WmiMetatag duplicateMetatag(String id) {
		WmiMetatag tag = null;
		
		// Returns null when the id is null or not stored.
		WmiMetatag current = findMetatag(id);
		if (current != null) {
			tag = duplicateMetatag(current);
		}
		
		return tag;
	}
	
	/**
	 * Create a new metatag with a unique Id by duplicating existing Metatag
	 * <p>
	 * It is also used by duplicateMetatag(String id) to re-use some validation code.
	 *
	 * @param current The metatag to be duplicated.
	 * @return A duplicate WmiMetatag with new Id.
	 */
	public WmiMetatag duplicateMetatag(WmiMetatag current) {
		WmiMetatag tag = null;

		// Null input yields null. The copy gets a fresh id before it is stored, so the original
		// entry is never overwritten.
		if (current != null) {
			// Create duplicate tag
			tag = (WmiMetatag)current.copyTag();
	
			// Assign a new Id associated only with this model branch
			tag.setId(getNextTagId());
			
	        // Store metatag
			tagMap.put(tag.getId(), tag);
		}
		
		return tag;
	}

	/**
	 * Retrieve an existing metatag based on its id.
	 *
	 * @param id The metatag's unique id.
	 *
	 * @return A reference to a WmiMetatag if found, or null otherwise.
	 */
	public WmiMetatag findMetatag(String id) {
		WmiMetatag existing = null;

		// Lookup with a null id returns null.
		if (id != null) {
			existing = (WmiMetatag) tagMap.get(id);
		}
		
		return existing;
	}
	
	/**
	 * Delete an existing metatag.
	 *
	 * @param t The WmiMetatag to delete.
	 */
	public void deleteMetatag(WmiMetatag t) {
		// t must be non-null because its id is read unconditionally.
		if (tagMap.containsKey(t.getId())) {
            tagMap.remove(t.getId());
		}
	}
	
	/**
	 * Remove all metatags.
	 */
	public void deleteAllMetatags() {
        tagMap.clear();
	}

	/**
	 * Scans the model for {@link WmiModelTag#METATAG_WRAPPER} nodes, and strips out any tags that are not referenced in the document.
	 * The document attribute tag is never removed.
	 */
	public void purgeUnusedTags() {
		// Collects the ids referenced by metatag wrapper nodes, searching under a read lock.
		Vector<String> usedTags = new Vector<String>();
		Iterator<String> iter;
		// If the read lock is not granted, nothing is purged.
		if (!WmiModelLock.readLock(myModel, true)) {
			return;
		} else {
			
			try {
       			for (WmiModel tag : WmiModelSearcher.searchDepthFirstForward(myModel, WmiModelSearcher.matchModelTag(WmiModelTag.METATAG_WRAPPER))) {
       				usedTags.add(((WmiMetatagWrapperModel)tag).getMetatagId());
       			}
			} catch (WmiNoReadAccessException ex) {
				WmiErrorLog.log(ex);
				return;
			} finally {
				// Unlocking in finally releases the lock even when the search throws.
				WmiModelLock.readUnlock(myModel);
			}
			
		}
		
		if (usedTags.size() > 0) {
			iter = tagMap.keySet().iterator();
			// Ids are gathered first and removed afterwards, so tagMap is not modified while its
			// key set is being iterated.
			ArrayList<String> idsToRemove = new ArrayList<String>();
			while (iter.hasNext()) {
				String id = (String)iter.next();
				if (!DOC_ATTRIBUTE_TAG.equals(id)) { // do not remove the document attribute tag
					if (!usedTags.contains(id)) {
						idsToRemove.add(id);
					}
				}
			}
			
			if (idsToRemove.size() > 0) {
				Iterator<String> removeIter = idsToRemove.iterator();
				while(removeIter.hasNext())  {
					// Each id came from tagMap's key set, so findMetatag returns a non-null tag
					// here.
					deleteMetatag(findMetatag((String)removeIter.next()));
				}
			} 
		} else {
			// When no references were found, all tags are cleared only if no document attribute
			// tag exists. If "0" is stored, nothing is removed.
			if (!tagMap.containsKey(DOC_ATTRIBUTE_TAG)) {
				tagMap.clear();
			}
		}
		
	}

	/**
	 * Create a unique metadata category.  The category will be stored for duplicate checking, but not associated
     * directly with a metatag.
	 *
	 * @param name The name of the category to be created.
	 * @return The newly created category, or null if it already existed.
	 */
	public WmiMetatagCategory createCategory(String name) {
		WmiMetatagCategory newCategory = null;
	
		if (!categoryMap.containsKey(name)) {
			newCategory = new WmiMetatagCategory(name);
        	categoryMap.put(name, newCategory);
		}
		// The flag is set even when the name already existed and nothing was added.
		defaultCategorySetModified = true;
		
		return newCategory;
	}

	/**
	 * Adds a new category to the list of categories.
	 *
	 * @param category - the category to be added.
	 * @return - true if the category was added.
	 */
	public boolean addMetatagCategory (WmiMetatagCategory category) {
		boolean success = false;
		
		// category must be non-null; an existing name keeps its old category and false is
		// returned.
		if (!categoryMap.containsKey(category.getName())) {
			categoryMap.put(category.getName(), category);
			success = true;
		}
		defaultCategorySetModified = true;
		
		return success;
	}
	
	/**
	 * Locate an existing metadata category.
	 *
	 * @param name The name of the category to find.
	 * @return The existing category, or null if no category was found.
	 */
	public WmiMetatagCategory findCategory(String name) {
		return categoryMap.get(name);
	}

	/**
	 * Get the category list.
     *
     * NOTE: This is NOT the actual category set, but rather a sorted copy.
	 *
	 * @return The TreeSet of category strings.
	 */
	public Set<String> getCategoryList() {
		// Sorted copy of the names; changing it does not affect the manager.
		return new TreeSet<String>(categoryMap.keySet());
	}
	
	/**
	 * Replace the current category list with a new list.
     *
     * NOTE: This can be used to perform a bulk update/replacement of categories.
	 *
	 * @param replaceCategories The list of categories.
	 */
	public void replaceCategoryList(HashMap<String,WmiMetatagCategory> replaceCategories) {
		// The given map itself is kept, not copied, so later changes by the caller show up here.
		// Callers can pass a map from getCategoryListCopy.
		categoryMap = replaceCategories;
		defaultCategorySetModified = true;
	}
	
	/**
	 * Returns a deep copy of the category list.  The copy can be worked on independently of
     * the original list.
	 * Useful for bulk update/replacement of categories.
	 *
	 * @return a copy of category list.
	 */
	public HashMap getCategoryListCopy() {
		HashMap collection = new HashMap();
		WmiMetatagCategory newCat;
		Iterator catIter = categoryMap.values().iterator();
		while (catIter.hasNext()) {
			// Each category is copied through its copy constructor and keyed by the copy's name.
			newCat = new WmiMetatagCategory((WmiMetatagCategory)catIter.next());
			collection.put(newCat.getName(), newCat);
		}
		return collection;
	}
	
	/**
	 * Get the sorted list of all metatag ids defined for the document.
	 *
	 * @return The TreeSet with all tag Ids added.
	 */
	public Set<String> getMetatagIdList() {
        // Ids sort as strings, so "10" comes before "2".
        return new TreeSet<String>(tagMap.keySet());
	}

    /**
     * Find if the metadata content for a document should be saved.
     * The metadata is considered modified if the category set changed or any metatag exists.
     *
     * @return True if the metadata has modifications that should be saved.
     */
    public boolean metadataWasModified() {
        // Any stored tag counts, including the document attribute tag.
        return defaultCategorySetModified || !tagMap.isEmpty();
    }

    /**
     * Get the current decorator visibility mode.
     *
     * @return The current visibility mode.
     */
	public int getDecoratorVisibility() {
		return decoratorVisibility;
	}
	
	/**
	 * Sets the visibility mode for metatags within the document.
	 *
	 * @param mode The mode to set.
	 */
	public void setDecoratorVisibility(int mode) {
    	// Only VISIBILITY_OFF, VISIBILITY_ROLLOVER and VISIBILITY_ON (0 to 2) are accepted.
    	if ((mode < VISIBILITY_OFF) || (mode > VISIBILITY_ON)) {
    		throw new IllegalArgumentException("Invalid decorator visibility specified: " + mode);
    	}
    	
		decoratorVisibility = mode;
	}

    /**
     * Determine if popup menus (activated by right clicking the mouse) are enabled.
     *
     * @return True if popup menus are enabled.
     */
	public boolean getPopupVisibility() {
		return popupVisibility;
	}
	
	/**
	 * Sets the popup visibility mode for right-click popups.
	 *
	 * @param visible Visibility mode to set.
	 */
	public void setPopupVisibility(boolean visible) {
		popupVisibility = visible;
	}
	
	/**
	 * Returns the model the metadata manager is working with.
     *
     * @return The WmiMathDocumentModel being tracked.
	 */
	public WmiMathDocumentModel getModel() {
		return myModel;
	}
}
