package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.components.WmiToolBar;
import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiInputLock;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.platform.WmiComboBoxUIFactory;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * This is the base abstract class for all WmiCommands.
 */
public abstract class WmiCommand extends AbstractAction
{
    public static final int NORMAL = 0;
    public static final int TOGGLE = 1;
    public static final int MULTI_OPTION = 2;
    public static final int SWITCHING = 3;

    public static final int ICON_SIZE_NONE = 0;
    public static final int ICON_SIZE_SMALL = 1;
    public static final int ICON_SIZE_LARGE = 2;

    public static final int MENU_ITEM_KEY = 0;
    public static final int TOOLTIP_KEY = 1;
    public static final int ICON_KEY = 2;
    public static final int ACCELERATOR_KEY = 3;
    public static final int BUTTON_TEXT_KEY = 4;
    public static final int UNDO_KEY = 5;
    public static final int EDIT_KEY = 6;
    public static final int LOCK_KEY = 7;
    public static final int BACKGROUND_KEY = 8;
    public static final int DOCUMENT_KEY = 9;
    public static final int ALT_TEXT_KEY = 10;
    public static final int TOOLBAR_ITEM_KEY = 11;
    public static final int INPUT_LOCK_KEY = 12;
    public static final int RESOURCE_KEY_COUNT =  13;

    public static final String MENU_KEY_STRING = ".menu";
    public static final String MENU_MODEL_KEY_STRING = ".model";
    public static final String MENU_ITEM_KEY_STRING = ".menuitem";
    public static final String TOOLTIP_KEY_STRING = ".tooltip";
    public static final String ICON_KEY_STRING = ".icon";
    public static final String ACCELERATOR_KEY_STRING = ".accel";
    public static final String PRIORITY_KEY_STRING = ".priority";
    public static final String BUTTON_TEXT_KEY_STRING = ".button";
    public static final String UNDO_KEY_STRING = ".undo";
    public static final String EDIT_KEY_STRING = ".edit";
    public static final String LOCK_KEY_STRING = ".lock";
    public static final String INPUT_LOCK_KEY_STRING = ".inputlock";
    public static final String BACKGROUND_KEY_STRING = ".background";
    public static final String PROXY_KEY_STRING = ".proxy";
    public static final String FULLY_QUALIFIED_PROXY_KEY_STRING = ".fullyQualifiedProxy";
    public static final String DOCUMENT_TYPE_TAG = "documentType";
    public static final String ALT_TEXT_STRING = ".altText";
    public static final String TOOLBAR_ITEM_KEY_STRING = ".toolbar";
    public static final String RESOURCE_PACKAGE_KEY = "package";
    public static final String RESOURCE_CLASSES_KEY = "classes";

    private static final String LOCK_VALUE_WRITE = "WRITE";
    private static final String LOCK_VALUE_READ = "READ";
    private static final String LOCK_VALUE_NONE = "NONE";
    private static final String PROP_VALUE_TRUE = "TRUE";
    private static final String PROP_VALUE_FALSE = "FALSE";

    // Placeholder item so that a combo box with no loaded entries is never empty.
    private static final String DEFAULT_COMBO_CONTENTS = "<No Items>";

    // Document type used when there is no active document view.
    private static WmiDocumentType defaultDocType = null;

    /**
     * Maps a document type tag to a map from command name to the proxies registered under that
     * name, in descending priority order.
     */
    private static HashMap commandMap = new HashMap();
    /**
     * Maps a document type tag to a map from WmiShortcutCombination to the proxies bound to that
     * keystroke, also in descending priority order.
     */
    private static HashMap keyMap = new HashMap();

    private static boolean menuTipsEnabled = false;
    private static boolean autoRegister = true;

    private String name = null;
    private WmiResourcePackage bundle = null;
    private Integer modelLockType = null;
    private Boolean inputLockType = null;
    private Boolean backgroundCommand = null;
    private ArrayList queueableCommandList;
    private ArrayList buttonList; // used to disable/enable all the buttons associated with this command.

    // cached resources and icons
    private String[] resourceValue = null;
    private boolean[] resourceLoadNeeded = null;
    private Icon[] icons = null;
    private int iconSize = ICON_SIZE_NONE;

    /**
     * Creates a command, registering it unless a command with the same name
     * exists and replace is false.
     *
     * @param name the name of the command
     * @param replace whether to register even if the name is already registered
     * @param register whether to register the command
     * @param bundle the resource package for the command, or null to use getResourcePath()
     */
    protected WmiCommand(String name, boolean replace, boolean register, WmiResourcePackage bundle)
    {
        // The bundle is set before registration because registering reads the document type,
        // priority and accelerators through getResource. When bundle is null, those reads call
        // getResourcePath() while the subclass constructor has not yet run, so overrides must not
        // depend on subclass instance fields.
        this.bundle = bundle;

        // check if we should register this command
        boolean registerCmd = (name != null && register);
        if (registerCmd && !replace) {
            Object docTypeObject = commandMap.get(getDocumentTypeTag());
            if (docTypeObject instanceof HashMap && ((HashMap) docTypeObject).containsKey(name)) {
                registerCmd = false;
            }
        }
        this.name = name;

        // Registration is skipped when auto registration is off, when the name is null, or when
        // register is false.
        if (autoRegister && registerCmd) {
            registerCommand(this);
        }

        queueableCommandList = new ArrayList();
        buttonList = new ArrayList();
    }

    /**
     * Creates a command that loads its resources from the package given by getResourcePath().
     * 
     * @param name the name of the command
     * @param replace whether to register even if the name is already registered
     * @param register whether to register the command
     */
    protected WmiCommand(String name, boolean replace, boolean register)
    {
        this(name, replace, register, null);
    }

    protected WmiCommand(String name, boolean replace)
    {
        this(name, replace, true);
    }

    protected WmiCommand(String name)
    {
        this(name, false);
    }

    /**
     *  Returns the proxy for the named command in the active document view.
     *
     * @param name is the name of the command.
     */
    public static WmiCommandProxy getCommandProxy(String name)
    {
        return getCommandProxy(name, WmiMathDocumentView.getActiveDocumentView());
    }

