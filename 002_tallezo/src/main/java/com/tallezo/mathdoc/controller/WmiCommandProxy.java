/*
 * Stands in for a WmiCommand so that the real command class need not be loaded until it is used. A
 * proxy holds one of three things: a wrapped existing command, a set of descriptor values passed
 * to its constructor, or a class name with a resource bundle. getInstance loads the named class by
 * reflection when first needed and caches the result. Cheap queries such as type, lock type and
 * background status answer from the stored values while no instance exists and none is required;
 * every other behaviour is forwarded to getInstance. The first construction checks by reflection
 * that this class overrides each overridable method WmiCommand declares.
 */
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** 
  * Instances of this class may be used as a proxy for instantiating on 
  * demand an instance of more heavily weighted WmiCommand subclasses.  
  * 
  **/ 
public class WmiCommandProxy extends WmiCommand
{
    /**
     * Name of the command class that getInstance loads when no instance is cached yet.
     */
    protected String commandClassName;
    /**
     * Fallback tag: getDocumentTypeTag overwrites it with the instance's tag once an instance
     * exists, and defers to the superclass while it is null.
     */
    protected String documentTypeTag;
    /**
     * The values in this group are returned by the matching getters only while no instance exists
     * and needsInstance is false, so those queries can run without loading the command class.
     */
    protected int type;
    protected boolean isBackground;
    protected boolean isUpdate;
    protected int lockType;
    protected int ignorableModifier;
    protected String resourcePath;
    protected boolean isConsuming;
    /**
     * Set only by the resource-bundle constructor, which leaves the stored values at their
     * defaults (0, false, null); when true, each getter that has a stored fallback asks the real
     * command instead.
     */
    protected boolean needsInstance;

    /**
     * Shared by all proxies and set only after subclassCheck returns, so a check that throws
     * leaves it false and the next construction runs the check again.
     */
    static boolean doneSubclassCheck = false;

    /**
     * The real command, created lazily: null until getInstance succeeds, except in the wrapping
     * constructor, which sets it at once.
     */
    private WmiCommand instance;
    
    /**
     * Determine whether two methods have the same signature.
     * 
     * @param m1 - the first method to consider.
     * @param m2 - the second method to consider.
     * 
     * @return  True is the two methods have the same signature, false if they don't
     */
    private boolean matches(Method m1, Method m2)
    {
        if (!m1.getName().equals(m2.getName())) {
            return false;
        }
        // Parameter types and return types are compared by identity, so they must be the very same
        // Class objects; a method whose return type is only a subtype of the other's does not
        // match.
        Class[] m1Params = m1.getParameterTypes();
        Class[] m2Params = m2.getParameterTypes();
        if (m1Params.length != m2Params.length) {
            return false;
        }
        for (int i = 0; i < m1Params.length; i++) {
            if (m1Params[i] != m2Params[i]) {
                return false;
            }
        }
        if (m1.getReturnType() != m2.getReturnType()) {
            return false;
        }
        return true;
    }
    
    /**
     * Perform a check to ensure that this class implements all the 
     * required methods of WmiCommand.  Failure to override method 
     * which a parent class declares means that derived classes will 
     * be unable to work correctly.  This method can detect that
     * problem.
     */
    private void subclassCheck()
    {
        // Start by getting all the declared methods
        Method[] myMethods = WmiCommandProxy.class.getDeclaredMethods();
        // Build a map with the key being the method name and
        // value being a list of methods sharing the same name
        HashMap myMap = new HashMap();
        // Grouping by name means each later lookup scans only the overloads that share that name,
        // for example the four createMenuItem methods.
        for (int i = 0; i < myMethods.length; i++) {
            String key = myMethods[i].getName();
            if (!myMap.containsKey(key)) {
                myMap.put(key, new LinkedList());
            }
            LinkedList choices = (LinkedList)myMap.get(key);
            choices.add(myMethods[i]);
        }
        // Now get all the methods declared by WmiCommand
        Method[] superCommand = WmiCommand.class.getDeclaredMethods();
        // Only methods declared directly on WmiCommand are checked; methods it inherits from its
        // own superclasses are not.
        for (int i = 0; i < superCommand.length; i++) {
            int mod = superCommand[i].getModifiers();
            // Skip abstract, final, native, private and static methods as they
            // should not be overridden in this subclass
            if (!Modifier.isAbstract(mod) && !Modifier.isFinal(mod) && !Modifier.isNative(mod) && 
                !Modifier.isPrivate(mod) && !Modifier.isStatic(mod)) {
                boolean found = false;
                String key = superCommand[i].getName();
                if (myMap.containsKey(key)) {
                    LinkedList choices = (LinkedList)myMap.get(key);
                    Iterator fkers = choices.iterator();
                    while (fkers.hasNext()) {
                        Method toCheck = (Method)fkers.next();
                        if (matches(toCheck, superCommand[i])) {
                            found = true;
                            break;
                        }
                    }
                }
                // Throwing an Error stops construction of the first proxy whenever any such
                // WmiCommand method has no exact counterpart declared in this class.
                if (!found) {
                    StringBuffer errmsg = new StringBuffer();
                    errmsg.append("WmiCommandProxy is missing an implementation of ");
                    errmsg.append(superCommand[i]);
                    throw new Error(errmsg.toString());
                }
            }
        }
    }
    
