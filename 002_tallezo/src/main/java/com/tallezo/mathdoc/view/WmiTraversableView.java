package com.tallezo.mathdoc.view;

import java.awt.Point;

/**
 * <code>WmiTraversableView</code> provides methods for querying
 * traversable views. While WmiView provides all of the interface needed to
 * traverse a view hierarchy, this interface is provided to allow text views
 * to be treated in a unified way with other traversable views.
 */
public interface WmiTraversableView extends WmiPositionedView
{
    /** 
     * This view's contents should be ignored when traversing.
     */
    public static final int IGNORE_TRAVERSABILITY = 0;
    /**
     * This view's children should be traversed. If this flag is not set, this
     * view's children should not be traversed.
     */
    public static final int SUB_TRAVERSAL = 1 << 0;
    /**
     * This view serves as a left boundary when traversing.
     */
    public static final int LEFT_TRAVERSAL_BOUNDARY = 1 << 1;
    /**
     * This view serves as a right boundary when traversing.
     */
    public static final int RIGHT_TRAVERSAL_BOUNDARY = 1 << 2;
    /**
     * This view is an atomic part of the hierarchy which cannot be traversed,
     * but which relates to its place in the document flow.
     */
    public static final int ATOMIC_TRAVERSAL = 1 << 3;
    /**
     * This view marks a focus boundary for traversal.
     */
    public static final int TRAVERSAL_FOCUS_BOUNDARY = 1<<4;
    
	/**
	 * The flag constants are distinct bits, so a traversal type can combine several with bitwise
	 * OR. IGNORE_TRAVERSABILITY is 0, meaning no flag is set.
	 */
	public int getTraversalType();
		
	public int getOffset(Point point);
		
    public int getTraversableCount();
    
    boolean isRepeatable();
}
