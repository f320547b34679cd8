package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * Collects text taken from leaf nodes of a tree model
 */
public class WmiTextCollector
    implements WmiModelPathInterval.WmiModelPathWalker
{

    /**
     * The buffer may be supplied by the caller, in which case text is appended after its existing
     * contents.
     */
    protected StringBuffer sb;
    /**
     * Stays -1 unless indexModel is visited.
     */
    protected int offset = -1;
    protected WmiModel indexModel;
    
    protected WmiModelPosition startPosition;    
    protected WmiModelPosition endPosition;

    /**
     * Used to get the text for the region bounded by two model positions.
     * 
     * @param start
     *            the one end of the selected region
     * @param end
     *            the other end of the selected region
     */
    public WmiTextCollector(WmiModelPosition start, WmiModelPosition end)
    {
        this.startPosition = start;
        this.endPosition = end;

        sb = new StringBuffer();
    }

    /**
     * Collects all text and records where the given model's text starts in the result.
     */
    public WmiTextCollector(WmiModel model)
    {
        indexModel = model;
        sb = new StringBuffer();
    }

    public WmiTextCollector(StringBuffer buffer)
    {
        sb = buffer;
    }

    public WmiTextCollector()
    {
        sb = new StringBuffer();
    }

    public void visitModel(WmiModel model, boolean fullySelected)
    {
        // The offset is taken before this model's text is appended, so it marks the start of that
        // text.
        if (model == indexModel) {
            offset = sb.length();
        }

        if (model instanceof WmiTextModel) {
            try {
                String text = ((WmiTextModel) model).getText();
                
                // if fullySelected is false, then it means that we're 
                // not necessarily gathering the text for whole that
                // is in this text model, just part of it
                if (!fullySelected && startPosition != null && endPosition != null) {
                    int begin = 0;
                    int end = text.length();

                    if (model.equals(startPosition.getModel())) {
                        begin = startPosition.getOffset();
                    }
                    // The end offset is exclusive. An end at offset 4 takes characters up to index
                    // 4, so it excludes the character at 4.
                    if (model.equals(endPosition.getModel())) {
                        end = endPosition.getOffset();
                    }

                    // clamp the range to the bounds of the text
                    if (begin < 0) {
                        begin = 0;
                    }
                    if (end > text.length()) {
                        end = text.length();
                    }
                    
                    // A start past the end appends nothing instead of letting substring throw.
                    if (begin <= end) {
                        sb.append(text.substring(begin, end));
                    }

                } 
                else { // (fullySelected)
                    sb.append(text);
                }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    public String getCollectedText()
    {
        return sb.toString();
    }

    public int getOffset()
    {
        return offset;
    }
}