    /** 
     * Construct a WmiCommandProxy from an existing WmiCommand instance.
     **/ 
    private WmiCommandProxy(WmiCommand instance)
    {
        // Takes the wrapped command's name. commandClassName is informational here, because
        // getInstance returns the wrapped instance without reading it.
        super(instance.getName(), false, false);
        if (!doneSubclassCheck) {
            this.subclassCheck();
            doneSubclassCheck = true;
        }
        this.instance = instance;
        this.commandClassName = instance.getClass().toString();
    }
    
    /** 
     * Returns the command itself if it is already a proxy, otherwise wraps it in a new proxy.
     **/ 
    public static WmiCommandProxy getProxyForCommand(WmiCommand cmd)
    {
        // Keeps wrapping idempotent: passing in a proxy returns that same object rather than a
        // proxy of a proxy.
        if (cmd instanceof WmiCommandProxy) {
            return (WmiCommandProxy)cmd;
        } else {
            return new WmiCommandProxy(cmd);
        }
    }

    public WmiCommandProxy(String commandClassName, 
                           String name, 
                           String documentTypeTag, 
                           int type, 
                           boolean isBackground, 
                           boolean isUpdate, 
                           int lockType, 
                           int ignorableModifier, 
                           String resourcePath, 
                           boolean isConsuming)
    {
        // Descriptor constructor: needsInstance stays false, so the getters with stored fallbacks
        // answer from these values until something else forces getInstance.
        super(name, false);
        if (!doneSubclassCheck) {
            this.subclassCheck();
            doneSubclassCheck = true;
        }
        this.commandClassName = commandClassName;
        this.documentTypeTag = documentTypeTag;
        this.type = type;
        this.isBackground = isBackground;
        this.isUpdate = isUpdate;
        this.lockType = lockType;
        this.ignorableModifier = ignorableModifier;
        this.resourcePath = resourcePath;
        this.isConsuming = isConsuming;
    }

    public WmiCommandProxy(String name, String cname, WmiResourcePackage bundle)
    {
        // The bundle goes to the superclass, and getResource reads DOCUMENT_KEY from it, so the
        // tag is known without loading the command class.
        super(name, false, true, bundle);
        this.needsInstance = true;
        this.commandClassName = cname;
        this.documentTypeTag = this.getResource(DOCUMENT_KEY);
        if (!doneSubclassCheck) {
            this.subclassCheck();
            doneSubclassCheck = true;
        }
    }

    public String getDocumentTypeTag()
    {
        // Does not force loading: with no instance it keeps the stored tag, even when
        // needsInstance is true.
        if (this.instance != null) {
            this.documentTypeTag = this.getInstance().getDocumentTypeTag();
        }
        return this.documentTypeTag == null ? super.getDocumentTypeTag() : this.documentTypeTag;
    }

