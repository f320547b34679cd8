package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.model.WmiMetatagCategory;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Serves as an intermediary between the UI and the actual model in charge of
 * storing the document metadata.  The manager keeps two lists, one of categories
 * that the document uses, and one of metatags. Each metatag has an ID and a
 * category and name.
 * 
 * Metatags are looked up by their ID, so the actual metatag content is kept
 * in just one place.
 */
public class WmiMetadataManager {

	/**
	 * Entries to the list of allowed values for decorator visibility.
	 * The default value is VISIBILITY_OFF.
	 */
	public final static int VISIBILITY_OFF = 0;
	/**
	 * Valid decorator visibility values run from VISIBILITY_OFF to VISIBILITY_ON, and
	 * setDecoratorVisibility rejects anything outside that range.
	 */
	public final static int VISIBILITY_ROLLOVER = 1;
	public final static int VISIBILITY_ON = 2;
	
	/**
	 * Document attribute metatags are stored in the Metadata Manager with an ID
	 * of "0".
	 */
	public final static String DOC_ATTRIBUTE_TAG = "0";

	// the model tree for whom we manage metadata
	private WmiMathDocumentModel myModel = null;
	
	// map of categories
	private HashMap categoryMap = new HashMap();  // keyed by Category Strings

	// map of ids to metatags
	protected HashMap tagMap = new HashMap(); // maps from id String to WmiMetatag
	
	// an integer for generating un-used ids, stored as "long"in memory
	private long nextTagId = 1;

	// category change indicator
	private boolean defaultCategorySetModified;
	
	// decorator visibility setting (default off)
	private int decoratorVisibility = VISIBILITY_OFF;
	
