package com.tallezo.mathdoc.model;

/**
 * A metatag category store.  It extends WmiMetadataContainer and adds no
 * behaviour of its own.
 */
public class WmiMetatagCategory extends WmiMetadataContainer {
    
    public WmiMetatagCategory(String name) {
        // The name also serves as the container id.
        super(name, name);
    }

    public WmiMetatagCategory() {
        // The no-argument category uses "<default>" as both id and name.
        this("<default>");
    }

    public WmiMetatagCategory(WmiMetatagCategory source) {
        super(source, true);
    }
}
