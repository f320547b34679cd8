package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.insert.WmiInsertEntityCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertGenericMathCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertTokenCommand;
import com.tallezo.mathdoc.controller.insert.WmiInsertWrapFenceCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.KeyStroke;

/**
 * Class containing listener for all keystrokes.
 * 
 */
public class WmiMathKeyListener extends WmiTextKeyListener {

	/**
	 * Maps a model tag to a WmiKeyBinder consulted before DEFAULT_BINDER in finalKeyDispatch.
	 */
	private static final HashMap TAG_TO_BINDING = new HashMap();

	private static final WmiKeyBinder DEFAULT_BINDER = new WmiKeyBinder();

	private static final HashSet IGNORE_PRESSED = new HashSet();

	static {
		// Cmd on Mac, Ctrl elsewhere; every shortcut below is built on this mask.
		int modifierMask = (RuntimePlatform.isMac()) ? KeyEvent.META_MASK : KeyEvent.CTRL_MASK;
		setupInsertCharacters();
		setupMainKeyboardMap(modifierMask);
		setupI18nKeyboardMap(modifierMask);
		// Shift+Tab built as a character stroke, matching how acceptKeyPressed builds its lookup
		// key. This keeps keyPressed from dispatching it; keyTyped then hits the
		// focus.cycle.reverse binding.
		IGNORE_PRESSED.add(KeyStroke.getKeyStroke(new Character('\t'), KeyEvent.SHIFT_MASK));
	}

	// Set up for binding inserts of some ranges of characters.
	private static void setupInsertCharacters() {
		WmiInsertDispatch inserter = new WmiInsertDispatch();
		DEFAULT_BINDER.registerBindingOverRange('\0', '\b', inserter);
		DEFAULT_BINDER.registerBindingOverRange('\n', '\u007f', inserter);
		DEFAULT_BINDER.registerBindingOverRange('\u00c0', '\u00d6', inserter);
		DEFAULT_BINDER.registerBindingOverRange('\u00d8', '\u00f6', inserter);
		DEFAULT_BINDER.registerBindingOverRange('\u00f8', '\u0236', inserter);
		// The Greek and Cyrillic blocks.
		DEFAULT_BINDER.registerBindingOverRange('\u0370', '\u050f', inserter);
		DEFAULT_BINDER.registerBinding('"', inserter);
	}

	// Set up the main bindings for keys.
	// This version set it up for our existing behavior.
	private static void setupMainKeyboardMap(int modifierMask) {
		KeyStroke k;

		// The instances are not kept; constructing them is all these lines do.
		new WmiInsertWrapFenceCommand("Insert.Fence.Wrap.Paren", false, "(", ")");
		new WmiInsertWrapFenceCommand("Insert.Fence.Wrap.Square", false, "[", "]");
		new WmiInsertWrapFenceCommand("Insert.Fence.Wrap.Curly", false, "{", "}");
		new WmiInsertWrapFenceCommand("Insert.Fence.Wrap.Abs", false, "|", "|");

		// regular key presses
		DEFAULT_BINDER.registerBinding('_', new WmiCommandDispatch("Insert.Msub"));
		DEFAULT_BINDER.registerBinding('^', new WmiCommandDispatch("Insert.Msup"));
		DEFAULT_BINDER.registerBinding('/', new WmiCommandDispatch("Insert.Mfrac"));

		// Ctrl/Cmd + Shift key presses.
		if (RuntimePlatform.isMac()) {
			// On Mac the double-quote shortcut is bound by key code; elsewhere by the '"'
			// character.
			k = KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, modifierMask | KeyEvent.SHIFT_MASK);
			DEFAULT_BINDER.registerBinding(k, new WmiCommandDispatch("Insert.Mover"));
			DEFAULT_BINDER.registerBinding('\'', modifierMask, new WmiCommandDispatch("Insert.Munder"));
		} else {
			DEFAULT_BINDER.registerBinding('"', modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Mover"));
			DEFAULT_BINDER.registerBinding('\'', modifierMask, new WmiCommandDispatch("Insert.Munder"));
		}

		DEFAULT_BINDER.registerBinding('/', modifierMask, new WmiCommandDispatch("move.math.baseline"));

		// Ctrl+Space on Windows, Ctrl/Cmd+Shift+Space on other platforms.
		int entityListModifier = modifierMask;
		if (!RuntimePlatform.isWindows()) {
			entityListModifier |= KeyEvent.SHIFT_MASK;
		}
		DEFAULT_BINDER.registerBinding(' ', entityListModifier, new WmiCommandDispatch("Insert.Entitylist"));

		// Ctrl/Cmd + Shift + key presses.
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_R, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Tablerow"));
		// Insert.Tablecolumn is reachable from both C and backslash.
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_C, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Tablecolumn"));
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_BACK_SLASH, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Tablecolumn"));

		// Ctrl/Cmd + key presses for pre-scripts.
		DEFAULT_BINDER.registerBinding('^', modifierMask, new WmiCommandDispatch("Insert.Presup"));
		// The same command is bound both as the '^' character and as Shift+6, so either form of
		// the event matches; the pairs at 104 and 117 follow this pattern.
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_6, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Presup"));
		DEFAULT_BINDER.registerBinding('_', modifierMask, new WmiCommandDispatch("Insert.Presub"));
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_MINUS, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("Insert.Presub"));

