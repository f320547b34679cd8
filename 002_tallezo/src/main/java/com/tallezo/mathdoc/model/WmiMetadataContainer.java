package com.tallezo.mathdoc.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * WmiMetadataContainer is an MDGS abstraction containing name value pairs.  The
 * name value pairs appear in the metadata block of a document or obey structural
 * rules to exist only in the MW6 (mws) XML basic document format.
 */
public abstract class WmiMetadataContainer implements Comparable
{        
    /**
     * Copies made without duplicateIDs are given this id, so several such copies share it until
     * setId is called.
     */
    public static final String INVALID_ID = "<invalid>";
    /**
     * Stands in for a null or empty name and for an attribute added with a null value.
     */
    public static final String DEFAULT_NAME = "<default>";

    public static final String ID_TAG = "id";
    public static final String CATEGORY_TAG = "category";
    public static final String NAME_TAG = "name";
    public static final String VALUE_TAG = "value";
    
    /*
     * Merge actions used by mergeAttributesFromSource(WmiMetadataContainer, int).
     */
    public static final int MERGE_CANCEL_ACTION = 0;
    public static final int MERGE_NO_ATTRIBUTE_CHANGE = 1;
    public static final int MERGE_ADD_MISSING = 2;
    public static final int MERGE_REPLACE_WITH_DEFAULTS = 3;
    public static final int MERGE_OVERWITE_ALL = 4;
    
    /*
     * Utility functions for dealing with metadata...
     */
    public static String getMetadataSafeString(String in)
    {
        // Only null and the empty string are replaced; a whitespace-only string such as " " is
        // returned unchanged.
        String out = in; // Input
        
        if (out != null)
        {
            if (out.length() == 0)
            {
                out = DEFAULT_NAME;
            }
        }
        else
        {
            out = DEFAULT_NAME;
        }
        
        return out;
    }
    
    // The category id and friendly name...
    private String id = null;
    private String name = null;

    // Also need a hash storing the attributes map...
    private HashMap valueMap = null;
    
    /**
     * Constructor from full description of the ID.
     * @param id - the id for this attribute map type object
     * @param name - the friendly name
     */
    public WmiMetadataContainer(String id, String name)
    {
        super();
        
        this.valueMap = new HashMap();
        // The id and name are stored as given, including null.
        this.id = id;
        this.name = name;
    }

    
    /**
     * Copy constructor for this class, to support the behaviour of deep copy without
     * clone.  The flag duplicateIDs, when false, will cause the constructor to give
     * the copy the invalid ID instead of the source's ID.
     * @param source - the source container to construct the instance by copy
     * @param duplicateIDs - copy the source's ID if true, use INVALID_ID otherwise
     */
    protected WmiMetadataContainer(WmiMetadataContainer source, boolean duplicateIDs)
    {
        super();
        
        if (duplicateIDs)
        {
            this.id = source.id;
        }
        else
        {
            this.id = INVALID_ID;
        }

        // The source name must not be null, because constructing a String from null throws
        // NullPointerException.
        this.name = new String(source.name);
        
        // Now map the attributes from the source to the new...
        this.valueMap = attributeMapDeepCopy(source.valueMap);
    }
    

    /**
     * toString returns the name of the container
     * @return the user-friendly name of the container
     */
    public String toString()
    {
        return this.getName();
    }


    
    /**
     * compareTo interface method
     */
    public int compareTo(Object o)
    {
        // Containers are ordered by friendly name using case-sensitive String order, so two
        // containers with different ids but the same name compare as equal. Both names must be
        // non-null.
        return this.toString().compareTo(o.toString());
    }
    

    
    /**
     * Getter for the category identifier.  The identifier exists 
     * solely for use in document metadata processing and storage.
     * @return the identifier of the category
     */
    public String getId()
    {
        return this.id;
    }
    

    /**
     * Setter for the identifier of the container.  The identifier is kept
     * separate from the user-friendly name, so the name can change without
     * breaking associations to the document attributes for this container.
     * @param id - the new associated ID string
     */
    public void setId(String id)
    {
        this.id = id;
    }
    

