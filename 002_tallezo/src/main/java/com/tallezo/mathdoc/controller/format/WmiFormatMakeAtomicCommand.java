/*
 * Toggles an "atomic" flag inside the comma-separated Typesetting:-msemantics string of a math
 * model's attributes, and reports whether the model under the caret already carries it.
 * modifyAttribute rewrites the attribute set it is given and returns that same set. isSelected
 * reads the model of the active document view, taking a read lock first. The nested subclasses
 * differ only in the command name and model class they pass to the shared constructor, so all
 * toggle and selection logic sits in this base class.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathMultiscriptModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

/**
 * Toggles the "atomic" flag in the Typesetting:-msemantics attribute of a
 * math model.
 */
public class WmiFormatMakeAtomicCommand extends WmiFormatMathModelAttributeCommand {
	
    /**
     * The flag is matched as a plain substring, both when toggling and when reporting selection.
     */
    protected static final String ATOMIC = "atomic";
    /**
     * Removed before the bare form so that "a,atomic" loses its separator and becomes "a" rather
     * than "a,".
     */
    protected static final String COMMA_ATOMIC = "," + ATOMIC;

	/**
     * Constructor
     *
     * @param commandName the name of this command
     * @param targetClass the class of the model this operation acts upon
     */
	protected WmiFormatMakeAtomicCommand(String commandName, Class targetClass) {
		// The target class goes to the superclass, together with the command name.
		super(commandName, targetClass);
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.format.WmiFormatMathModelAttributeCommand#modifyAttribute(com.tallezo.mathdoc.model.WmiAttributeSet)
	 */
	public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
		
		// A missing or non-String value is treated as empty, and a String is written back in its
		// place.
		Object semantics = attrs.getAttribute("Typesetting:-msemantics");
		String msemantics = "";
		if(semantics instanceof String) {
			msemantics = (String)semantics;
		}
		// Leading and trailing blanks are dropped before the checks, so a value of "  " counts as
		// empty and becomes "atomic".
		msemantics = msemantics.trim();
		// If the flag is present the toggle turns it off, otherwise it turns it on.
		if(msemantics.indexOf(ATOMIC) != -1) {
		    //It's possible that the fragment was either ",atomic" or "atomic", so consider both and remove
			//whichever is present.
		    msemantics = msemantics.replaceFirst(COMMA_ATOMIC, "");
		    // replaceFirst takes a regular expression, so ",?" also strips one comma after the
		    // flag: "atomic,b" becomes "b" and a lone "atomic" becomes "". This handles a leading
		    // or lone flag, which the previous line cannot match.
		    msemantics = msemantics.replaceFirst(ATOMIC + ",?", "");
		}
		else if(!msemantics.isEmpty()) {
		    //Has content already, so add a comma separator.
		    msemantics += COMMA_ATOMIC;
		}
		else {
		    //No content, so just replace with "atomic".
		    msemantics = ATOMIC;
		}
		msemantics = msemantics.trim();
		// The incoming set is changed in place and returned, so the caller's reference and the
		// return value are the same object.
		attrs.addAttribute("Typesetting:-msemantics", msemantics);
		
		return attrs;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#isSelected()
	 */
	public boolean isSelected() {
		//Selected means that the entity is declared to be atomic.
		WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
		// With no active view, marker or view under the marker, the command reports not selected.
		if(view == null)
			return false;
		
		WmiPositionMarker inMarker = view.getPositionMarker();
		WmiView outMarker = inMarker != null ? inMarker.getView() : null;
		if (outMarker == null)
			return false;
		
		WmiModel model = outMarker.getModel();
		// The lock result decides both whether the attributes are read and whether the finally
		// block unlocks, so a lock that was not obtained is never released.
		boolean locked = WmiModelLock.readLock(model, false);
		
		boolean selected = false;
		try {
			if (locked) {
				//Convert the model to a targetmodel if this is a selection.
				WmiMathModel targetModel = getTargetModel(model);
				// A null target leaves the command unselected.
				if(targetModel != null) {
					WmiAttributeSet attributes = targetModel.getAttributes();
					// Only math attribute sets are examined, and any other set leaves the command
					// unselected.
					if(attributes instanceof WmiMathAttributeSet) {
				        WmiMathAttributeSet mathAttributes = (WmiMathAttributeSet)attributes;
				        Object semantics = mathAttributes.getAttribute("Typesetting:-msemantics");
				        if(semantics instanceof String) {
				            String semanticsString = (String)semantics;
				            // This uses the same substring test as modifyAttribute, so the check
				            // agrees with what the toggle will do. For example, "x,atomic" reports
				            // selected.
				            if(semanticsString.indexOf(ATOMIC) >= 0) {
				                selected = true;
				            }
				        }
				    }
				}
			}
		}
		catch(WmiNoReadAccessException nra) {
			// A read failure is logged rather than thrown, and the command then reports not
			// selected.
			WmiErrorLog.log(nra);
		}
		finally {
			if (locked) {
				WmiModelLock.readUnlock(model);
			}
		}
		
		return selected;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#getType()
	 */
	public int getType() {
		return 1;
	}
	
	/* Various classes to be derived from the base */
	public static class WmiFormatIdentifierMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		/**
		 * Each nested command pairs one command name with the model class it applies to, and
		 * inherits everything else unchanged.
		 */
		public WmiFormatIdentifierMakeAtomicCommand() {
			super("format.mi.makeatomic", WmiIdentifierModel.class);
		}
	}
	
	public static class WmiFormatSuperscriptMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatSuperscriptMakeAtomicCommand() {
			super("format.superscript.makeatomic", WmiSuperscriptModel.class);
		}
	}
	