	// popup visibility setting (default off)
	private boolean popupVisibility = false;
		
	
	/**
	 * Create a new one for this model
	 * @param model
	 */
	public WmiMetadataManager(WmiMathDocumentModel model) {
		myModel = model;
		
		// create the default category
		createCategory( "<default>" );
		// createCategory always sets the flag, so it is cleared here and a fresh manager with only
		// the default category does not count as modified.
		defaultCategorySetModified = false;
	}

	
	/**
	 * This also removes the default category and sets the counter back to 1.
	 */
	public void clearAllTables() {
		categoryMap.clear();
		tagMap.clear();
		nextTagId = 1;
		defaultCategorySetModified = false;
	}
	
	
	/**
	 * Used to get the next un-used id for a tag.
	 * @return
	 */
	public synchronized String getNextTagId() {
		String id;
		
		// get next id by incrementing a long counter (could be longer than 32-bits)
		// and checking the string map of the returned string for uniqueness
		do {
			// Pre-increment, so the counter at 1 yields "2" first. Ids already in tagMap are
			// skipped: with "2" taken the result is "3". Because the counter starts at 1 and only
			// grows here, DOC_ATTRIBUTE_TAG "0" is never generated.
			id = Long.toString(++nextTagId);
		} while (tagMap.containsKey(id));

		return id;
	}
	
	
	/**
	 * Resets counter to Default value. Call before adding a bunch of tags.
	 */
	public synchronized void resetNextTagId() {
		// Lowering the counter cannot produce a duplicate, because getNextTagId skips any id
		// already in tagMap.
		nextTagId = 1;
	}
	
	
	/**
	 * Returns the next metatag object to use, or null if the id is already in use.
	 * 
	 * @param id - The ID to use, null to create a new unique one
	 * @param category - the category and name the new tag should have.
	 * @param name
	 * @return
	 */
	public WmiMetatag createMetatag(String id, String category, String name) {
	
		WmiMetatag tag = null;
		// A null id gets a generated one. An explicit id that is already present makes this return
		// null and leaves the stored tag untouched.
		String tagId = (id == null)?(getNextTagId()):(id);
		
		// don't create it if the id we got is already there
		if (!tagMap.containsKey(tagId)) {
			tag = new WmiMetatag(tagId, category, name);
			tagMap.put(tagId, tag);
			
			// keep our counter at least this high
			try {
				// Raises the counter to a numeric id taken from outside, so adding "7" makes the
				// next generated id "8". Ids that do not parse as an int leave the counter
				// unchanged.
				nextTagId = Math.max(Integer.parseInt(tagId), nextTagId);
			} catch (NumberFormatException nfe) {
				// ignore it, the tagId is expected to be a numeric string, but may
				// not be
			}
		}
		
		// pass it back
		return tag;
	}
	
	
	/**
	 * Returns the next metatag object to use.  
	 * 
	 * @param category - the category and name the new tag should have.
	 * @param name
	 * @return
	 */
	public WmiMetatag createMetatag(String category, String name) {
		return createMetatag(null, category, name);
	}
	
	
	/**
	 * Used to return a metatag with just the default values of being in the Default
	 * category and having the default name
	 * 
	 * @return
	 */
	public WmiMetatag createMetatag() {
		return createMetatag(null, "<default>", "<default>");
	}
	
	
	public WmiMetatag duplicateMetatag(String tagID) {
		WmiMetatag newTag = null;
		
		WmiMetatag oldTag = findMetatag(tagID);
		if (oldTag != null) {
			newTag = duplicateMetatag(oldTag);
		}
		
		return newTag;
	}
	
	
	public WmiMetatag duplicateMetatag(WmiMetatag source) {
		WmiMetatag newTag = null;
		
		if (source != null) {
			// copy the tag, not the ID
			newTag = source.copyTag();
			// The copy gets a fresh id, so the source tag keeps its own entry in tagMap.
			newTag.setId(getNextTagId());
			
			// save it
			tagMap.put(newTag.getId(), newTag);
		}
		
		return newTag;
	}
	
	
	public WmiMetatag findMetatag(String id) {
		WmiMetatag theTag = null;
		
		if (id != null) {
			theTag = (WmiMetatag)tagMap.get(id);
		}
		
		return theTag;
	}
	
	
	public void deleteMetatag(WmiMetatag tagToDelete) {
		// tagToDelete must not be null, since its id is read before the lookup.
		if (tagMap.containsKey(tagToDelete.getId())) {
			tagMap.remove(tagToDelete.getId());
		}
	}
	
	
	public void deleteAllMetatags() {
		tagMap.clear();
	}
	
	
	/**
	 * Removes all metatags that are not used by any metatag wrapper in our
	 * document model.  The document attribute tag is never removed.
	 */
	public void purgeUnusedTags() {
		// collect all metatag wrappers in our document model
		Vector modelList = new Vector();
		Vector usedIDs = new Vector();
	    boolean locked = WmiModelLock.readLock(myModel, true);
	    if (locked) {
	    	try  {    
	    		WmiModelUtil.collectModels(myModel, WmiModelTag.METATAG_WRAPPER, modelList);
	    		if (modelList.size() > 0) {
	    			Iterator i = modelList.iterator();
	    			while (i.hasNext()) {
	    				WmiMetatagWrapperModel m = (WmiMetatagWrapperModel)i.next();
	    				usedIDs.add(m.getMetatagId());
	    			}
	    		}
	    	} catch (WmiNoReadAccessException nrae) {
				WmiErrorLog.log(nrae);
				return;
	    	}
	    	finally {
	    		WmiModelLock.readUnlock(myModel);
	    	}
	    }
	    else {
	    	return;
	    }
		
	    
	    if (usedIDs.size() > 0) {
	    	Set listIDs = tagMap.keySet();
	    	Iterator ki = listIDs.iterator();
	    	// Ids are gathered first and removed in a second pass, because removing from tagMap
	    	// while iterating its keySet would break the iterator.
	    	Vector unusedTags = new Vector();
	    	
	    	while (ki.hasNext()) {
	    		String id = (String)ki.next();
	    		// The document attribute tag survives even when no wrapper refers to it.
	    		if (!DOC_ATTRIBUTE_TAG.equals(id)) {
		    		if (!usedIDs.contains(id)) {
		    			unusedTags.add(id);
		    		}
	    		}
	    	}
	    	
	    	if (unusedTags.size() > 0) {
	    		Iterator tag = unusedTags.iterator();
	    		while (tag.hasNext()) {
	    			// delete them now
	    			deleteMetatag(findMetatag(tag.next().toString()));
	    		}
	    	}
	    }
	    else {
	    	// we have no elements using tags, ATTRIBUTES EXCLUDED!!!!
	    	// clear the list, but make sure we keep attributes
	    	Object attributeTag = tagMap.get(DOC_ATTRIBUTE_TAG);
	    	tagMap.clear();
	    	if (attributeTag != null) {
	    		tagMap.put(DOC_ATTRIBUTE_TAG, attributeTag);
	    	}
	    }
	}
	
	
	/**
	 * Create a new category for the Metadata Manager to keep track of.
	 * Returns null if the category already exists.
	 * 
	 * @param name
	 * @return
	 */
	public WmiMetatagCategory createCategory(String name) {
	
		WmiMetatagCategory cat = null;
		
		// don't add the category if it is already there
		if (!categoryMap.containsKey(name)) {
			cat = new WmiMetatagCategory(name);
			categoryMap.put(name, cat);
		}
		
		// Set even when the name already existed and null is returned.
		defaultCategorySetModified = true;
		return cat;
	}
	
	
	/**
	 * Only adds unique categories.
	 * 
	 * @param cat
	 * @return
	 */
	public boolean addMetatagCategory(WmiMetatagCategory cat) {
		boolean success = false;
		
		// don't add the category if it is already there
		if (!categoryMap.containsKey(cat.getName())) {
			categoryMap.put(cat.getName(), cat);
			success = true;
		}
		
		defaultCategorySetModified = true;
		return success;
	}
	
	
	/**
	 * Looks up a category by its name.
	 * @param name
	 * @return
	 */
	public WmiMetatagCategory findCategory(String name) {
		return(WmiMetatagCategory)categoryMap.get(name);
	}

	
	/**
	 * returns the category list.  Useful for making a dropdown list of the categories
	 * @return
	 */
	public Set getCategoryList() {
		// A sorted copy, so callers get names in order and cannot change categoryMap through it.
		return new TreeSet(categoryMap.keySet());
	}
	
	
	/**
	 * Used to replace the category list after a merge categories operation
	 * 
	 * @param newList
	 */
	public void replaceCategoryList(HashMap newList) {
		// The given map itself is kept, not copied, so later changes by the caller show up here.
		categoryMap = newList;
		defaultCategorySetModified = true;
	}
	
	
	/**
	 * Returns a copy of our internal category list.
	 * 
	 * @return
	 */
	public HashMap getCategoryListCopy() {
		HashMap mapCopy = new HashMap();
		
		Iterator i = categoryMap.values().iterator();
		while (i.hasNext()) {
			// Each category is rebuilt with the copying constructor and keyed by its name, so the
			// result can be edited and later passed to replaceCategoryList.
			WmiMetatagCategory c = new WmiMetatagCategory((WmiMetatagCategory)i.next());
			mapCopy.put(c.getName(), c);
		}
		
		return mapCopy;
	}
	

