package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * An implementation of interface <code>WmiAttributeSet</code> which preserves
 * static ordering of the canonical list of attributes represented in this
 * set through the use of an array of keys used to access the attributes
 * in the set.  In general, the recommended implementation of this
 * attribute set involves subclassing to create a profile specific to
 * an application so as to permit fast access of the values coupled to
 * each key.  Since the application itself knows which keys are 
 * most appropriate in the context of its structures, this implementation
 * allows a subclass implementation to provide a fast value lookup.
 *
 */
public abstract class WmiAbstractArrayAttributeSet implements WmiAttributeSet, Cloneable {

    /**
     * Creates a composite <code>WmiAttributeKey[]</code>
     * from two other arrays of <code>WmiAttributeKey</code>s.
     *
     * @param keysA  the initial set of keys
     * @param keysB  the set of other keys appended after A
     * @return  a composite key set holding the keys of A followed by the keys of B
     */
    protected static WmiAttributeKey[] createExtendedKeySet(WmiAttributeKey[] keysA, WmiAttributeKey[] keysB) {
        // The result holds A then B; for example, 3 keys in A and 2 in B give 5 slots, with B at
        // indices 3 and 4. A null array throws NullPointerException.
        int length = keysA.length + keysB.length;
        WmiAttributeKey[] keys = new WmiAttributeKey[length];
        System.arraycopy(keysA, 0, keys, 0, keysA.length);
        System.arraycopy(keysB, 0, keys, keysA.length, keysB.length);

        return keys;
    }

    public abstract HashMap getCache();

    /**
     * Returns an equal instance shared through the cache, registering this
     * instance if no equal one is cached yet.
     */
    public WmiAbstractArrayAttributeSet pack() {
        WmiAbstractArrayAttributeSet temp = null;
        // The cache is keyed by the set itself, so equal instances must also hash equally for
        // sharing to work.
        HashMap cache = this.getCache();
        if(cache != null)
        {
            temp = (WmiAbstractArrayAttributeSet)cache.get(this);
            if(temp == null)
            {
                // The first instance seen for a given content becomes the shared one; later equal
                // instances are dropped in its favour.
                cache.put(this, this);
            }
        }
        if(temp == null)
        {
            // With no cache, or on a first registration, the caller gets this same instance back;
            // otherwise callers must use the returned one, not this.
            temp = this;
        }
           
        return temp;
    }
    /**
     * Adds an attribute to the set.  If key is a <code>WmiAttributeKey</code>
     * then the associated invokability of a call to its set method
     * associates the given <code>value</code> with the given
     * key.
     *
     * @param key  the attribute's index; can be an <code>Object</code>
     *        that converts to a unique string or the attribute's key
     * @param value  the attribute value
     */
    public void addAttribute(Object key, Object value) {
        // A key object writes directly, even if it is not among getKeys(); any other key is
        // resolved by name, and unknown names are silently ignored.
        if (key instanceof WmiAttributeKey) {
            WmiAttributeKey akey = (WmiAttributeKey)key;
            akey.setValue(this, value);
        }
        else if(key != null) {
            WmiAttributeKey akey = locateKey(key);
            if (akey != null) {
                akey.setValue(this, value);
            }
        }
    }

    /**
     * Adds a set of attributes to this set of attributes.
     *
     * @param keys  the attribute keys; may be null
     * @param attributes  the values of the attributes; may be null
     **/
    public void addAttributes(Object[] keys, Object[] attributes) {
        // A null or length mismatch adds nothing at all, rather than a partial set.
        if (keys == null || attributes == null || keys.length != attributes.length) {
            return;
        }
        for (int i = 0; i < keys.length; i++) {
            addAttribute(keys[i], attributes[i]);
        }
    }