    public static WmiCommandProxy getCommandProxy(String name, WmiMathDocumentView docView)
    {
        WmiCommandProxy command = null;

        WmiDocumentType docType;
        // Without a view the default document type is used, and isEnabled is called with the null
        // view.
        if (docView == null) {
            docType = getDefaultDocumentType();
        } else {
            docType = docView.getDocumentType();
        }
        
        String currentDocType = docType.getDocumentType();

        // Document type tags are tried in the order given by getDocumentTagAfter until it returns
        // null. The first tag whose list yields a proxy ends the search.
        while (currentDocType != null) {

            Object obj = commandMap.get(currentDocType);

            if (obj != null) {

                // look up the name
                List list = (List)((HashMap) obj).get(name);

                if (list != null) {

                    // take the first enabled command we can find & break.
                    for (Iterator ite = list.iterator(); ite.hasNext();) {
                        WmiCommandProxy cp = (WmiCommandProxy) ite.next();

                        if (cp != null) {
                            // A proxy that consumes events is taken even when it is disabled. The
                            // default shouldConsumeEvent returns true, so by default the highest
                            // priority proxy wins whether or not it is enabled.
                            if (cp.shouldConsumeEvent() || cp.isEnabled(docView)) {
                                command = cp;
                                break;
                            }
                        }
                    }
                }
            }

            if (command != null) {
                break;
            }

            currentDocType = docType.getDocumentTagAfter(currentDocType);
        }

        return command;
    }


    /**
     * Returns the proxy for the named command in the active document view.
     *
     * @param name is the name of the command to be obtained.
     */
    public static WmiCommandProxy getCommand(String name)
    {
        return getCommandProxy(name);
    }

    /**
     * Gets a command instance for the given name
     */
    public static WmiCommand getCommandInstance(String name)
    {
        WmiCommand retVal = null;
        WmiCommandProxy cp = getCommandProxy(name);

        if (cp != null) {
            retVal = cp.getInstance();
        }
        return retVal;
    }

    /**
     * @return whether auto register is enabled or not
     */
    protected static boolean isAutoRegisterEnabled()
    {
        return autoRegister;
    }

   /**
    * Finds the command bound to the keystroke of the given key event.
    * 
    * The document types of the active view are searched in order, so the
    * same key can be bound to different commands for different document types.
    * 
    * A keystroke is first matched with its key character; if nothing is
    * bound to it, it is matched again by key code only.
    */
    public static WmiCommandProxy getCommandProxy(KeyEvent e)
    {
        WmiCommandProxy command = null;

        WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
        // Only the shift, ctrl, meta and alt down masks of the event take part in matching. The
        // other modifier bits are dropped by WmiShortcutCombination.
        WmiShortcutCombination keyStroke = new WmiShortcutCombination(e.getKeyChar(), e.getKeyCode(), e.getModifiersEx());

        // Precondition: there must be an active document view. Its document type is used without a
        // null check, unlike the name based lookup, which falls back to the default document type.
        String currentDocType = docView.getDocumentType().getDocumentType();

        while (currentDocType != null) {
            Object obj = keyMap.get(currentDocType);
            
            if (obj instanceof HashMap) {
                List list = (List)((HashMap) obj).get(keyStroke);
                if (list == null) {

                    // Fall back to matching by key code only
                    WmiShortcutCombination newKeyStroke = new WmiShortcutCombination(KeyEvent.CHAR_UNDEFINED, e.getKeyCode(), e.getModifiersEx());
                    // A second combination is needed because the constructor discards the key code
                    // whenever the key char is defined. A binding stored by key code only can
                    // therefore match only a combination whose char is CHAR_UNDEFINED.
                    list = (List) ((HashMap) obj).get(newKeyStroke);
                }

                if (list != null) {

                    // take the first enabled command we can find & break.
                    for (Iterator ite = list.iterator(); ite.hasNext();) {
                        WmiCommandProxy cp = (WmiCommandProxy) ite.next();

                        if (cp != null) {
                            if (cp.shouldConsumeEvent() || cp.isEnabled(docView)) {
                                command = cp;
                                break;
                            }
                        }
                    }
                }
            }

            if (command != null) {
                command.getPriority();
                break;
            }

            currentDocType = docView.getDocumentType().getDocumentTagAfter(currentDocType);
        }

        return command;
    }

    public static WmiCommandProxy getCommand(KeyEvent e)
    {
        return getCommandProxy(e);
    }


    /**
     *  Returns the view which this command action took place on. This 
     * method should only be called if the caller is sure that the source
     * of the action was a menu item or a tool bar button. If this is not
     * the case, then this method will probably return null.
     */
    public static WmiMathDocumentView getDocumentView(ActionEvent event)
    {
        WmiMathDocumentView docView = null;
        WmiView view = getView(event);

        if (view != null) {
            docView = view.getDocumentView();
        }

        return docView;
    }

    /**
     * default WmiDocumentType used in event that current view is null
     */
    public static void setDefaultDocumentType(WmiDocumentType type)
    {
        defaultDocType = type;
    }

    public static WmiDocumentType getDefaultDocumentType()
    {
        // Created on first use if none was set.
        if (defaultDocType == null) {
            defaultDocType = new WmiDocumentType();
        }
        return defaultDocType;
    }

    /**
     *  Returns the view which this command action took place on. This 
     * method should only be called if the caller is sure that the source
     * of the action was a view. If this is not
     * the case, then this method will probably return null.
     */
    public static WmiView getView(ActionEvent event)
    {
        WmiView view = null;

        if (event != null) {
            Object source = event.getSource();
            if (source instanceof WmiView) {
                view = (WmiView) source;
            }
        }
        return view;
    }

    public static void getViews(ActionEvent event, Collection storeViews)
    {

        if ((event == null) || (storeViews == null)) {
            return;
        }

        Object source = event.getSource();
        if (source instanceof WmiView) {
            storeViews.add(source);
        } else if (source instanceof Collection) {

            for (Iterator it = ((Collection) source).iterator(); it.hasNext();) {
                // Items that are not views are skipped. A source that is neither a view nor a
                // collection adds nothing.
                Object item = it.next();
                if (item instanceof WmiView) {
                    storeViews.add(item);
                }
            }
            return;
        }

    }

