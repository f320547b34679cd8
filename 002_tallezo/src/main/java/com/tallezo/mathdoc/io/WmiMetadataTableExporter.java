package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.controller.metadata.WmiMetadataManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.model.WmiMetatagCategory;
import com.tallezo.mathdoc.model.WmiMetatagWrapperModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.util.WmiSearchVisitor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class exports the metadata that is associated with a document. The metadata
 * can be both document-level and cell level.
 *
 */
public abstract class WmiMetadataTableExporter
{
    /**
     * Export the metadata found in the given metadata manager.
     *
     * @param mgr the metadata manager for the current document.
     * @param formatter a helper object for formatting the output.
     *        inserted by the specified export processor.
     */
    public void writeMetadata(WmiMetadataManager mgr, WmiExportFormatter formatter) throws IOException,
                                                                                           WmiNoReadAccessException
    {
        // beginMetadataTable and endMetadataTable are always called, even when the manager has no
        // categories or tags.
        this.beginMetadataTable(formatter);
        Set categorySet = mgr.getCategoryList();
        if (categorySet != null) {
            Iterator si = categorySet.iterator();
            while (si.hasNext()) {
                Object catId = si.next();
                // Category ids that are not strings are skipped, as are ids the manager cannot
                // resolve.
                if (catId instanceof String) {
                    WmiMetatagCategory cat = mgr.findCategory((String)catId);
                    if (cat != null) {
                        this.writeCategoryTag(cat, formatter);
                    }
                }
            }
        }

        Set tagIdSet = mgr.getMetatagIdList();
        // For clipboard actions, categories are still written but tags are not.
        if (tagIdSet != null && !formatter.isClipboardAction()) {
            Set usedTags = new HashSet();
            // Collects the ids of every WmiMetatagWrapperModel in the model, so tags that no
            // content references are left out.
            WmiModelUtil.visitModels(mgr.getModel(), this.getVisitor(usedTags));

            Iterator ti = tagIdSet.iterator();
            // always say that tag zero is used, since there is no association to tag zero
            usedTags.add("0");
            while (ti.hasNext()) {
                Object tagId = ti.next();
                if (tagId instanceof String) {
                    WmiMetatag tag = mgr.findMetatag((String)tagId);
                    // only write non-null tags that appear in the usedTags set
                    if (tag != null && tag.getName() != null && usedTags.contains(tagId)) {
                        this.writeMetatag(tag, formatter);
                    }
                }
            }
        }
        this.endMetadataTable(formatter);
    }
    
    /**
     * @return a new <code>WmiMetaDataWrapperVisitor</code> that itself is derived from
     * <code>WmiSearchVisitor</code>. This local implementation just returns a base-level 
     * <code>WmiMetaDataWrapperVisitor</code>. See each class for more information.
     */
    protected WmiMetaDataWrapperVisitor getVisitor(Set tags) 
    {
        return new WmiMetaDataWrapperVisitor(tags);
    }        
    
    /** This is called at the beginning of the meta data. */
    protected abstract void beginMetadataTable(WmiExportFormatter formatter) throws IOException;

    /** This is called at the end of the meta data. */
    protected abstract void endMetadataTable(WmiExportFormatter formatter) throws IOException;

    /** Name and write the given metadata category. */
    protected abstract void writeCategoryTag(WmiMetatagCategory category, WmiExportFormatter formatter) throws IOException;

    /** Name and write the given metadata tag. */
    protected abstract void writeMetatag(WmiMetatag metatag, WmiExportFormatter formatter) throws IOException;
    
    /**
     * This class can be used to find all the metatags used in a model hierarchy.
     */
    protected static class WmiMetaDataWrapperVisitor implements WmiSearchVisitor 
    {
        protected Set usedTags;
        
        public WmiMetaDataWrapperVisitor(Set tags) 
        {
            this.usedTags = tags;
        }
        
        /** Save the metatag id in the set of used tags. */
        public int visitMatch(Object match) 
        {
            // Other matches are ignored. A read-access failure is logged, and that wrapper's tag
            // counts as unused.
            if (match instanceof WmiMetatagWrapperModel) {
                WmiMetatagWrapperModel tagWrapper = (WmiMetatagWrapperModel)match;
                try {
                    // The set matches later only if getMetatagId yields the same String ids that
                    // getMetatagIdList holds.
                    usedTags.add(tagWrapper.getMetatagId());
                } catch(WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
            }
            return 0;
        }
    }
}