    /**
     * Adds all the attributes from the specified WmiAttributeSet into
     * this WmiAttributeSet.
     *
     * @param addSet  the attribute set from which to add the
     *        attributes
     */
    public void addAttributes(WmiAttributeSet addSet) {
        // get the keys of the set to be added
        Enumeration e = (addSet != null) ? addSet.getAttributeNames() :
                null;
        if (e == null) {
            return;
        }
        // add each key-value pair to our association list
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key instanceof WmiAttributeKey) {
                WmiAttributeKey ka = (WmiAttributeKey)key;
                // A key from the other set is matched to this set's own key through its string
                // form; the value is read with the foreign key and written with the local one.
                WmiAttributeKey ak = locateKey(key.toString());
                if (ak != null) {
                    Object value = ka.getValue(addSet);
                    ak.setValue(this, value);
                }
            }
            else {
                // Names that resolve to no key in this set are skipped.
                WmiAttributeKey ka = locateKey(key);
                if (ka != null) {
                    Object value = addSet.getAttribute(ka);
                    ka.setValue(this, value);
                }
            }
        }
    }

    /**
     * Returns a clone of this WmiAttributeSet.
     * @return the copy; null if cloning fails
     */
    public WmiAttributeSet copyAttributes() {
        WmiAttributeSet copy = null;
        try {
            // The result is null only when clone throws; callers must handle that.
            copy = (WmiAttributeSet)clone();
        } catch (CloneNotSupportedException cnse) {
            WmiErrorLog.log( cnse );
        }
        return copy;
    }

    /**
     * Returns the value of the given attribute in the set.
     * If key is a <code>WmiAttributeKey</code> then the resulting
     * invokability of a call to its <code>get</code> method, if one
     * exists, gets the given <code>value</code> associated with this
     * key.
     *
     * @param key  the attribute's index; can be an <code>Object</code>
     *        that converts to a unique string or the attribute's key
     */
    public Object getAttribute(Object key) {
        // find the object that defines this attribute's
        // name and return the value.
        Object value = null;
        if(key != null) {
            WmiAttributeKey akey = locateKey(key);
            // The instanceof test also covers a null result from locateKey.
            value = (akey instanceof WmiAttributeKey)?akey.getValue(this):null;
        }
        return value;
    }

    /**
     * Indicates whether the given attribute is in this set.
     *
     * @param key  the attribute's index; can be an <code>Object</code>
     *        that converts to a unique string or the attribute's key
     * @return true if this set includes this attribute
     */
    public boolean hasAttribute(Object key) {
        // True means the name belongs to this set's keys, not that a value has been stored for it.
        WmiAttributeKey akey = locateKey(key);
        if(akey != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of attributes in the set.
     * @return  the number of attributes represented in this set
     */
    public int getAttributeCount() {
        int ret=0;
        WmiAttributeKey[] element = getKeys();
        if (element != null) {
            // Counts keys, whether or not each one holds a value.
            ret = element.length;
        }
        return ret;
    }

    /**
     * Returns an enumerator of all the attributes in the set.
     *
     * @return an enumerator whose elements represent all attribute
     *         keys in this set
     */
    public Enumeration getAttributeNames() {
        // Each call builds a fresh enumeration over the keys as they are at that moment.
        return new WmiArrayAttributeEnumeration();
    }
    
    /**
     * Returns the array of keys used in this implementation of
     * WmiAttributeSet.
     * @return  the array of keys; can be <code>null</code>
     */
    public abstract WmiAttributeKey[] getKeys();

    /**
     * Returns a key map.  This method returns the application-specific
     *  hashmap set by an earlier call of #setKeyMap, or null if the
     *  key map has not been set.
     *
     * @return the application-specific key map defined; can be <code>null</code>
     */
    protected abstract HashMap getKeyMap();

    /**
     * Sets the map from attribute names to keys used to locate keys.
     *
     * Note : Assignment is done by reference.
     *
     * @param map  the application-specific map of keys
     */
    protected abstract void setKeyMap(HashMap map);
    
    /**
     * Locates a key by looking up the string form of <code>ref</code> in the
     * key map, building the map from the attribute names of the keys if it
     * has not been set yet.
     * @param ref  a reference that may represent itself as
     * a unique key string to this implementation
     * @return the key if one can be found to represent the <code>ref</code>;
     * <code>null</code> indicates that no key was found
     * corresponding to the given <code>ref</code>
     */
    public WmiAttributeKey locateKey(Object ref) {
        WmiAttributeKey key = null;
        HashMap keymap = getKeyMap();
        // The map is built once, on the first lookup, and handed to setKeyMap so later calls reuse
        // it. With duplicate attribute names, the later key wins.
        if (keymap == null) {
            keymap = new HashMap();
            WmiAttributeKey[] keys = getKeys();
            for (int i = 0; keys != null && i < keys.length; i++) {
                keymap.put(keys[i].getAttributeName(), keys[i]);
            }
            setKeyMap(keymap);
        }
        if (ref != null) {
            // Any reference is matched by its string form against the attribute names.
            String value = ref.toString();
            key = (WmiAttributeKey)keymap.get(value);
        }
        return key;
    }

    /**
     * An enumeration impl for this class
     */
    public class WmiArrayAttributeEnumeration implements Enumeration {

        private int index = 0;
        WmiAttributeKey[] k;

        WmiArrayAttributeEnumeration() {
            // The key array is captured once, so the enumeration follows the keys as they stood
            // when it was created.
            k = getKeys();
        }

        public boolean hasMoreElements() {
            if (k == null || index >= k.length) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Returns the attribute key.
         * @return the attribute key.
         */
        public Object nextElement() {
            // There is no bounds check; calling past the end throws
            // ArrayIndexOutOfBoundsException, so hasMoreElements must be checked first.
            return k[index++];
        }
    };
}