    /**
     * Looks up the command with the given name, and invokes it.
     * @param name the name of the command to invoke
     */
    public static void invokeCommand(String name)
    {

        WmiCommand command = getCommandProxy(name);
        if (command != null) {
            // The proxy itself is the event source, and the action command string is the command
            // name.
            ActionEvent event = new ActionEvent(command, 0, name);
            command.actionPerformed(event);
        }
    }

    /**
     * Registers this command into the global command mapping.
     * Commands registered under the same name are ordered by
     * their priority.
     */
    public static void registerCommand(WmiCommand command)
    {
        WmiCommandProxy addMe = WmiCommandProxy.getProxyForCommand(command);
        registerCommand(addMe);
    }

    /** 
     * This method is where a command is registered.  Commands of the same name
     * and document type are kept in a list ordered by descending priority, and
     * the command's key bindings are registered as well.
     */
    public static void registerCommand(WmiCommandProxy command)
    {
        String docType = command.getDocumentTypeTag();
        Object docTypeObject = commandMap.get(docType);
        Object listObject;
        List list;
        int position;
        if (docTypeObject == null) {
            docTypeObject = new HashMap();
            commandMap.put(command.getDocumentTypeTag(), docTypeObject);
        }
        if (docTypeObject instanceof HashMap) {
            listObject = ((HashMap) docTypeObject).get(command.getName());
            if (listObject == null) {
                listObject = new LinkedList();
                ((HashMap) docTypeObject).put(command.getName(), listObject);
            }
            list = (List) listObject;
            // Finds the first entry whose priority is not higher than the new one, so the new
            // proxy goes ahead of existing entries of equal priority. With priorities 5, 3, 3, a
            // new proxy of priority 3 is inserted at index 1, giving 5, 3 (new), 3, 3.
            for (position = 0; position < list.size(); position++) {
                if ((((WmiCommandProxy) list.get(position)).getPriority()) <= command.getPriority()) {
                    break;
                }
            }
            list.add(position, command);
        }

        // register the key bindings for all priorities
        KeyStroke[] keystrokeArray = command.getKeyBindings();
        if (keystrokeArray != null) {

            // Register every accelerator key for this command
            for (int i = 0; i < keystrokeArray.length; i++) {
                KeyStroke keystroke = keystrokeArray[i];
                if (keystroke != null) {
                    int modifiers = keystroke.getModifiers();
                    command.registerKeyBinding(docType, new WmiShortcutCombination(keystroke.getKeyChar(), keystroke.getKeyCode(), modifiers));

                    /* Also register the keystroke with the command's ignorable modifier
                     * added, so that it matches whether or not that modifier is used.
                     */
                    int modifiedModifiers = modifiers | command.getIgnorableModifier();
                    // With a binding of ctrl S and an ignorable mask of shift, a second entry for
                    // ctrl shift S is added. When the mask adds no new bit, the second
                    // registration is skipped.
                    if (modifiedModifiers != modifiers) {
                        command.registerKeyBinding(docType, new WmiShortcutCombination(keystroke.getKeyChar(), keystroke.getKeyCode(), modifiedModifiers));
                    }
                }
            }
        }

    }