		DEFAULT_BINDER.registerBinding('\b', new WmiCommandDispatch("edit.backspace"));
		DEFAULT_BINDER.registerBinding('\u007F', new WmiCommandDispatch("edit.delete"));

		// Tab cycles forward, shift-tab cycles in reverse.
		DEFAULT_BINDER.registerBinding('\t', new WmiCommandDispatch("focus.cycle.forward"));
		// Tab is bound as a bare character, as a character stroke, and Shift+Tab also by key code
		// 9 (VK_TAB), so every event form matches.
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(new Character('\t'), 0), new WmiCommandDispatch("focus.cycle.forward"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(new Character('\t'), KeyEvent.SHIFT_MASK), new WmiCommandDispatch("focus.cycle.reverse"));
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK, new WmiCommandDispatch("focus.cycle.reverse"));
		
		// bind the key to the command to enter greek mode
		DEFAULT_BINDER.registerBinding('G', modifierMask, new WmiCommandDispatch("edit.greek.toggle"));
		DEFAULT_BINDER.registerBinding(KeyEvent.VK_G, modifierMask | KeyEvent.SHIFT_MASK, new WmiCommandDispatch("edit.greek.toggle"));
	}

	// Set up key bindings for international users (Ctrl/Cmd + Alt + key).
	private static void setupI18nKeyboardMap(int modifierMask) {
		// Changes only the local copy; the shortcuts here need Ctrl/Cmd and Alt together.
		modifierMask |= KeyEvent.ALT_MASK;

		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierMask), new WmiCommandDispatch("Insert.Mover"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_U, modifierMask), new WmiCommandDispatch("Insert.Munder"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_P, modifierMask), new WmiCommandDispatch("Insert.Presup"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_B, modifierMask), new WmiCommandDispatch("Insert.Presub"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_L, modifierMask), new WmiCommandDispatch("move.math.baseline"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, modifierMask), new WmiCommandDispatch("scope.out"));
		DEFAULT_BINDER.registerBinding(KeyStroke.getKeyStroke(KeyEvent.VK_J, modifierMask), new WmiCommandDispatch("scope.in"));
	}

	/**
	 * Return the default bindings
	 * 
	 * @return the default key binder
	 */
	public WmiKeyBinder getDefaultBindings() {
		return DEFAULT_BINDER;
	}

	public void keyPressed(KeyEvent e) {
		// Captured before dispatch so resetMode can tell whether this key started outside standard
		// entry mode, and reach the document even when the dispatch replaced the source view.
		WmiContextManager ctxMgr = getContextManager(e);
		Wmi2DEntryMode oldMode = getMode(ctxMgr);
		boolean handled = false;
		WmiView sourceView = null;
		// if the key event is already consumed, do not dispatch it
		if (!e.isConsumed()) {
			// Only presses with Ctrl, Meta or Shift down reach DEFAULT_BINDER here; plain keys go
			// to the superclass and are dispatched from keyTyped.
			if (acceptKeyPressed(e)) { 
				Object source = e.getSource();
				if ((source instanceof WmiView)) {
					sourceView = (WmiView) source;
					handled = DEFAULT_BINDER.dispatch(e, sourceView);
					if (handled) {
						e.consume();
					}
				}
			}
			if (!handled) {
				super.keyPressed(e);				
			}
		}
		
		// Any consumed press ends a non-standard entry mode and records the caret's horizontal
		// position.
		if (e.isConsumed()) {
			resetMode(ctxMgr, oldMode);
			if (sourceView != null) {
				WmiMathDocumentView docView = sourceView.getDocumentView();
				if (docView != null) {
					docView.saveLastHorizontalPosition();
				}
			}
		} else if (RuntimePlatform.isMac_10_2()) {
            // Delete, backspace and tab are not passed on to keyTyped(), otherwise they would act twice.
            if (!(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_TAB)) {
        	    // On this platform an unconsumed press is forwarded to keyTyped directly.
        	    keyTyped(e);
            }
        }
	}

	public void keyReleased(KeyEvent e) {
		WmiContextManager ctxMgr = getContextManager(e);
		Wmi2DEntryMode oldMode = getMode(ctxMgr);
		boolean handled = false;

		// Modified space presses are processed from the release
		// event on Unix.
		if (RuntimePlatform.isUnix()) {
			if (!e.isConsumed()) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					if (e.isControlDown() || e.isMetaDown() || e.isShiftDown()) {
						Object source = e.getSource();
						if ((source instanceof WmiView)) {
							WmiView view = (WmiView) source;
							handled = DEFAULT_BINDER.dispatch(e, view);
							if (handled) {
								e.consume();
							}
						}
						if (!handled) {
							super.keyPressed(e);
						}
					}
				} else if (isDeadKey(e.getKeyCode())) {
					super.keyReleased(e);
				}
			}
		}

		if (e.isConsumed()) {
			resetMode(ctxMgr, oldMode);
		}
		
		// Listeners are notified whether or not the event was consumed.
		notifyKeyReleased(e);
	}

	/**
	 * Default modifier checks. Subclasses may choose to override this method if
	 * they wish to modify modifier validation.
	 * 
	 * @param e
	 *            a KeyEvent
	 * @return true if we should run our listeners, false otherwise
	 */
	protected boolean checkModifiers(KeyEvent e) {
		// Ctrl or Meta always blocks; Alt blocks everywhere except Mac.
		if (e.isControlDown() || e.isMetaDown() || (e.isAltDown() && !RuntimePlatform.isMac())) {
			return false;
		} else {
			return true;
		}

	}

	public void keyTyped(KeyEvent e) {
		WmiContextManager ctxMgr = getContextManager(e);
		Wmi2DEntryMode oldMode = getMode(ctxMgr);
		boolean handled = false;

		// Only run through the listener when no disallowed modifiers are down
		// and the key is not escape
		if (!e.isConsumed() && checkModifiers(e) && e.getKeyChar() != '\033') {
			Object source = e.getSource();
			if ((source instanceof WmiView)) {
				WmiView view = (WmiView) source;
				// Taken before the dispatch: a typed character replaces the view it was typed in.
				WmiMathDocumentView docView = view.getDocumentView();
				handled = DEFAULT_BINDER.dispatch(e, view);
				if (handled) {
					e.consume();
					// As for a consumed press, record where the caret now stands for Up and Down.
					docView.saveLastHorizontalPosition();
				}
			}
			if (!handled) {
				// Unhandled typed keys use the superclass press handling.
				super.keyPressed(e);
			}
		}

		if (e.isConsumed()) {
			resetMode(ctxMgr, oldMode);
		}
		
		// Listeners are notified whether or not the event was consumed.
		notifyKeyTyped(e);
	}

	// Some key sequences, such as Shift+Tab, are ignored on keyPressed.
	private boolean acceptKeyPressed(KeyEvent e) {
		boolean accept = e.isControlDown() || e.isMetaDown() || e.isShiftDown();
		if (accept) {
			// Built from the character and modifiers so it compares equal to the entry in
			// IGNORE_PRESSED.
			KeyStroke ks = KeyStroke.getKeyStroke(new Character(e.getKeyChar()), e.getModifiers());
			if (IGNORE_PRESSED.contains(ks)) {
				accept = false;
			}
		}
		return accept;
	}

	/**
	 * Common dispatching work done after a key event has been filtered by the
	 * key listener.
	 * 
	 * @param event
	 *            an event which will be dispatched
	 * @param view
	 *            the helper object which helps with the dispatching work
	 * @param caret
	 * @param selection
	 * @param editable
	 * @return true if the key was actually processed, false otherwise
	 */
	protected boolean finalKeyDispatch(KeyEvent event, WmiView view, WmiCaret caret, WmiSelection selection, boolean editable) {
		boolean success = false;

		if (view != null) {
			// check if there is a special dispatch binder for this model
			// tag.
			WmiModel model = view.getModel();

			if (model != null) {
				// Lookup order is the model tag's own binder, then DEFAULT_BINDER, then the
				// superclass; the first that reports success stops the chain.
				WmiKeyBinder binder = (WmiKeyBinder) TAG_TO_BINDING.get(model.getTag());
				if (binder != null) {
					success = binder.dispatch(event, view);
				}
			}
		}
		
		// try the global bindings ahead of the 
		// default controller handling.
		if (!success) {
			// view may be null here; WmiInsertDispatch returns true for a null view.
			success = DEFAULT_BINDER.dispatch(event, view);
		}

		if (!success) {
			success = super.finalKeyDispatch(event, view, caret, selection, editable);
		}

		return success;
	}

	private WmiContextManager getContextManager(KeyEvent e) {
		Object source = e.getSource();
		if ((source instanceof WmiView)) {
			WmiMathDocumentView docView = ((WmiView) source).getDocumentView();
			return docView.getContextManager();
		}
		return null;
	}

	private Wmi2DEntryMode getMode(WmiContextManager ctxMgr) {
		// Standard mode is assumed when the source is not a view or has no context manager.
		return ctxMgr != null ? ctxMgr.getEntryMode() : WmiContextManager.EM_STANDARD;
	}

	private void resetMode(WmiContextManager ctxMgr, Wmi2DEntryMode oldMode) {
		// special case: preserve entry mode from previous key
		// events so we can do key-by-key processing of
		// sequences of keys pressed

		// if we started in standard 2D mode, the key event
		// that is called must have ended the same way
		// otherwise, the keypress event chain must have broken
		// so we stop the entry mode from being maintained
		// forever
		if (!oldMode.equals(WmiContextManager.EM_STANDARD)) {
			ctxMgr.updateEntryMode(WmiContextManager.EM_STANDARD);
		}
	}

	/**
	 * Do not map tabs to characters.
	 */
	protected boolean treatTabsAsChars() {
		return false;
	}

	/**
	 * Default dispatch operation for commands. A class implementing this
	 * operation for key bindings will invoke the command associated with this
	 * class.
	 * 
	 */
	public static class WmiCommandDispatch implements WmiKeyBinder.WmiDispatchOperation {

		String command = null;

		public WmiCommandDispatch(String command) {
			this.command = command;
		}

		public boolean dispatch(KeyEvent event, WmiView view) {
			WmiCommand.invokeCommand(command);
			// Always reports success; the event and view are ignored.
			return true;
		}
	}

	/**
	 * Default dispatch handler for key inserts. A class implementing this
	 * operation for key bindings will insert the key being pressed into the
	 * document.
	 * 
	 */
	public static class WmiInsertDispatch implements WmiKeyBinder.WmiDispatchOperation {

		/**
		 * Returns true on every path, including null view, failed lock and logged exceptions, so a
		 * bound character counts as handled and never reaches later handlers.
		 */
		public boolean dispatch(KeyEvent event, WmiView view) {
			WmiCompositeModel parent = null;

			if (view == null || view.getModel() == null) {
				return true;
			}

			boolean inserted = false;
			WmiMathDocumentView docView = view.getDocumentView();
			WmiContextManager ctxMgr = docView.getContextManager();
			WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
			// On failure to lock, the key is still reported as handled and nothing is inserted.
			if (!WmiModelLock.writeLock(docModel, true)) {
				return true;
			}

			try {
				WmiModel model = view.getModel();
				parent = model != null ? model.getParent() : null;

				if (parent != null) {
					// if in greek mode, need to consume the next character and
					// insert the matching
					// greek symbol
					if (ctxMgr != null && ctxMgr.getEntryMode().equals(WmiContextManager.EM_GREEK)) {
						String entity = WmiGreekKeyboardMapper.getGreekEntity(event.getKeyChar());
						if (entity != null) {
							WmiInsertEntityCommand.DEFAULT_ENTITY_INSERTER.insert(docView, entity);
							inserted = true;
						}
					}

					if (!inserted) {
						char ch = event.getKeyChar();
						// Unless the '*' is an escaped insert, it is replaced by U+22C5 (dot
						// operator), so typing a*b inserts a, U+22C5, b.
						if (ch == '*') {
							if (!WmiInsertGenericMathCommand.isEscapedInsert(docView, "*")) {
								ch = 0x22c5;
							}
						}

						WmiInsertTokenCommand.insertAndUpdate(ch, view, null);
					}
				}
				
			} catch (WmiModelIndexOutOfBoundsException mbi) {
				// Model errors are logged, not rethrown; the lock is still released in finally.
				WmiErrorLog.log(mbi);
			} catch(WmiNoReadAccessException nra) {
				WmiErrorLog.log(nra);
			} catch(WmiNoUpdateAccessException nua) {
				WmiErrorLog.log(nua);
			} catch(WmiNoWriteAccessException nwa) {
				WmiErrorLog.log(nwa);
			} finally { 
				WmiModelLock.writeUnlock(docModel);
			}
			return true;
		}
	}

	// A simple mapper for converting Latin1 alphabet characters to
	// HTML entity representations of the Greek equivalent
	private static class WmiGreekKeyboardMapper {

		private static final HashMap GREEK_CHARS = new HashMap();

		static {
			// Not alphabetical by sound in places: c gives psi, q gives chi, y gives theta.
			addCharGreekMapping('a', "&alpha;");
			addCharGreekMapping('b', "&beta;");
			addCharGreekMapping('c', "&psi;");
			addCharGreekMapping('d', "&delta;");
			addCharGreekMapping('e', "&varepsilon;");
			addCharGreekMapping('f', "&phi;");
			addCharGreekMapping('g', "&gamma;");
			addCharGreekMapping('h', "&eta;");
			addCharGreekMapping('i', "&iota;");
			addCharGreekMapping('j', "&varphi;");
			addCharGreekMapping('k', "&kappa;");
			addCharGreekMapping('l', "&lambda;");
			addCharGreekMapping('m', "&mu;");
			addCharGreekMapping('n', "&nu;");
			addCharGreekMapping('o', "&omicron;");
			addCharGreekMapping('p', "&pi;");
			addCharGreekMapping('q', "&chi;");
			addCharGreekMapping('r', "&rho;");
			addCharGreekMapping('s', "&sigma;");
			addCharGreekMapping('t', "&tau;");
			addCharGreekMapping('u', "&upsilon;");
			addCharGreekMapping('v', "&varpi;");
			addCharGreekMapping('w', "&omega;");
			addCharGreekMapping('x', "&xi;");
			addCharGreekMapping('y', "&theta;");
			addCharGreekMapping('z', "&zeta;");

			addCharGreekMapping('A', "&Alpha;");
			addCharGreekMapping('B', "&Beta;");
			addCharGreekMapping('C', "&Psi;");
			addCharGreekMapping('D', "&Delta;");
			addCharGreekMapping('E', "&epsilon;");
			addCharGreekMapping('F', "&Phi;");
			addCharGreekMapping('G', "&Gamma;");
			addCharGreekMapping('H', "&Eta;");
			addCharGreekMapping('I', "&digamma;");
			// J, Q and V map to themselves; characters with no entry return null from
			// getGreekEntity.
			addCharGreekMapping('J', "J");
			addCharGreekMapping('K', "&varkappa;");
			addCharGreekMapping('L', "&Lambda;");
			addCharGreekMapping('M', "&Mu;");
			addCharGreekMapping('N', "&Nu;");
			addCharGreekMapping('O', "&Omicron;");
			addCharGreekMapping('P', "&Pi;");
			addCharGreekMapping('Q', "Q");
			addCharGreekMapping('R', "&Rho;");
			addCharGreekMapping('S', "&Sigma;");
			addCharGreekMapping('T', "&varsigma;");
			addCharGreekMapping('U', "&Upsilon;");
			addCharGreekMapping('V', "V");
			addCharGreekMapping('W', "&Omega;");
			addCharGreekMapping('X', "&Xi;");
			addCharGreekMapping('Y', "&Theta;");
			addCharGreekMapping('Z', "&vartheta;");
		}

		public static String getGreekEntity(char c) {
			Character character = new Character(c);
			String entity = (String) GREEK_CHARS.get(character);

			return entity;
		}

		private static void addCharGreekMapping(char c, String entity) {
			Character character = new Character(c);
			GREEK_CHARS.put(character, entity);
		}
	}
}