    /**
     * Getter for the user visible name of the category.  This is the
     * value that will appear presented to the user in the list views.
     * @return the container's friendly name
     */
    public String getName()
    {
        return this.name;
    }
    

    /**
     * Setter for the user visible representation of the category name
     * @param name - the new user-friendly name of the container
     */
    public void setName(String name)
    {
        this.name = name;
    }

    
    /**
     * addAttribute adds a new attribute name value pair to the container.  If
     * the attribute exists a new one is not added.  To replace the previous one,
     * first remove it then add a different attribute pair with the same name.
     * @param name - the name of the new attribute 
     * @param value - the value of the new attribute (pass in null for default)
     * 
     * @return true if the name value pair was added, false otherwise
     */
    public boolean addAttribute(String name, String value)
    {
        boolean attributeAdded = false;
        
        // An existing key is never overwritten here. A null value is stored as DEFAULT_NAME, so
        // getAttribute returns that string rather than null.
        if (!this.valueMap.containsKey(name))
        {
            if (value != null)
                this.valueMap.put(name, value);
            else
            {
                this.valueMap.put(name, DEFAULT_NAME);
            }

            attributeAdded = true;
        }
        
        return attributeAdded;
    }
    

    /**
     * Gets the value of the named attribute, if it exists, otherwise it returns null.
     * @param name - the name of the atribute to get the value from
     * @return the value if it exists, null otherwise
     */
    public String getAttribute(String name)
    {
        // Null means either that the key is absent or that changeAttribute stored null for an
        // existing key.
        return (String)this.valueMap.get(name);
    }
    
    
    /**
     * Removes the name value pair from the attribute map, and returns true, if and
     * only if the pair exists in the map.  Otherwise it returns false.
     * @param name - the name of the attribute to remove.
     * @return true if the attribute was removed, false otherwise
     */
    public boolean removeAttribute(String name)
    {
        boolean attributeRemoved = false;
        
        if (this.valueMap.containsKey(name))
        {
            this.valueMap.remove(name);
            attributeRemoved = true;
        }
        
        return attributeRemoved;
    }


    /**
     * Clears the whole map of values, does nothing if the valueMap is already empty
     */
    public void removeAllAttributes()
    {
        this.valueMap.clear();
    }
    
    
    /**
     * Renames the attribute from oldname to newname, but only if it exists.
     * @param oldName - the name of the exisiting attribute
     * @param newName - the name of the new attribute
     * @return true if the attribute was renamed, false otherwise
     */
    public boolean renameAttribute(String oldName, String newName)
    {
        boolean attributeRenamed = false;
        
        // An existing newName is overwritten. For example, {a=1, b=2} renamed from a to b becomes
        // {b=1}.
        if (this.valueMap.containsKey(oldName))
        {
            Object value = this.valueMap.get(oldName);
            this.valueMap.remove(oldName);
            this.valueMap.put(newName, value);
            
            attributeRenamed = true;
        }
        
        return attributeRenamed;
    }
    

    /**
     * Changes an attribute value, optionally adding the attribute if it is missing
     * @param name - the name of the attribute
     * @param newValue - the new value of the attribute
     * @param addIfNecessary - adds the attribute if it is missing from the map
     * @return true if the attribute value was changed, false otherwise
     */
    public boolean changeAttribute(String name, String newValue, boolean addIfNecessary)
    {
        boolean attributeChanged = false;
        
        // A missing key added through addAttribute gets DEFAULT_NAME for a null value, while an
        // existing key stores null as given. The result is true even when the new value equals the
        // old one.
        if (!this.valueMap.containsKey(name))
        {
            if (addIfNecessary)
            {
                attributeChanged = this.addAttribute(name, newValue);
            }
        }
        else
        {
            this.valueMap.put(name, newValue);
            attributeChanged = true;
        }
        
        return attributeChanged;
    }
    

