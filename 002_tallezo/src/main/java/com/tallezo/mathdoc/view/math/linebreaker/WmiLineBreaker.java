package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiView;

///////////////////////////////////////////////////////////////////////////////
//
// Interface:     WmiLineBreaker
//
// Description:   The line breaking algorithm.  This algorithm walks
//                through the view graph and greedily adds
//                items to the line.
//
// File:          WmiLineBreaker.java
//
///////////////////////////////////////////////////////////////////////////////
public interface WmiLineBreaker {

    /**
     * Set up a line-break transaction.
     * @param target WmiLinebrokenView that is currently being linebroken.
     * @param view WmiView that is being added to the target
     * @param breakSet models that force a line break
     * @param recursionLevel the 'position' of the linebreak
     * @param isPartialRowView boolean flag passed on by the caller
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */

    abstract void linebreak(WmiLinebrokenView target, WmiView view, WmiForceBreakSet breakSet, int recursionLevel, boolean isPartialRowView) throws WmiNoReadAccessException;

    /**
     * Test if the line-break should have happened somewhere else up inside the view
     */
    abstract boolean hasGoodBreakPoint(WmiLinebrokenView target, WmiView view, WmiForceBreakSet breakSet, int recursionLevel, int subscriptSize) throws WmiNoReadAccessException;
}
