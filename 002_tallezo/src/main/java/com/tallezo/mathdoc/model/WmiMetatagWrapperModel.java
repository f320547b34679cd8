package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

/**
 * Wraps a document region so it refers to a metatag. Its attribute set keeps only the tag id.
 */
public class WmiMetatagWrapperModel extends WmiGenericWrapperModel implements WmiTextContainingModel {

    static public WmiMetatagWrapperModel createWrapper(WmiMathDocumentModel doc,
                                                       WmiModelPath begin,
                                                       WmiModelPath end,
                                                       WmiMetadataContainer tag)
                                                    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
            
            WmiMetatagWrapperModel wrapper = new WmiMetatagWrapperModel(doc);
            // The id is set before the wrapper is populated and inserted into the document.
            wrapper.setMetatagId(tag.getId());
            return populateWrapper(doc, begin, end, tag, wrapper);
        }

    /**
     * Moves the models in the region beginning at <CODE>begin</CODE> and ending at <CODE>end</CODE>
     * into <CODE>wrapper</CODE>, removes any metatag wrappers nested inside them, and inserts
     * <CODE>wrapper</CODE> into <CODE>doc</CODE> in their place.
     * 
     * @param doc The document model into which the wrapper should be added
     * @param begin The WmiModelPath of the first model that should be placed into the wrapper
     * @param end The WmiModelPath of the last model that should be placed into the wrapper
     * @param tag The metatag the wrapper refers to
     * @param wrapper The wrapper to add
     * @return the populated wrapper
     */
    protected static WmiMetatagWrapperModel populateWrapper(WmiMathDocumentModel doc, 
                                                            WmiModelPath begin, 
                                                            WmiModelPath end, 
                                                            WmiMetadataContainer tag,
                                                            WmiMetatagWrapperModel wrapper)
                                                       throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModelPosition beginPos = begin.getModelPosition(doc);
        WmiModel beginModel = beginPos.getModel();
        // A section start at offset 0 is turned into a position in the section's parent. The whole
        // section is then wrapped rather than its contents.
        if((beginModel instanceof WmiSectionModelInterface) && (beginPos.getOffset() == 0)){
            WmiCompositeModel beginParent = beginModel.getParent();
            beginPos = new WmiModelPosition(beginParent, beginParent.indexOf(beginModel));
        }
        WmiModelPosition endPos = end.getModelPosition(doc);

        // If both positions lie in the same model, operate on that model's parent
        WmiModel parentCandidate = WmiModelUtil.commonParent(beginPos, endPos);
        if ((parentCandidate == beginPos.getModel()) && (parentCandidate == endPos.getModel()))
            parentCandidate = parentCandidate.getParent();

        // Children can only be moved out of a composite model. A non-composite common parent is
        // therefore replaced by its own parent.
        WmiCompositeModel parentModel =
            (parentCandidate instanceof WmiCompositeModel)
                ? (WmiCompositeModel)parentCandidate
                : parentCandidate.getParent();
                
        // A negative index means the model is not a direct child of parentModel. The branches
        // below handle that case.
        int startIndex = parentModel.indexOf(beginPos.getModel());
        int endIndex = parentModel.indexOf(endPos.getModel());
        
        boolean isMathWrapper = false;

        // Special-case: when the region lies within a single WmiMathWrapperModel,
        // the common parent itself is moved into the wrapper
        if((startIndex >= 0) && (endIndex >= 0)) {
            // Both ends are direct children of the common parent
        } else if ((beginPos.getModel() == endPos.getModel()) &&
                   (beginPos.getModel() instanceof WmiMathWrapperModel)) {
            isMathWrapper = true;
            
            WmiCompositeModel grandparentModel = parentModel.getParent();
            if (grandparentModel != null) {
                // The slot is read before removal, because removeChild shifts the later siblings.
                // The wrapper is later inserted at this same slot.
                startIndex = grandparentModel.indexOf(parentModel);

                wrapper.addChild(parentModel, wrapper.getChildCount());
                
                grandparentModel.removeChild(startIndex);
                parentModel = grandparentModel;
            }
        } else {
            beginModel = beginPos.getModel();
            WmiModel endModel = endPos.getModel();
            
            // When the region starts in parentModel itself, the position offset is used directly
            // as a child index.
            if ( parentModel == beginModel )
                // the region starts in the common parent itself
                // ... the offset becomes our starting point
                startIndex = beginPos.getOffset();
            else
                // the region starts inside a child of the common parent
                // ... start at the child that contains the starting position
                startIndex = WmiModelUtil.ancestorIndexOf(parentModel, beginModel);
            
            if ( endModel == parentModel )
                // same as with the beginning ...
                // ... the offset into this parent is all we need here
                endIndex = endPos.getOffset();
            else  
                 if ( endModel == parentModel && endIndex == -1 )
                    endIndex = -1;
                else
                    // This model is inside a child of the common parent
                    endIndex = WmiModelUtil.ancestorIndexOf(parentModel, endModel);
        }

        if (!isMathWrapper) {
            // Move the range from the parent into the wrapper
            if (endIndex == -1)
                endIndex = (parentModel.getChildCount()-1);

            // The range is inclusive at both ends. For example, startIndex 2 and endIndex 4 move
            // three children and then call removeChildren(2, 3).
            for(int i=startIndex; i<=endIndex; i++)
                wrapper.addChild(parentModel.getChild(i), wrapper.getChildCount());
            
            parentModel.removeChildren(startIndex, endIndex-startIndex+1);
        }
        
        // Remove any metatag wrappers nested in the wrapper's children
        for ( int t = 0; t < wrapper.getChildCount(); t++ )
            dropChildMetatagWrappers(wrapper.getChild(t));
        
        // The wrapper takes the slot of the first moved model.
        parentModel.addChild(wrapper, startIndex);

        return wrapper;
    }

    /**
     * A wrapper passed in directly is removed. Otherwise the subtree is searched again from the
     * top after each removal, because removal reshapes it. The loop stops when no METATAG_WRAPPER
     * remains.
     */
    protected static void dropChildMetatagWrappers(WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        if ( !(parent instanceof WmiMetatagWrapperModel) ) {
            // Remove descendant metatag wrappers one at a time until none remain
            WmiModel foundWrapper = WmiModelUtil.findFirstDescendantOfTag(parent, WmiModelTag.METATAG_WRAPPER);
            while ( foundWrapper != null ) {
                removeWrapper((WmiMetatagWrapperModel) foundWrapper);
                foundWrapper = WmiModelUtil.findFirstDescendantOfTag(parent, WmiModelTag.METATAG_WRAPPER);
            }
        } else
            removeWrapper((WmiMetatagWrapperModel) parent);    
    }
    
    // Creates an empty metatag wrapper in document <CODE>doc</CODE>.  The wrapper is not
    // connected to the rest of the tree until inserted.
    public WmiMetatagWrapperModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public void setMetatagId(String id) throws WmiNoWriteAccessException {
        addAttribute(WmiMetatagAttributeSet.METATAG_ID, id);
    }

    /**
     * Queries and returns the ID of the tag with which we are associated.
     *
     * @return String identifying the document tag containing the semantic
     *                data for this metatag.
     */
    public String getMetatagId() throws WmiNoReadAccessException {
        // Returned only when there is no attribute set at all.
        String id = "<invalid>";
        WmiAttributeSet attr = getAttributesForRead();

        if (attr != null) {
            id = attr.getAttribute(WmiMetatagAttributeSet.METATAG_ID).toString();
        }

        return id;
    }

	public WmiModelTag getTag() {
		return WmiModelTag.METATAG_WRAPPER;
	}

	public boolean isVisible() throws WmiNoReadAccessException {
        // Metatag wrappers always report themselves visible.
        boolean visible = true;

        return visible;
    }

	protected WmiAttributeSet createCompatibleAttributeSet() {
		// This attribute set drops every key except METATAG_ID.
		return new WmiMetatagAttributeSet();
	}

    /**
     * Adds all strings associated with the children of this model to <CODE>buffer</CODE>.
     *
     * @param buffer
     */
    public void getAllText(StringBuffer buffer) throws WmiNoReadAccessException {
        // Children that do not contain text add nothing to the buffer.
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof WmiTextContainingModel) {
                ((WmiTextContainingModel)children[i]).getAllText(buffer);
            }
            
        }
    }

    /**
     * Gets all text from the children of this model.
     *
     * @return all text
     */
    public String getAllText() throws WmiNoReadAccessException {
        StringBuffer buff = new StringBuffer();
        getAllText(buff);
        return buff.toString();
    }

    /**
     * Gets the total length of all text in the children of the model.
     *
     * @return  the total length
     */
    public int getLength() throws WmiNoReadAccessException {
        int length = 0;
        int nKids = getChildCount();

        // Only text-containing children count. With child lengths 3, 0 and 4 the total is 7.
        for (int t = 0; t < nKids; t++) {
            WmiModel child = getChild(t);
            if (child instanceof WmiTextContainingModel) {
                length += ((WmiTextContainingModel)child).getLength();
            }
        }
        return length;
    }

    /**
     * Maps a character offset across the text children, skipping empty ones. At a boundary, before
     * selects the end of the earlier child and !before the start of the later one. For lengths 3
     * and 4 with offset 3, before gives (first, 3) and !before gives (second, 0). Offset 7 with
     * !before gives null.
     */
    public WmiModelPosition getModelPosition(int offset, boolean before) throws WmiNoReadAccessException {
        int nKids = getChildCount();
        int charCount = 0;
        WmiModelPosition position = null;

        for( int k = 0; k < nKids; k++ ) {
            WmiModel child = getChild(k);
            if (child instanceof WmiTextContainingModel) {
                WmiTextContainingModel textChild = (WmiTextContainingModel)child;
                int length = textChild.getLength();

                if (length > 0) {
                    if(!before && charCount == offset ) {
                        // offset at the start of this child
                        position = textChild.getModelPosition(0, before);
                        break;
                    }
                    if(before && charCount + length == offset) {
                        // offset at the end of this child
                        position = textChild.getModelPosition(length, before);
                        break;
                    }
                    if (offset - charCount < length) {
                        position = textChild.getModelPosition(offset - charCount, before);
                        break;
                    } else {
                        charCount += length;
                    }
                }
            }
        }
        return position;
    }
}