    /**
     *  Instantiates every concrete command class in the given package.
     */
    public static void loadCommandPackage(String packageName)
    {
        Class[] commandClasses = ResourceLoader.getClasses(packageName, WmiCommand.class);

        // instantiate each one of them (should force them to register themselves).
        for (int i = 0; i < commandClasses.length; i++) {
            try {
                // Abstract classes are skipped. Instantiating the others registers them through
                // the constructor when auto registration is on. A failure is printed, and the
                // remaining classes still load.
                if (!Modifier.isAbstract(commandClasses[i].getModifiers())) {
                    commandClasses[i].newInstance();
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * sets whether the menu tips are enabled or not.
     * 
     * @param enabled the new state
     */
    public static void setMenuTipsEnabled(boolean enabled)
    {
        menuTipsEnabled = enabled;
    }

    /**
     * if true, then the menu tips (tool tips that pop up next to menu items in menus)
     * are displayed.
     */
    public static boolean getMenuTipsEnabled()
    {
        return menuTipsEnabled;
    }

    /**
     * sets whether newly created commands register themselves automatically.
     */
    public static void setAutoRegister(boolean state)
    {
        autoRegister = state;
    }

    /*
     * **************************************************************************
     * Command Information
     * **************************************************************************
     */

    /**
     *  Gets a unique string name for the command.
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * @return the document type tag(s) this command can be loaded for.
     */
    public String getDocumentTypeTag()
    {
        return getResource(DOCUMENT_KEY);
    }

    /**
     *  Returns the type of this command.
     *
     * @return the type of this command.
     */
    public int getType()
    {
        return NORMAL; // by default, commands are normal
    }

    /*
     * **************************************************************************
     * Functional commands
     * **************************************************************************
     */

    /**
     *  This turns this command's buttons and the command itself on or off.
     */
    public final void setEnabled(boolean newValue)
    {

        int i;
        // Every tracked button is set to the same state as the action itself.
        for (i = 0; i < buttonList.size(); i++) {
            AbstractButton btn = (AbstractButton) buttonList.get(i);
            btn.setEnabled(newValue);
        }

        super.setEnabled(newValue);

    }

    /**
     * @return whether or not the command executes on the background thread.
     */
    public boolean isBackgroundTask()
    {
        if (this.backgroundCommand == null) {
            boolean inBackground = false;
            String cmdType = getResource(BACKGROUND_KEY);

            // Any value containing "TRUE" in any case, such as "true", marks the command as a
            // background task. The result is cached after the first call.
            if (cmdType != null && (cmdType.toUpperCase().indexOf(PROP_VALUE_TRUE) >= 0)) {
                inBackground = true;
            }

            this.backgroundCommand = new Boolean(inBackground);
        }

        return this.backgroundCommand.booleanValue();
    }

    /**
     *  @return whether or not this command is an update command.
     */
    public boolean isUpdateCommand()
    {
        // By default commands are not update commands.
        return false;
    }

    /**
     * @return whether this command is selected on not. Only applicable if the command
     * is of type TOGGLE.
     */
    public boolean isSelected()
    {
        // By default commands are not toggle types, hence can't be selected
        return false;
    }

    /**
     * @return whether this command is selected or not. Only applicable if the command
     * is of type TOGGLE. Some toggle commands require document information to
     * determine if they're selected or not, in this case, override this method.
     */
    public boolean isSelected(WmiMathDocumentView view)
    {
        return isSelected();
    }

    /**
     * @return whether this command has to wait for an input lock before it
     * can execute. Commands wait for input locks unless their input lock
     * resource is set to false.
     */
    public boolean waitsForInputLock()
    {
        if (inputLockType == null) {
            boolean result = true;
            String lockType = getResource(INPUT_LOCK_KEY);

            // Only a value equal to "false", ignoring case, turns waiting off. A missing value or
            // any other value keeps the default of waiting.
            if (lockType != null) {
                if (lockType.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    result = false;
                }
            }
            inputLockType = new Boolean(result);
        }

        return inputLockType.booleanValue();
    }

    /**
     * @return the type of the model lock this command needs: 1 for WRITE,
     * -1 for NONE and 0 otherwise.
     */
    public int lockTypeRequired()
    {
        if (modelLockType == null) {
            int lockCode = 0;
            String lockType = getResource(LOCK_KEY);

            if (lockType != null) {
                // Matching is by substring after upper-casing, and WRITE is tested first. So
                // "read/write" gives 1, "none" gives -1, and "read" or a missing value gives 0.
                // The result is cached after the first call.
                if (lockType.toUpperCase().indexOf(LOCK_VALUE_WRITE) >= 0) {
                    lockCode = 1;
                } else if (lockType.toUpperCase().indexOf(LOCK_VALUE_NONE) >= 0) {
                    lockCode = -1;
                }
            }

            modelLockType = new Integer(lockCode);
        }
        return modelLockType.intValue();
    }

    /**
     *  Returns whether the command is enabled, based 
     * on the state of the command, as reported by "isEnabled(WmiView)"
     * for the active document view.
     */
    public final boolean isEnabled()
    {

        boolean result = true;
        // Without an active document view, the command counts as enabled.
        WmiMathDocumentView mathView = WmiMathDocumentView.getActiveDocumentView();
        if (mathView != null) {
            result = isEnabled(mathView);
        }

        return result;
    }

    /**
     * @return whether input is enabled, that is, whether the active document's
     * input lock is not locked. It is up to the commands to decide whether
     * they will operate with the input lock or not.
     */
    public boolean isInputEnabled()
    {
        // Input counts as enabled when there is no active view, or when that view has no input
        // lock.
        boolean inputEnabled = true;
        WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();

        if (docView != null) {
            WmiInputLock inputLock = docView.getInputLock();
            if (inputLock != null) {
                inputEnabled = !inputLock.isLocked();
            }
        }

        return inputEnabled;
    }

    /**
     *  @param  view the view with respect to which the enabled state is to be determined
     * @return whether the command is enabled
     */
    public abstract boolean isEnabled(WmiView view);

    /**
     * Return true if the command instance should consume the event.  By
     * default, any command matched should swallow the event unless otherwise
     * overridden.
     */
    public boolean shouldConsumeEvent()
    {
        // By default, any command matched should swallow the event.
        return true;
    }

    /*
     * **************************************************************************
     * Menu Item Support
     * **************************************************************************
     */

    /**
     *  Creates a menu item for this command, with its text, tool tip,
     * accelerator and mnemonic taken from the resources.
     */
    public JMenuItem createMenuItem()
    {
        JMenuItem item = null;
        String mnemonic = null;

        String itemText = getResource(MENU_ITEM_KEY);
        String tipText = getResource(TOOLTIP_KEY);
        String altText = null;

        if (getType() == WmiCommand.SWITCHING) {
            altText = getResource(ALT_TEXT_KEY);
        }

        // A '~' in the menu text marks the mnemonic and is removed from the displayed text.
        if (itemText != null) {
            mnemonic = WmiComponentUtil.getMnemonic(itemText);
            itemText = StringTools.removeTilde(itemText);
        }

        item = createMenuItem(itemText, altText);

        if (tipText != null) {
            item.setToolTipText(tipText);
        }

        item.addActionListener(this);

        KeyStroke[] accelKeyStrokes = getKeyBindings();

        if (accelKeyStrokes != null) {

            // For menu items, we only keep the main accelerator key.
            item.setAccelerator(accelKeyStrokes[0]);
        }

        if (mnemonic != null && (mnemonic.length() == 1)) {
            item.setMnemonic(mnemonic.charAt(0));
        }

        return item;
    }

    /**
     *  Creates a menu item for this command, but overrides the text (this is used 
     * for boolean style menu items - the text might toggle based on the state of the
     * command).
     *
     * @param itemText the text the menu item should display
     */
    public JMenuItem createMenuItem(String itemText)
    {
        return createMenuItem(itemText, null);
    }

    /**
     * Create a menu item for this command, but overrides the text and allows
     * an alternative text string.
     *
     * @param itemText the text the menu item should display
     * @param altText the alternative text to display the menu item is
     * a switching item.
     */
    public JMenuItem createMenuItem(String itemText, String altText)
    {
        JMenuItem item = null;

        // A MULTI_OPTION command gets no menu item here, and null is returned.
        switch (getType()) {
            case NORMAL:
                item = new WmiNormalMenuItem(itemText, this);
                break;
            case TOGGLE:
                item = new WmiToggleMenuItem(itemText);
                break;
            case SWITCHING:
                // Without alternative text, both states of a switching item show the same text.
                if (altText != null) {
                    item = new WmiSwitchingMenuItem(itemText, altText);
                } else {
                    item = new WmiSwitchingMenuItem(itemText, itemText);
                }
                break;
        }

        // Set the font size to 12.0 for Simplified Chinese on Windows
        if (item != null) {
            if (RuntimePlatform.isWindows() && RuntimeLocale.isSimplifiedChinese()) {
                Font font = item.getFont();
                item.setFont(font.deriveFont(12.0f));
            }
        }

        return item;
    }

    /**
     * Creates a menu item for this command, and appends it to the given menu.
     * This takes care of inserting the menu item, and listening to its activation.
     * By using this method, the controller can enforce rules on when menu items 
     * can and cannot be enabled.
     */
    public JMenuItem createMenuItem(JMenu menu)
    {
        return createMenuItem(menu, -1);
    }

    /**
     * Adds the listeners to the menu that keep the item's state up to date.
     */
    public void addMenuListeners(JMenu menu, JMenuItem item)
    {

        // The enabled, selected and text state is set once here, so the item is correct before its
        // menu is first shown. The listeners then refresh it on every show and hide.
        item.setEnabled(isEnabled());
        switch (getType()) {
            case NORMAL:
                menu.addMenuListener(new WmiMenuActivateListener(item));
                break;
            case TOGGLE:
                menu.addMenuListener(new WmiToggleMenuActivateListener(item));

                item.setSelected(isSelected());
                break;
            case SWITCHING:
                WmiSwitchingItemActivateListener switcher = null;
                
                if (item instanceof WmiSwitchingMenuItem) {
                    switcher = new WmiSwitchingItemActivateListener((WmiSwitchingMenuItem) item);
                    menu.addMenuListener(switcher);
                    item.setText(switcher.getItemText());                    
                }
                break;
        }

        if (item instanceof WmiMenuItem) {
            ((WmiMenuItem) item).setContainingMenu(menu);
        }
    }

    /**
     * Creates a menu item for this command, and inserts it into into the position in
     * the menu specified by 'pos'. If 'pos' is negative, the item is appended to
     * the end of the menu.
     */
    public final JMenuItem createMenuItem(JMenu menu, int pos)
    {
        JMenuItem item = createMenuItem();

        // A negative position appends the item. Otherwise it is inserted at pos.
        if (pos < 0) {
            menu.add(item);
        } else {
            menu.insert(item, pos);
        }

        addMenuListeners(menu, item);

        return item;
    }

    /*
     * **************************************************************************
     * Button Support
     * **************************************************************************
     */
    /**
     *  Creates a button for this command of the specified size.
     */
    public AbstractButton createButton(int buttonIconSize)
    {
        return createButton(buttonIconSize, 24);
    }

    /**
     * Creates a button for this command of the specified size.
     */
    public AbstractButton createButton(int buttonIconSize, int preferredSize)
    {
        AbstractButton theButton = null;
        String iconPath;
        String text;
        // Icons from the previous button are reused only when the same icon size is requested. A
        // different size reloads the icons and replaces the cache.
        if ((iconSize == buttonIconSize) && (icons != null)) {
            theButton = new WmiToolBarButton(icons);
        } else {
            // and the button
            iconPath = getResource(ICON_KEY);
            if (iconPath != null) {
                theButton = new WmiToolBarButton(buttonIconSize, preferredSize, iconPath, getResourceDirectory());
                // and save the icons for the next button, If there is one
                icons = new Icon[2];
                icons[0] = ((WmiToolBarButton) theButton).getIcon();
                icons[1] = ((WmiToolBarButton) theButton).getDisabledIcon();
                iconSize = buttonIconSize;
            } else {

                // if no button image was supplied, look for button text
                text = getResource(BUTTON_TEXT_KEY);
                if (text != null) {

                    // The mnemonic is the character that followed the first '~', so "~Save" shows
                    // "Save" with mnemonic 'S'. A trailing '~' leaves no following character, and
                    // no mnemonic is set.
                    int position = text.indexOf('~');
                    text = text.replaceFirst("~", "");
                    theButton = new WmiToolBarButton();
                    ((WmiToolBarButton) theButton).setText(text);
                    if ((position >= 0) && (position < text.length())) {
                        ((WmiToolBarButton) theButton).setMnemonic(text.charAt(position));
                    }
                }
            }
        }

        // Tracked buttons follow setEnabled until detachButton removes them. When neither an icon
        // nor a button text resource exists, no button is created and null is returned.
        if (theButton != null) {
            theButton.setEnabled(isEnabled());
            theButton.setToolTipText(getResource(TOOLTIP_KEY));
            theButton.addActionListener(this);
            buttonList.add(theButton);
        }

        return theButton;
    }

    /**
     * Creates a button for this command for the speedbar. If no icon is
     * available, a regular button is created instead.
     */
    public final AbstractButton createSpeedbarButton(int buttonIconSize, int preferredSize)
    {
        AbstractButton theButton = null;
        String iconPath;

        if ((iconSize == buttonIconSize) && (icons != null)) {
            theButton = new WmiToolBarButton(icons);
        } else {

            // and the button
            iconPath = getResource(ICON_KEY);
            // Without an icon this falls back to createButton, which may build a text button or
            // return null.
            if (iconPath == null) {
                return createButton(buttonIconSize, preferredSize);
            }
            theButton = new WmiToolBarButton(buttonIconSize, preferredSize, iconPath, getResourceDirectory());
            // and save the icons for the next button, If there is one
            icons = new Icon[2];
            icons[0] = ((WmiToolBarButton) theButton).getIcon();
            icons[1] = ((WmiToolBarButton) theButton).getDisabledIcon();
            iconSize = buttonIconSize;

        }

        // A speedbar button starts enabled here, without consulting isEnabled().
        if (theButton != null) {
            theButton.setEnabled(true);
            theButton.setToolTipText(getResource(TOOLTIP_KEY));
            theButton.addActionListener(this);
            buttonList.add(theButton);
        }

        return theButton;
    }

    /**
     *  Creates a speedbar button for this command and adds it to the given toolbar.
     */
    public final AbstractButton createButton(int buttonIconSize, JToolBar toolbar)
    {

        // A plain JToolBar or a null toolbar uses a preferred size of 24. With a null toolbar the
        // button is still created and returned, but it is not added anywhere.
        int pref = (toolbar instanceof WmiToolBar) ? ((WmiToolBar) toolbar).getPreferredButtonIconSize() : 24;

        AbstractButton button = createSpeedbarButton(buttonIconSize, pref);
        if (button != null && toolbar != null) {
            toolbar.add(button);
        }

        return button;
    }

    /**
     *  Remove the button from the list of buttons corresponding to this command.
     * Enabling or disabling the command will then no longer affect the button.
     */
    public final void detachButton(AbstractButton theButton)
    {
        // After removal, the button no longer follows setEnabled.
        buttonList.remove(theButton);
    }

    /*
     * **************************************************************************
     * Accelerator / Keystroke functions
     * **************************************************************************
     */

    /**
     *  Returns the accelerator keystrokes of this command, parsed from the
     * comma separated accelerator resource, or null if there is none.
     */
    protected final KeyStroke[] getKeyBindings()
    {
        KeyStroke[] accelKeyStrokes = (KeyStroke[]) null;
        String accel = getResource(ACCELERATOR_KEY);

        if (accel != null) {
            // Accelerators are comma separated, with optional whitespace around the commas, so
            // "ctrl S , meta S" gives two keystrokes. An entry that KeyStroke.getKeyStroke cannot
            // parse yields null in the array, and registerCommand skips such entries.
            String[] accelArray = accel.split("\\s*,\\s*");

            accelKeyStrokes = new KeyStroke[accelArray.length];
            for (int i = 0; i < accelArray.length; i++) {
                accelKeyStrokes[i] = KeyStroke.getKeyStroke(accelArray[i]);
            }

            return accelKeyStrokes;

        }

        return accelKeyStrokes;
    }


    /**
     * Returns the modifier mask that may be ignored when matching this
     * command's keystrokes. By default no modifier is ignorable.
     */
    protected int getIgnorableModifier()
    {
        return 0;
    }

    /**
     *  This registers a new keystroke for this command, ordered by priority
     * among the commands bound to the same keystroke.
     */
    public final void registerKeyBinding(String documentStyle, WmiShortcutCombination shortcut)
    {

        Object docTypeObject = keyMap.get(documentStyle);

        // Create the key map for a document type that isn't registered yet.
        if (docTypeObject == null) {
            docTypeObject = new HashMap();
            keyMap.put(getDocumentTypeTag(), docTypeObject);
        }

        if (docTypeObject instanceof HashMap) {

            List list;
            int position;

            Object listObject = ((HashMap) docTypeObject).get(shortcut);
            if (listObject == null) {
                listObject = new LinkedList();
                ((HashMap) docTypeObject).put(shortcut, listObject);
            }

            list = (List) listObject;
            // Same ordering rule as command registration: a new binding goes ahead of existing
            // bindings of equal priority.
            for (position = 0; position < list.size(); position++) {
                if ((((WmiCommand) list.get(position)).getPriority()) <= this.getPriority()) {
                    break;
                }
            }

            WmiCommandProxy addMe = WmiCommandProxy.getProxyForCommand(this);
            list.add(position, addMe);
        }
    }

    /**
     * @return the priority of this command. If the command is registered in combination
     * with another command under the same name, the higher priority command will take
     * precedence.
     */
    public final int getPriority()
    {

        int answer = 0;
        // The priority key is the command name plus ".priority". It is read on every call, not
        // cached. A missing or non-integer value gives 0, and larger values rank earlier.
        String priority = getResource(this.getName() + PRIORITY_KEY_STRING);

        if (priority != null) {
            try {
                answer = Integer.parseInt(priority);
            } catch (NumberFormatException formatEx) {
                // fall through to return 0.
            }
        }

        return answer;

    }

    /*
     * **************************************************************************
     * Combo Box Support
     * **************************************************************************
     */
    /**
     * If this command describes a combo box, this returns the instance that was created,
     * loaded with its items.
     */
    public final WmiComboBox createComboBox(WmiModel forModel)
    {
        WmiComboBox box = null;

        // Only MULTI_OPTION commands get a combo box. Any other type returns null.
        if (getType() == MULTI_OPTION) {
            box = new WmiComboBox(this);
            box.setUI(WmiComboBoxUIFactory.createUI(WmiComboBoxUIFactory.LIGHT_COLOR));

            Font font = box.getFont();
            box.setFont(font.deriveFont(10.0f));

            reloadComboBox(box, forModel);

            box.setToolTipText(getResource(TOOLTIP_KEY));
        }

        return box;
    }

    /**
     * If this command describes a combo box, this returns the instance that was created.
     * This is a handy method to create a combo box based on a known
     * view.
     */
    public final WmiComboBox createComboBox(WmiView forView)
    {
        return createComboBox(forView.getModel());
    }

    /**
     * If this command describes a combo box, this returns the instance that was created.
     * This is a handy method to create a combo box without a model.
     */
    public final WmiComboBox createComboBox()
    {
        return createComboBox((WmiModel) null);
    }

    /**
     * Loads the items for the combo box. 
     */
    public final void reloadComboBox(WmiComboBox box, WmiModel forModel)
    {
        if (box != null) {
            // Selection change events are suppressed while the items are cleared and reloaded. The
            // earlier flag is then restored rather than cleared, so a suppression set by the
            // caller stays in effect.
            boolean curSelectionIgnore = box.isIgnoreSelectionChange();
            box.setIgnoreSelectionChange(true);

            box.removeAllItems();

            comboBoxItemLoader(box, forModel);
            box.setIgnoreSelectionChange(curSelectionIgnore);
        }
    }

    /**
     * The actual implementation that is called to (re)load the combo box's items.
     * This needs be implemented by the command object.
     */
    public void comboBoxItemLoader(WmiComboBox box, WmiModel forModel)
    {
        if (box != null) {
            box.removeAllItems();
            // The placeholder keeps the box from being empty when a command supplies no items.
            box.addItem(DEFAULT_COMBO_CONTENTS);
        }
    }

    /**
     * Updates the combo box's selection. Commands
     * which support combo boxes should implement this method to get
     * the desired behaviour.
     */
    public void updateComboBoxSelection(WmiComboBox box, WmiModel model)
    {
        // default implementation does nothing.
    }

    /**
     * Updates the combo box's selection. This method supplies the view and will
     * pass it down to the model.
     */
    public void updateComboBoxSelection(WmiComboBox box, WmiView view)
    {
        if (view != null) {
            updateComboBoxSelection(box, view.getModel());
        }
    }

    /*
     * **************************************************************************
     * Resource Bundle Support - Return all information that should be externalized.
     * **************************************************************************
     */

    /**
     * Returns the resource path for this command
     */
    protected abstract String getResourcePath();

    /**
     * Returns the resource directory that contains all of the images for
     * the current command set.  This is extracted from the resource path.
     */
    public final String getResourceDirectory()
    {

        // A resource path of "a.b.Commands" becomes "/a/b/Commands" and then "/a/b". A path with
        // no dot, such as "Commands", becomes "/Commands" and is kept whole because its only slash
        // is at index 0.
        String imagePath = ("" + '/' + getResourcePath().replace('.', '/'));
        int breakPoint = imagePath.lastIndexOf('/');

        if (breakPoint > 0) {

            imagePath = imagePath.substring(0, breakPoint);

        }
        return imagePath;
    }

    private WmiResourcePackage getResourceBundle()
    {
        // A bundle given to the constructor takes precedence. Otherwise the bundle is looked up
        // once from getResourcePath() and kept.
        if (bundle == null) {
            String resourcePath = getResourcePath();
            bundle = WmiResourcePackage.getResourcePackage(resourcePath);
        }
        return bundle;
    }

    public final String getResource(String key)
    {
        WmiResourcePackage resourcePackage = getResourceBundle();
        return resourcePackage.getStringForKey(key);
    }

    public final String getResource(int type)
    {
        String value = null;

        // If this is the first time we access any resource for this command, create
        // array to cache loaded resources.
        if (resourceValue == null) {
            // The cache arrays are created on first access with every slot marked as needing a
            // load, so the first call for any type reads the bundle.
            this.resourceValue = new String[RESOURCE_KEY_COUNT];
            this.resourceLoadNeeded = new boolean[RESOURCE_KEY_COUNT];

            for (int i = 0; i < resourceLoadNeeded.length; i++) {
                resourceLoadNeeded[i] = true;
            }
        } else {
            value = resourceValue[type];
        }

        // Do we have the resource cached?
        if (resourceLoadNeeded[type]) {

            String suffix = null;

            switch (type) {
                case MENU_ITEM_KEY:
                    suffix = MENU_ITEM_KEY_STRING;
                    break;
                case TOOLTIP_KEY:
                    suffix = TOOLTIP_KEY_STRING;
                    break;
                case ICON_KEY:
                    suffix = ICON_KEY_STRING;
                    break;
                case ACCELERATOR_KEY:
                    // Accelerators use a platform specific key: the command name, then ".accel",
                    // then the platform suffix.
                    suffix = ACCELERATOR_KEY_STRING + WmiResourcePackage.getPlatformSuffix();
                    break;
                case BUTTON_TEXT_KEY:
                    suffix = BUTTON_TEXT_KEY_STRING;
                    break;
                case UNDO_KEY:
                    suffix = UNDO_KEY_STRING;
                    break;
                case EDIT_KEY:
                    suffix = EDIT_KEY_STRING;
                    break;
                case LOCK_KEY:
                    suffix = LOCK_KEY_STRING;
                    break;
                case BACKGROUND_KEY:
                    suffix = BACKGROUND_KEY_STRING;
                    break;
                case DOCUMENT_KEY:
                    // Document type loading is different - it fetches documentType, not the name plus some other stuff.
                    value = getResource(DOCUMENT_TYPE_TAG);
                    if (value == null) {
                        value = "default";
                    } else {
                        value = value.trim();
                    }
                    break;
                case ALT_TEXT_KEY:
                    suffix = ALT_TEXT_STRING;
                    break;
                case TOOLBAR_ITEM_KEY:
                    suffix = TOOLBAR_ITEM_KEY_STRING;
                    break;
                case INPUT_LOCK_KEY:
                    suffix = INPUT_LOCK_KEY_STRING;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            if (type != DOCUMENT_KEY) {
                // Other resources are the command name plus the suffix. For example, a command
                // named "Edit.Copy" reads "Edit.Copy.tooltip" for TOOLTIP_KEY.
                value = getResource(this.name + suffix);
            }

            this.resourceValue[type] = value;
            this.resourceLoadNeeded[type] = false;
        }

        return value;
    }

    public final void setResources(String[] resources)
    {
        // The given array becomes the cache itself, with every slot marked as loaded. Entries must
        // be indexed by the *_KEY constants, and a null entry stays null rather than falling back
        // to the bundle.
        this.resourceValue = resources;
        this.resourceLoadNeeded = new boolean[RESOURCE_KEY_COUNT];
    }

    public final void setResource(int type, String value)
    {
        // Calling getResource first creates the cache arrays, loading this one slot, so the
        // assignments below do not hit null arrays.
        if (resourceValue == null) {
            getResource(type);
        }
        this.resourceValue[type] = value;
        this.resourceLoadNeeded[type] = false;
    }

    /*
     * **************************************************************************
     * ActionListener Support - Detect a button/menu picking
     * **************************************************************************
     */

    /**
     * Returns true if the command should be enabled when inspecting "source", which
     * could be a view, a collection of views, or anything else, in which case the
     * active document view is used.
     */
    protected final boolean checkEnabledForEvent(Object source)
    {
        boolean enabledNow = false;
        if (source instanceof Collection) {
            Collection collection = (Collection) source;
            WmiView[] views;

            try {

                // toArray into a WmiView array throws ArrayStoreException if any element is not a
                // WmiView, and that case counts as disabled. An empty collection also leaves the
                // command disabled.
                views = new WmiView[collection.size()];
                views = (WmiView[]) collection.toArray(views);

                int v = 0;
                // Stops at the first view for which the command is enabled.
                while (!enabledNow && (v < views.length)) {
                    enabledNow = isEnabled(views[v]);
                    v++;
                }

            } catch (ArrayStoreException arrayEx) {

                // At least one element in the array is not a WmiView.  Handle this
                // case as a failure.
                enabledNow = false;

            }
        } else if (source instanceof WmiView) {
            enabledNow = isEnabled((WmiView) source);
        } else {
            // Any other source is judged against the active document view, which may be null.
            enabledNow = isEnabled(WmiMathDocumentView.getActiveDocumentView());
        }

        // The input lock is consulted only for a command that is otherwise enabled and waits for
        // the lock.
        if (enabledNow && waitsForInputLock()) {
            enabledNow = isInputEnabled();
        }

        return enabledNow;
    }

    /**
     * This method is called if the action is invoked from keystrokes, or menu items.
     * It checks that the command can be executed, and then passes it to the task monitor.
     * @param event the action event
     */
    public final void actionPerformed(ActionEvent event)
    {
        // A command that fails the check for its event source ignores the event. Otherwise
        // execution is handed to the task monitor rather than run here.
        if (checkEnabledForEvent(event.getSource())) {
            WmiTaskMonitor.getInstance().executeCommand(this, event);
        }
    }

    /**
     * This method is called to actually execute the command.
     * @param event the event that started the command. Its source may be a view,
     * a collection of views, or some other object.
     */
    public abstract void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * @return the model of the view which is the source of the event.
     */
    public final WmiModel getModel(ActionEvent event)
    {
        // The event source must be a WmiView; any other source makes this cast throw
        // ClassCastException.
        WmiView view = (WmiView) event.getSource();
        WmiModel model = view.getModel();

        return model;
    }

    public static void registerCommands(WmiResourcePackage pkg)
    {

        try {
            // Any exception from instantiating the package classes is logged and not rethrown.
            pkg.instantiateClasses();
        } catch (Exception ex) {
            WmiErrorLog.log(ex);
        }

    }

    // For queueable Command
    protected final void addQueueableCommand(String cmdName)
    {
        // The list holds no duplicate names.
        if (!this.queueableCommandList.contains(cmdName)) {
            this.queueableCommandList.add(cmdName);
        }
    }

    protected final void removeQueueableCommand(String cmdName)
    {
        this.queueableCommandList.remove(cmdName);
    }

    public boolean canQueue(String cmdName)
    {
        return this.queueableCommandList.contains(cmdName);
    }

    /**
     * this class perform some actions when a menu containing the related JMenuItem is 
     * displayed or hidden.
     */
    protected class WmiMenuActivateListener implements MenuListener
    {

        protected JMenuItem item = null;

        protected WmiMenuActivateListener(JMenuItem item)
        {
            this.item = item;
        }

        public void menuCanceled(MenuEvent e)
        {
            // Hidden items are left unchanged. The state is recomputed on each menu event because
            // it can change between showings.
            if (this.item.isVisible()) {
                this.item.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
            }
        }

        public void menuDeselected(MenuEvent e)
        {

            if (this.item.isVisible()) {
                this.item.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
            }
        }

        public void menuSelected(MenuEvent e)
        {
            if (this.item.isVisible()) {
                this.item.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
            }
        }
    }


    /**
     * this class perform some actions when a menu containing the related JMenuItem is 
     * displayed or hidden.
     */
    protected class WmiToggleMenuActivateListener extends WmiMenuActivateListener implements MenuListener
    {

        protected WmiToggleMenuActivateListener(JMenuItem item)
        {
            super(item);
        }

        public void menuCanceled(MenuEvent e)
        {
            super.menuCanceled(e);

            if (this.item.isVisible()) {
                this.item.setSelected(isSelected());
            }
        }

        public void menuDeselected(MenuEvent e)
        {
            super.menuDeselected(e);

            if (this.item.isVisible()) {
                this.item.setSelected(isSelected());
            }
        }

        public void menuSelected(MenuEvent e)
        {
            super.menuSelected(e);

            if (this.item.isVisible()) {
                this.item.setSelected(isSelected());
            }
        }
    }

    /**
     * This listener updates the enabled state and text of a switching
     * menu item whenever its menu is shown or hidden.
     */
    protected class WmiSwitchingItemActivateListener implements MenuListener
    {
        private WmiSwitchingMenuItem theItem = null;

        public WmiSwitchingItemActivateListener(WmiSwitchingMenuItem item)
        {
            this.theItem = item;
        }

        public String getItemText()
        {
            // The text follows isSelected() of the enclosing command.
            return isSelected() ? theItem.getSelectedItemText() : theItem.getUnselectedItemText();
        }

        public void menuCanceled(MenuEvent e)
        {
            if (theItem.isVisible()) {
                theItem.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
                theItem.setText(getItemText());
            }
        }

        public void menuDeselected(MenuEvent e)
        {
            if (theItem.isVisible()) {
                theItem.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
                theItem.setText(getItemText());
            }
        }

        public void menuSelected(MenuEvent e)
        {
            if (theItem.isVisible()) {
                theItem.setEnabled(checkEnabledForEvent(e.getSource()) && isInputEnabled());
                theItem.setText(getItemText());
            }
        }
    }

    public static class WmiShortcutCombination
    {

        private static final int RELEVANT_MODIFIERS = KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;

        private char shortcutChar;

        private int shortcutCode;

        private int shortcutModifiers;

        public WmiShortcutCombination(char keyChar, int keyCode, int keyModifiers)
        {
            this.shortcutChar = keyChar;
            this.shortcutCode = keyCode;
            // Only these four modifier masks are kept, so extra bits such as mouse button masks do
            // not stop a keystroke from matching.
            this.shortcutModifiers = keyModifiers & RELEVANT_MODIFIERS;

            // VK_DELETE has the same value as the delete character. On Mac, a key char of delete
            // is stored as undefined, so the combination is matched by key code.
            if (RuntimePlatform.isMac() && (keyChar == KeyEvent.VK_DELETE)) {
                // On Mac the delete character is matched by key code instead
                this.shortcutChar = KeyEvent.CHAR_UNDEFINED;
            } else if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                // A defined character is matched by character, not key code
                this.shortcutCode = 0;
            }
        }

        public boolean equals(Object obj)
        {
            boolean isEqual = false;

            if (obj instanceof WmiShortcutCombination) {

                WmiShortcutCombination other = (WmiShortcutCombination) obj;

                // CHAR_UNDEFINED on either side acts as a wildcard for the character, and the key
                // codes decide instead. Modifiers must always match exactly.
                if ((this.shortcutChar == KeyEvent.CHAR_UNDEFINED) || (other.shortcutChar == KeyEvent.CHAR_UNDEFINED)) {
                    // One or both chars undefined -> test shortcutCode
                    isEqual = (this.shortcutCode == other.shortcutCode);
                } else {
                    // Both characters valid
                    isEqual = (this.shortcutChar == other.shortcutChar);
                }

                isEqual &= (this.shortcutModifiers == other.shortcutModifiers);
            }

            return isEqual;
        }

        public int hashCode()
        {
            // The constructor zeroes the key code whenever a char is defined. Two combinations
            // that are equal by their defined characters therefore hash to the same value.
            int code = this.shortcutChar;
            code ^= this.shortcutCode;
            code ^= this.shortcutModifiers;

            return code;
        }
    }

}