    /**
     * Merges attributes using the merge actions defined by the
     * static variables in this class.  It switches the call to one of the
     * merge methods based on the 'how' case.
     * @param source - source for the attribute copy
     * @param how - one of the constants in the file defining what merge means
     */
    public void mergeAttributesFromSource(WmiMetadataContainer source, int how)
    {
        // MERGE_CANCEL_ACTION, MERGE_NO_ATTRIBUTE_CHANGE and any unknown value fall through and
        // leave the attributes unchanged.
        switch (how)
        {
            case WmiMetadataContainer.MERGE_REPLACE_WITH_DEFAULTS:
            {
                this.mergeAttributesFromSource(source, true);
                break;
            }
            case WmiMetadataContainer.MERGE_ADD_MISSING:
            {
                this.mergeAttributesFromSource(source, false);
                break;
            }
            case WmiMetadataContainer.MERGE_OVERWITE_ALL:
            {
                this.replaceAttributesFromSource(source);
                break;
            }
        }
    }
    
    
    /**
     * Replaces the previous attribute map with a copy of the source's map.
     * @param source - the source to copy from
     */
    protected void replaceAttributesFromSource(WmiMetadataContainer source)
    {
        // The map object itself is replaced, so keys absent from the source are dropped. Key sets
        // obtained earlier from getAttributeKeySet keep reflecting the old map.
        this.valueMap = WmiMetadataContainer.attributeMapDeepCopy(source.valueMap);
    }
    
    
    /**
     * Loads the attributes found in the source container of metadata and merges their definitions
     * with those of this instance.
     * @param source - the source container of mdgs
     * @param replace - replaces the values of updated keys if true
     *                  
     *                  if false, only keys not already used in the container are added
     */
    protected void mergeAttributesFromSource(WmiMetadataContainer source, boolean replace)
    {
        // Keys present only in this container are always kept. For example, with this {a=1, b=2}
        // and source {b=9, c=3}, replace gives {a=1, b=9, c=3} and no replace gives {a=1, b=2,
        // c=3}. Source entries with a null key or a null value are skipped.
        Iterator si = source.valueMap.keySet().iterator();
        while (si.hasNext())
        {
            Object srcObj = si.next();
            String srcKey = (srcObj != null) ? srcObj.toString() : null;
            if (srcKey != null)
            {
                Object srcValueObj = source.valueMap.get(srcKey);
                String srcValue = (srcValueObj != null) ? srcValueObj.toString() : null;
                if (srcValue != null)
                {
                    boolean haveMatch = this.valueMap.containsKey(srcKey);
                    if (haveMatch && replace)
                    {
                        this.changeAttribute(srcKey, srcValue);
                    }
                    else if (!haveMatch)
                    {
                        // If we have no match, we always add...
                        this.addAttribute(srcKey, srcValue);
                    }
                }
            }
        }
    }
    
    
    /**
     * Changes an attribute value, and does not add if the key is missing from the map
     * @param name - the name of the attribute
     * @param newValue - the new value of the attribute
     * @return true if the attribute value was changed, false otherwise
     */
    public boolean changeAttribute(String name, String newValue)
    {
        return this.changeAttribute(name, newValue, false);
    }
    
    
    /**
     * @return the interface object for the set "view" of the whole attribute key set
     */
    public Set getAttributeKeySet()
    {
        // This is the map's live view, not a copy, so removing a key through it removes the
        // attribute.
        return this.valueMap.keySet();
    }
    
    
    /**
     * @return the number of attributes in this container's query-able map
     */
    public int getAttributeCount()
    {
        return this.valueMap.size();
    }
    
    
    /*
    Utility static method...
    */
    protected static HashMap attributeMapDeepCopy(HashMap source)
    {
        HashMap mapCopy = new HashMap();
        
        Iterator i = source.keySet().iterator();
        while (i.hasNext())
        {
            // Keys and values must be Strings; any other type throws ClassCastException. The
            // String objects are shared, which is enough because Strings cannot change.
            String attrName = (String)i.next();
            String attrValue = (String)source.get(attrName);
            mapCopy.put(attrName, attrValue);
        }
        
        return mapCopy;
    }
    
    
}
