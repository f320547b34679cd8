/*
 * Declares how a font style is read from and set on a source by its style name, with access
 * exceptions on both calls.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface WmiFontAttributeSource
{
    public String getNamedFontStyle() throws WmiNoReadAccessException;
    /**
     * Declares both access exceptions, so callers must handle a failed read as well as a failed
     * write.
     */
    public void updateFontStyle(String newStyleName) throws WmiNoReadAccessException, WmiNoWriteAccessException;
}
