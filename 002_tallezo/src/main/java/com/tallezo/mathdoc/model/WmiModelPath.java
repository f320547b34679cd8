package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.util.WmiAncestorPath;

/**
 * The WmiModelPath class implements an extended ancestor path
 * (WmiAncestorPath), as well as a set of useful functions relating to
 * model paths.
 */
public class WmiModelPath extends WmiAncestorPath implements Comparable
{
	// public constructors
	public WmiModelPath() {}
	public WmiModelPath( WmiModelPath reference )
	{
		super( reference );
	}

	/**
	 * WmiModelPath constructor - builds a new path from a root
     * model down to a reference model.
	 */
	public WmiModelPath( WmiCompositeModel root, WmiModel reference ) throws WmiNoReadAccessException
	{
		// Walks upward pushing child indices until root or a parentless model is reached. Indices
		// that are not found are skipped. The result is then reversed so path[0] lies under the
		// root. Child 2 of child 0 pushes 2, then 0, giving [0, 2].
		WmiCompositeModel parent = reference.getParent();
		while( (parent != null) && (reference != root) )
		{
			int index = parent.indexOf( reference );
			if( index >= 0 )
				push( index );
			reference = parent;
			parent = reference.getParent();
		}

		// now reverse the path
		int j = length - 1, temp = -1;
		for( int i = 0; i < j; i++, j-- )
		{
			temp = path[i];
			path[i] = path[j];
			path[j] = temp;
		}
	}

	/**
	 * constructs a path between the root model of a model tree
	 * and a reference model.
	 */
	public WmiModelPath( WmiModel reference ) throws WmiNoReadAccessException
	{
		// A null root never matches, so the walk continues to a model without a parent.
		this( null, reference );
	}

	/**
	 * constructs a path between the root model of a model tree
	 * and the model of a position, followed by the position's offset.
	 */
	public WmiModelPath( WmiModelPosition position ) throws WmiNoReadAccessException
	{
		this( position.getModel() );
		int offset = position.getOffset();
		// The offset becomes the last element, so the depth is the model's depth plus one.
		push( offset );
	}

	/**
	 * This method generates the longest common path of two paths.
	 */
	public static WmiModelPath commonParent( WmiModelPath firstPath, WmiModelPath secondPath )
	{
		WmiModelPath parent = new WmiModelPath();

		// A null argument yields an empty path.
		if( (firstPath == null) || (secondPath == null) )
			return parent;

		// protect the original path objects
		WmiModelPath first = ( WmiModelPath ) firstPath.clone();
		WmiModelPath second = ( WmiModelPath ) secondPath.clone();

		// rationalize the depth of the path objects to make them the same
		while( first.depth() > second.depth() )
			first.pop();
		while( second.depth() > first.depth() )
			second.pop();

		// parent of two children is where the children have the same ancestry
		for( int idx = 0; idx < first.depth(); idx++ )
		{
			if( first.peek( idx ) != second.peek( idx ) )
				break;
			parent.push( first.peek( idx ) );
		}

		return parent;
	}

	public WmiModelPosition getModelPosition( WmiCompositeModel root ) throws WmiNoReadAccessException
	{
		WmiModel model = root;
		int index, offset = 0;

		int size = depth();

		// Descends one index per step. A negative index, a non-composite model or a missing child
		// ends the descent, that element becomes the offset, and later elements are ignored. If
		// every index resolves to a child, the offset is 0.
		for( int i = 0; i < size; i++ )
		{
			index = peek( i );
			if( index < 0 )
			{
				offset = index;
				break;
			}
			if( !(model instanceof WmiCompositeModel) )
			{
				offset = index;
				break;
			}
			WmiModel candidate = (( WmiCompositeModel ) model).getChild( index );

			if( candidate == null )
			{
				offset = index;
				break;
			}

			model = candidate;
		}

		return new WmiModelPosition( model, offset );
	}

	public WmiModelPosition getModelPosition( WmiMathDocumentModel doc ) throws WmiNoReadAccessException
	{
		// A document is used as the root of its own tree.
		return getModelPosition( ( WmiCompositeModel ) doc );
	}

	public Object clone()
	{
		return new WmiModelPath( this );
	}
}
