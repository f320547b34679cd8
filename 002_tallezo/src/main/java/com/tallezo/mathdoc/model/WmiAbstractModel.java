package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * This class captures the basic functionality of a compositional model.
 * It implements the observer pattern by maintain a list of registered
 * observers.
 *
 */
public abstract class WmiAbstractModel
	implements
		WmiModel,
		Cloneable
{
	// conditional diagnostic switch that can be turned on and off
	// to validate read and write lock restrictions
	private static boolean enableDiagnostic = false;

	protected WmiCompositeModel parent = null;
	/**
	 * Uncommitted copy of this model; writes go to it, and update() makes its parent and
	 * attributes current. It equals this after the document constructor, and null when there is
	 * nothing to commit.
	 */
	protected WmiAbstractModel pending = null;

	protected WmiMathDocumentModel document = null;
	protected WmiAttributeSet attributes = null;

	// observer data for this model
	private WmiModelObserver observer;

	protected WmiAbstractModel()
	{
		super();
	}

	protected WmiAbstractModel(
		WmiMathDocumentModel document)
	{
		super();
		this.document = document;
		// pending == this makes a freshly built model exempt from the diagnostic lock checks.
		// Writes land on its own fields until update() or revert() clears pending.
		this.pending = this;

		// instantiate a compatible attribute set
		this.attributes = createCompatibleAttributeSet();
	}

	/**
	 * Recursively scans the given model and its descendants and logs
	 * every model that still has a pending update.
	 * @param model
	 * @throws WmiNoReadAccessException
	 */
	public static void scanForPendingModel(
			WmiModel model)
		throws
			WmiNoReadAccessException
	{
		// Any non-null pending is logged, including a model still pending on itself from
		// construction.
		if (model instanceof WmiAbstractModel)
		{
			if (((WmiAbstractModel)model).pending != null)
			{
				WmiErrorLog.log(new Exception("found model with pending update: " + model));
			}
		}
		if (model instanceof WmiCompositeModel)
		{
			WmiCompositeModel comp = (WmiCompositeModel)model;
			int size = comp.getChildCount();
			for (int i = 0; i < size; i++)
			{
				scanForPendingModel(comp.getChild(i));
			}
		}
	}

	/**
	 * The <code>WmiModelObserver</code> instance is added to an internal
	 * linked list of observers. Observers already registered are not
	 * added again.
	 *
	 * @param observer the observer to add.
	 * @see WmiModelObserver
	 */
	public void addObserver(
		WmiModelObserver observer)
	{
		// Observers form a singly linked list through their own next links, newest at the head. An
		// observer can therefore sit in only one model's list at a time.
		if (this.observer == null)
		{
			// case 1, this is the first observer to reference a particular
			// model which is indicated by an empty observer list. Add the
			// specified observer and stop further processing
			this.observer = observer;
			observer.setNextObserver(null);
			return;
		}

		// we know that a previous observer is registered with the
		// specified model, so we need to add our observer, as the next
		// observer in the sequence. But first, lets verify that this
		// observer has not already been registered
		if (containsObserver(observer))
		{
			return;
		}

		// finally, we add the observer
		observer.setNextObserver(this.observer);
		// The new observer is pushed on the front and links to the previous head.
		this.observer = observer;
	}

	/**
	 * Determines whether a particular observer is already stored in the model.
	 *
	 * @param observer the observer to search for in the model.
	 * @return <code>true</code> if the specified observer is in the model
	 * observer list; <code>false</code> otherwise.
	 */
	public boolean containsObserver(
		WmiModelObserver observer)
	{
		// search through all the observers added to this preceeding this
		// one to determine whether it is already registered
		boolean found = false;
		WmiModelObserver foundObserver = this.observer;
		while (foundObserver != null)
		{
			if (foundObserver == observer)
			{
				found = true;
				break;
			}

			foundObserver = foundObserver.getNextObserver();
		}

		return found;
	}

	/**
	 * Removes the registered observer instance from the linked list of model
	 * observers internally maintained by the model.
	 *
	 * @param observer the observer to remove from the document model.
	 */
	public void releaseObserver(
		WmiModelObserver observer)
	{
		// Releasing the head promotes its successor. An observer that is not registered is left
		// alone. The removed observer keeps its own next link.
		if (this.observer == observer)
		{
			this.observer = observer.getNextObserver();
		}
		else
		{
			// we need to search through all the observers until we find
			// one whose next is our observer
			WmiModelObserver foundObserver = this.observer;
			while (foundObserver != null)
			{
				WmiModelObserver nextObserver = foundObserver.getNextObserver();
				if (nextObserver == observer)
				{
					nextObserver = nextObserver.getNextObserver();
					foundObserver.setNextObserver(nextObserver);
					break;
				}

				foundObserver = foundObserver.getNextObserver();
			}
		}
	}

	/**
	 * Returns the current registered observer of this model.
	 *
	 * @return the first <code>WmiModelObserver</code> in this model's observer list.
	 * @see WmiModelObserver
	 */
	public WmiModelObserver getObserver()
	{
		return observer;
	}

	/**
	 * Adds the passed in tag, and attribute value pair to this model.
	 * @param key
	 * @param value
	 * @throws WmiNoWriteAccessException
	 */
	public void addAttribute(
		Object key,
		Object value)
		throws
			WmiNoWriteAccessException
	{
		// Writes always go to the pending model's attributes, never straight to the committed set.
		prepareForAttributeAddition();

		this.pending.attributes.addAttribute(key, value);
	}

	/**
	 * Adds a set of attributes to the stored attributes, overwriting
	 * existing values.
	 * @param set The set of attributes to add.
	 * @throws WmiNoWriteAccessException
	 */
	public void addAttributes(
		WmiAttributeSet set)
	throws
		WmiNoWriteAccessException
	{
		prepareForAttributeAddition();

		pending.attributes.addAttributes(set);
	}

	/*
	 * Perform some actions that ensure that some additional
	 * attributes can be added to the current model or pending
	 * model.
	 */
	protected void prepareForAttributeAddition()
		throws WmiNoWriteAccessException
	{
		// Order matters: check the lock, make sure pending exists, then make sure pending owns its
		// own attribute set.
		verifyWriteLock();
		createPendingModel();

		if (pending != null)
		{
			if (pending.attributes == null)
			{
				pending.attributes = createCompatibleAttributeSet();
			}
			else
			{
				// If pending still shares the committed set, copy it before writing. The committed
				// attributes, and the undo edit that will hold them, then stay unchanged until
				// update().
				if (pending.attributes == this.attributes)
				{
					pending.attributes = this.attributes.copyAttributes();
				}
			}
		}
		else
		{
			throw new WmiNoWriteAccessException(this);
		}
	}

	/**
	 * Retrieves the copy of the attributes for the current model.
	 * These copies need to be validated and verified independently for write
	 * access prior to re-application.
	 * @return
	 * @throws WmiNoReadAccessException
	 */
	public WmiAttributeSet getAttributes()
		throws WmiNoReadAccessException
	{
		verifyReadLock();

		// Only the write-lock owner sees pending attributes. Other readers see the committed set.
		boolean writeAccess = WmiModelLock.ownsWriteLock(this);

		WmiAttributeSet currentAttr =
			(writeAccess && pending != null)? pending.attributes: attributes;

        WmiAttributeSet copyAttr = null;

		// no attributes found while the write lock is held
		if(currentAttr == null && writeAccess)
		{
			// create the pending model so that an attribute set can be supplied
			try
			{
				createPendingModel();
			}
			catch (WmiNoWriteAccessException e)
			{
				WmiErrorLog.log(e);
			}

			if (pending != null)
			{
				if (pending.attributes == null)
				{
					pending.attributes = createCompatibleAttributeSet();
				}

				currentAttr = pending.attributes;
			}
		}

		// The caller always gets a copy. Editing it does not change the model until it is passed
		// back through setAttributes or addAttributes.
		if (currentAttr != null) {
		    copyAttr = currentAttr.copyAttributes();
		}

		return copyAttr;
	}

	/**
	 * Retrieves the attributes for the current model. This
	 * guarantees that the actual attributes are returned for this model,
	 * rather than copies.
	 */
	public WmiAttributeSet getAttributesForRead()
	throws
		WmiNoReadAccessException
	{
		// Returns the live set. Changing it bypasses the pending copy and the undo record.
		WmiAttributeSet readAttributes = this.attributes;

		verifyReadLock();
		if (usePending() && (pending.attributes != null))
		{
			readAttributes = pending.attributes;
		}

		return readAttributes;
	}


	/**
	 * Sets these attributes in this model. This replaces any
	 * old attributes. To add attributes without removing old ones
	 * @see com.tallezo.mathdoc.model.WmiModel#setAttributes(com.tallezo.mathdoc.model.WmiAttributeSet)
	 * @see #addAttributes
	 */
	public void setAttributes(
		WmiAttributeSet set)
		throws
			WmiNoWriteAccessException
	{
		verifyWriteLock();
		createPendingModel();

		if (pending != null)
		{
			// A fresh set replaces the old one, so keys not present in the given set are dropped.
			pending.attributes = createCompatibleAttributeSet();
			pending.attributes.addAttributes(set);
		}
	}

	/**
	 * When this method is called, the current model replaces the original model
	 * within the application.  In other words, the current model becomes the
	 * authoritative model.
	 * @param name the name of the undo/redo edit created for this update.
	 * @throws WmiNoUpdateAccessException
	 */
	public void update(
		String name)
		throws
			WmiNoUpdateAccessException
	{
		verifyUpdateLock();

		if (pending != null)
		{
			WmiAbstractModelEdit edit = null;
			if (name != null)
			{
				getDocument().getUndoManager();

				// delegate the edit creation to the model. this way, we can
				// stay in the loop when children replace/add/remove themselves
				edit = (WmiAbstractModelEdit)createUndoableEdit();
				// Captures the committed parent and attributes before they are overwritten below.
				edit.setPreupdateProperties(parent, attributes);
			}

			if (parent != pending.parent)
			{
				parent = pending.parent;
			}

			if (attributes != pending.attributes)
			{
				attributes = pending.attributes;
			}

			// Clearing pending commits the change. The next write clones the model again.
			pending = null;

			if (edit != null)
			{
				edit.setPostupdateProperties(parent, attributes);

				WmiUndoManager undoManager = getDocument().getUndoManager();
				undoManager.addEdit(edit);
			}
		} // end of update block
	}


	/**
	 * This method undoes current uncommitted modifications performed on
	 * the model by effectively discarding the "pending" model. Here, pending
	 * refers to the non-committed state of the model.
	 *
	 * @throws WmiNoWriteAccessException
	 */
	public void revert()
		throws
			WmiNoWriteAccessException
	{
		verifyWriteLock();
		// Drops uncommitted changes. The next write starts over from the committed state.
		pending = null;
	}

	/**
	 * This method creates an {@link WmiAbstractModelEdit} instance which constitutes
	 * the content of an undo/redo edit. This allows overriding models to provide
	 * alternative {@link WmiAbstractModelEdit} extensions that react to the
	 * {@link WmiUndoableEdit#undo} and {@link WmiUndoableEdit#redo} operations.
	 *
	 * @return a new {@link WmiUndoableEdit} instance
	 */
	public WmiUndoableEdit createUndoableEdit()
	{
		return new WmiAbstractModelEdit(this);
	}

	public void release()
		throws
			WmiNoWriteAccessException
	{
		parent = null;
		pending = null;
		document = null;
		attributes = null;
	}

	/**
	 * Get the parent of this model. If a pending model is in use
	 * under the write lock, its parent is returned.
	 *
	 * @throws WmiNoReadAccessException if the read lock has not been
	 * acquired.
	 */
	public WmiCompositeModel getParent()
		throws
			WmiNoReadAccessException
	{
		verifyReadLock();
		WmiCompositeModel model =
			(usePending())? pending.parent: parent;
		return model;
	}

	public void setParent(
		WmiCompositeModel parent)
		throws
			WmiNoWriteAccessException
	{
		// A model with no parent and no pending model gets its first parent directly, with no lock
		// check and no undo record. Any later change goes through the pending model.
		if (this.parent == null && pending == null)
		{
			this.parent = parent;
		}
		else
		{
			verifyWriteLock();
			this.createPendingModel();
			if (pending != null)
			{
				pending.parent = parent;
			}
			else
			{
				throw new WmiNoWriteAccessException(this);
			}
		}
	}

	/**
	 * Returns the document model with which this model is registered.
	 *
	 * @return the document model that this model references.
	 * @see WmiMathDocumentModel
	 */
	public WmiMathDocumentModel getDocument()
	{
		return document;
	}

	/**
	 * @return true if this model can be subselected at any edit point.
	 */
	public boolean isCrossBoundarySubselectable()
	{
		return true;
	}

	/**
	 * Delegates to {@link #isCrossBoundarySubselectable()}.
	 *
	 * @return true if this model can be subselected at any edit point.
	 */
	public boolean isSubselectable()
	{
		return this.isCrossBoundarySubselectable();
	}

	/**
	 * This predicate determines whether the current model is a composite.
	 *
	 * @return true if it is a composite.
	 */
	public boolean isComposite()
	{
		return false;
	}

	/**
	 * Verifies that an update lock is held.
	 * @throws WmiNoUpdateAccessException
	 */
	protected final void verifyUpdateLock()
		throws WmiNoUpdateAccessException
	{
		// The lock checks in these verify methods run only when enableDiagnostic is set. It starts
		// false and is never set here, so they normally do nothing.
		if (enableDiagnostic && !WmiModelLock.hasLock(this, WmiModelLock.UPDATE_LOCK))
		{
			throw new WmiNoUpdateAccessException(this);
		}
	}

	/**
	 * Verifies that a write lock is held.
	 * @throws WmiNoWriteAccessException
	 */
	protected final void verifyWriteLock()
		throws WmiNoWriteAccessException
	{
		if (enableDiagnostic)
		{
			if (pending != this && !WmiModelLock.ownsWriteLock(this))
			{
				throw new WmiNoWriteAccessException(this);
			}
		}
	}

	/**
	 * Verifies that a read or write lock is held.
	 * @throws WmiNoReadAccessException
	 */
	protected final void verifyReadLock()
		throws WmiNoReadAccessException
	{
		if (enableDiagnostic)
		{
			// A model still pending on itself, as after the document constructor, skips the check.
			if (pending != this)  // special case
			{
				boolean	hasWriteLock = WmiModelLock.ownsWriteLock(this);
				boolean	hasReadLock = (!hasWriteLock) && WmiModelLock.hasLock(this, WmiModelLock.READ_LOCK);
				if (!hasWriteLock && !hasReadLock)
				{
					throw new WmiNoReadAccessException(this);
				}
			}
		}
	}

	/**
	 * Lets us know whether the pending model should be used, i.e. it exists
	 * and the write lock is owned.
	 *
	 * @return true if the pending model should be used.
	 */
	protected final boolean usePending()
	{
		if (pending != null && WmiModelLock.ownsWriteLock(this))
            return true;
		else
            return false;
	}

	/**
	 * This method clones the model if a pending update model does not already exist.
         * Calling this method more than once should have no effect.
	 */
	protected void createPendingModel()
		throws
			WmiNoWriteAccessException
	{
		// Does nothing when pending exists. The document is marked dirty before cloning, even if
		// the clone then fails. A failed clone, or a clone that is not a WmiAbstractModel, throws
		// WmiNoWriteAccessException.
		if (pending == null)
		{
			boolean success = false;
			WmiMathDocumentModel doc = this.getDocument();

			if (doc != null)
			{
				doc.markDirty(this);
			}

			try
			{
				Object obj = clone();
				if (obj instanceof WmiAbstractModel)
				{
					pending = (WmiAbstractModel)obj;

					success = true;
				}
			}
			catch (CloneNotSupportedException e)
			{
				WmiErrorLog.log(e);
			}

			if (!success)
			{
				throw new WmiNoWriteAccessException(this);
			}
		}
	}

	/**
	 * This method ensures that the <code>WmiAttributeSet</code> type
	 * compatible with this model is created.
	 *
	 * @return the compatible attribute set.
	 */
	protected WmiAttributeSet createCompatibleAttributeSet()
	{
		return new WmiGenericAttributeSet();
	}

	public String toString()
	{
		WmiModelTag tag = getTag();
		return (tag == null)? this.getClass().getName() : tag.toString();
	}

	/**
	 * @return true if this model is a special boundary model within a composite,
	 * requiring the selection start or end to be moved appropriately for
	 * keyboard delete operations. That is, if this model is present, then the model
	 * to the right should be deleted by a forward delete, and the model to the left
	 * should be deleted by a backward delete.
	 *
	 */
	public boolean isDeletionBoundary()
		throws
			WmiNoReadAccessException
	{
		return false;
	}

	/**
	 * @see com.tallezo.mathdoc.model.WmiModel#kerningPoints()
	 */
	public int kerningPoints()
		throws
			WmiNoReadAccessException
	{
		return 0;
	}

	/**
	 * This class isolates the necessary logic for a model to undo and redo
	 * updates of its parent and attributes.
	 *
	 */
	protected static class WmiAbstractModelEdit
		implements
			WmiUndoableEdit
	{
		/**
		 * Holds references to the parent and attribute set before and after one update(). undo and
		 * redo assign them straight to the committed fields, bypassing the pending model, and then
		 * notify listeners.
		 */
		private WmiAbstractModel model;
		private WmiCompositeModel oldParent = null;
		private WmiCompositeModel newParent = null;
		private WmiAttributeSet oldAttributes = null;
		private WmiAttributeSet newAttributes = null;

		/**
		 * The constructor simply specifies the associated
		 * model instance.
		 *
		 * @param model associated model.
		 */
		protected WmiAbstractModelEdit(
			WmiAbstractModel model)
		{
			this.model = model;
		}

		/**
		 * This method lets us preset the preupdate properties. A model can subclass
		 * this model edit to provide alternative functionality as long as the
		 * methods associated with parent setting and attribute storing are overloaded.
		 *
		 * @param parent the preupdate parent.
		 * @param attributes the preupdate attributes.
		 */
		protected void setPreupdateProperties(
			WmiCompositeModel parent,
			WmiAttributeSet attributes)
		{
			oldParent = parent;
			oldAttributes = attributes;
		}

		/**
		 * This method lets us postset the postupdate properties. A model can subclass
		 * this model edit to provide alternative functionality as long as the
		 * methods associated with parent setting and attribute storing are overloaded.
		 *
		 * @param parent the postupdate parent.
		 * @param attributes the postupdate attributes.
		 */
		protected void setPostupdateProperties(
			WmiCompositeModel parent,
			WmiAttributeSet attributes)
		{
			newParent = parent;
			newAttributes = attributes;
		}

		/**
		 * This undoes the recent postupdate parent and attribute transitions.
		 *
		 * @throws WmiNoUpdateAccessException
		 */
		public void undo()
			throws
				WmiNoUpdateAccessException
		{
			model.verifyUpdateLock();

			model.parent = oldParent;
			model.attributes = oldAttributes;

			// notify the model listeners
			try
			{
				model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
			}
			catch (WmiNoReadAccessException e)
			{
				WmiErrorLog.log(e);
			}
		}

		/**
		 * This redoes the recent postupdate parent and attribute transitions.
		 *
		 * @throws WmiNoUpdateAccessException
		 */
		public void redo()
			throws
				WmiNoUpdateAccessException
		{
			model.verifyUpdateLock();

			model.parent = newParent;
			model.attributes = newAttributes;

			// notify the model listeners
			try
			{
				model.getDocument().notifyModelListeners(model, WmiMathDocumentModel.UPDATE_NOTIFY);
			}
			catch (WmiNoReadAccessException e)
			{
				WmiErrorLog.log(e);
			}
		}

		/**
		 * This method accesses the model associated with this undoable edit
		 * instance.
		 *
		 * @return the associated model instance.
		 */
		public WmiModel getModel()
		{
			return model;
		}

		/**
		 * Determine whether this edit replaced the attribute set with a
		 * different one.
		 *
		 * @return true if the old and new attribute sets differ.
		 */
		public boolean containsAttributeEdit()
		{
			// Compared by reference. Any attribute write during the update gives pending a new set
			// object, so even a write that stores equal values counts as an attribute edit.
			if (oldAttributes != newAttributes)
			{
				return true;
			}
			return false;
		}
	}
}
