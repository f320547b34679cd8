package com.tallezo.mathdoc.model;

/**
 * A metatag keeps its category as a plain name string. The id, name and attributes are handled by
 * WmiMetadataContainer.
 */
public class WmiMetatag extends WmiMetadataContainer {

    private String tagCategory = null;

    /**
     * Returns a deep copy of the metatag <CODE>sourceTag</CODE>.
     */
    static public WmiMetatag copyTag(WmiMetatag sourceTag) {
        return sourceTag.copyTag();
    }

    public WmiMetatag(String id, String category, String name) {
        super(id, name);
        tagCategory = category;
    }

    /**
     * Copy constructor
     */
    protected WmiMetatag(WmiMetatag source) {
        super(source, false);

        tagCategory = source.tagCategory;
    }

    /**
     * Returns a deep copy of this tag.
     */
    public WmiMetatag copyTag() {
        return new WmiMetatag(this);
    }

    /**
     * Reloads this tag's name, category, and attribute list from <CODE>src</CODE>.  Any
     * tag ID information already present in this metatag will not change
     *
     * @param src
     */
    public void reloadFromTag(WmiMetatag src) {
        setName(src.getName());
        // Only the category name string is copied from src. Any attributes that came from a
        // category arrive through replaceAttributesFromSource.
        setCategory(src.getCategory());
        replaceAttributesFromSource(src);
    }
    
    public void setCategory(String catName) {
        tagCategory = catName;
    }

    public void setCategory(WmiMetatagCategory cat, int mergeOp) {
        // Attributes are merged before the name is set. The stored category then always matches
        // cat's name.
        mergeAttributesFromSource(cat, mergeOp);
        setCategory(cat.getName());
    }

    public void setCategory(WmiMetatagCategory cat) {
        // This overload merges attributes with operation 4 and leaves the stored category name
        // unchanged.
        mergeAttributesFromSource(cat, WmiMetadataContainer.MERGE_OVERWITE_ALL);
    }

    public String getCategory() {
        return tagCategory;
    }
}