	/**
	 * returns a set of the IDs we have, we expect that we will have to call the WmiMetatag
	 * that gets returned to ask for the stored category and the stored name.
	 * @return
	 */
	public Set getMetatagIdList() {
		return new TreeSet(tagMap.keySet());
	}
	
	
	/**
	 * True if the categories have been changed or any metatags exist.
	 * 
	 * @return
	 */
	public boolean metadataWasModified() {
		// Any tag at all, including the document attribute tag, counts as a modification.
		if ((defaultCategorySetModified == false) && (tagMap.isEmpty())) {
			return false;
		}
		
		return true;
	}
	
	
	public int getDecoratorVisibility() {
		return decoratorVisibility;
	}
	
	
	public void setDecoratorVisibility(int vis) {
		if ((vis < VISIBILITY_OFF) || (vis > VISIBILITY_ON)) {
			// illegal value, can't set
			throw new IllegalArgumentException("Invalid decorator visibility specified: " + vis);
		}
		else {
			decoratorVisibility = vis;
		}
	}
	
	
	public boolean getPopupVisibility() {
		return popupVisibility;
	}
	
	
	public void setPopupVisibility(boolean vis) {
		popupVisibility = vis;
	}
	
	
	/**
	 * Returns the model whose metadata we manage.
	 * 
	 * @return
	 */
	public WmiMathDocumentModel getModel() {
		return myModel;
	}
}