    public int getType()
    {
        // Pattern shared by every getter with a stored fallback: if an instance exists or
        // needsInstance is set, ask the real command, loading it if needed; otherwise return the
        // stored descriptor value.
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().getType();
        } else {
            return this.type;
        }
    }

    public boolean isBackgroundTask()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().isBackgroundTask();
        } else {
            return this.isBackground;
        }
    }

    public boolean isUpdateCommand()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().isUpdateCommand();
        } else {
            return this.isUpdate;
        }
    }

    public boolean isSelected()
    {
        // From here on, methods with no stored fallback always go through getInstance, so the
        // first call to any of them loads the command class.
        return this.getInstance().isSelected();
    }

    public boolean isSelected(WmiMathDocumentView view)
    {
        return this.getInstance().isSelected(view);
    }

    public int lockTypeRequired()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().lockTypeRequired();
        } else {
            return this.lockType;
        }
    }

    public boolean isEnabled(WmiView view)
    {
        return this.getInstance().isEnabled(view);
    }

    public boolean waitsForInputLock()
    {
        return this.getInstance().waitsForInputLock();
    }

    public boolean isInputEnabled()
    {
        return this.getInstance().isInputEnabled();
    }

    public boolean shouldConsumeEvent()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().shouldConsumeEvent();
        } else {
            return this.isConsuming;
        }
    }

    protected int getIgnorableModifier()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().getIgnorableModifier();
        } else {
            return this.ignorableModifier;
        }
    }

    public void comboBoxItemLoader(WmiComboBox cb, WmiModel selectedModel)
    {
        this.getInstance().comboBoxItemLoader(cb, selectedModel);
    }

    public void updateComboBoxSelection(WmiComboBox cb, WmiModel selectedModel)
    {
        this.getInstance().updateComboBoxSelection(cb, selectedModel);
    }

    public void updateComboBoxSelection(WmiComboBox cb, WmiView view)
    {
        this.getInstance().updateComboBoxSelection(cb, view);
    }

    public AbstractButton createButton(int iconSize)
    {
        return this.getInstance().createButton(iconSize);
    }

    public AbstractButton createButton(int iconSize, int preferredSize)
    {
        return this.getInstance().createButton(iconSize, preferredSize);
    }

    protected String getResourcePath()
    {
        if (this.instance != null || this.needsInstance) {
            return this.getInstance().getResourcePath();
        } else {
            return this.resourcePath;
        }
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Running the command always needs the real instance, and its access exceptions pass
        // through unchanged.
        this.getInstance().doCommand(e);
    }

    public JMenuItem createMenuItem()
    {
        return this.getInstance().createMenuItem();
    }

    public JMenuItem createMenuItem(String labelResource)
    {
        return this.getInstance().createMenuItem(labelResource);
    }

    public JMenuItem createMenuItem(String labelResource, String iconResource)
    {
        return this.getInstance().createMenuItem(labelResource, iconResource);
    }

    public JMenuItem createMenuItem(JMenu subMenu)
    {
        return this.getInstance().createMenuItem(subMenu);
    }

    public void addMenuListeners(JMenu menu, JMenuItem item)
    {
        this.getInstance().addMenuListeners(menu, item);
    }

    public WmiCommand getInstance()
    {
        if (this.instance == null) {
            // Auto-register is switched off while the real class is constructed, and the earlier
            // setting is restored in finally whether construction succeeds or throws.
            boolean oldValue = WmiCommand.isAutoRegisterEnabled();
            try {
                WmiCommand.setAutoRegister(false);
                // Needs a class reachable by name with an accessible no-argument constructor;
                // otherwise one of the exceptions below is logged.
                Class clazz = Class.forName(this.commandClassName);
                this.instance = (WmiCommand)clazz.newInstance();
            } catch (IllegalAccessException iae) {
                WmiErrorLog.log(iae);
            } catch (ClassNotFoundException cnfe) {
                WmiErrorLog.log(cnfe);
            } catch (InstantiationException ie) {
                WmiErrorLog.log(ie);
            } finally {
                WmiCommand.setAutoRegister(oldValue);
            }
        }
        // After a logged failure the instance stays null, so null is returned and the next call
        // tries to load the class again.
        return this.instance;
    }

    /**
     * Because this class serves as a proxy for another, and may need to 
     * instantiate that proxy, we change the way in which to query whether
     * a command can be queued.
     **/ 
    public boolean canQueue(String id)
    {
        // Because this delegates, asking whether the command can be queued may itself load the
        // command class.
        return this.getInstance().canQueue(id);
    }

}