	public static class WmiFormatSubscriptMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatSubscriptMakeAtomicCommand() {
			super("format.subscript.makeatomic", WmiSubscriptModel.class);
		}
	}
	
	public static class WmiFormatSubSupMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatSubSupMakeAtomicCommand() {
			super("format.subsup.makeatomic", WmiSubSupModel.class);
		}
	}
	
	public static class WmiFormatNumericMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatNumericMakeAtomicCommand() {
			super("format.mn.makeatomic", WmiNumericModel.class);
		}
	}
	
	public static class WmiFormatOperatorMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatOperatorMakeAtomicCommand() {
			super("format.mo.makeatomic", WmiMathOperatorModel.class);
		}
	}
	
	public static class WmiFormatStringMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatStringMakeAtomicCommand() {
			super("format.ms.makeatomic", WmiMathStringModel.class);
		}
	}
	
	public static class WmiFormatRationalMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatRationalMakeAtomicCommand() {
			super("format.mfrac.makeatomic", WmiFractionModel.class);
		}
	}
	
	public static class WmiFormatRootMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatRootMakeAtomicCommand() {
			super("format.mroot.makeatomic", WmiRootModel.class);
		}
	}
	
	public static class WmiFormatSquareRootMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatSquareRootMakeAtomicCommand() {
			// Square roots use their own nested model class and command name, separate from the
			// general root command above.
			super("format.msqrt.makeatomic", WmiRootModel.WmiSquareRootModel.class);
		}
	}
	
	public static class WmiFormatRowMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatRowMakeAtomicCommand() {
			super("format.mrow.makeatomic", WmiInlineMathModel.class);
		}
	}
	
	public static class WmiFormatFencedMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatFencedMakeAtomicCommand() {
			super("format.mfenced.makeatomic", WmiMathFencedModel.class);
		}
	}
	
	public static class WmiFormatTableMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatTableMakeAtomicCommand() {
			super("format.mtable.makeatomic", WmiMathTableModel.class);
		}
	}
	
	public static class WmiFormatUnderMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatUnderMakeAtomicCommand() {
			super("format.munder.makeatomic", WmiUnderModel.class);
		}
	}
	
	public static class WmiFormatOverMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatOverMakeAtomicCommand() {
			super("format.mover.makeatomic", WmiOverModel.class);
		}
	}
	
	public static class WmiFormatUnderOverMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatUnderOverMakeAtomicCommand() {
			super("format.munderover.makeatomic", WmiUnderOverModel.class);
		}
	}
	
	public static class WmiFormatMultiscriptsMakeAtomicCommand extends WmiFormatMakeAtomicCommand {
		public WmiFormatMultiscriptsMakeAtomicCommand() {
			super("format.mmultiscripts.makeatomic", WmiMathMultiscriptModel.class);
		}
	}
}
