package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.util.WmiStartup;

/**
 * Use this proxy when you want to add an import action to a parser, but delay loading that action
 * until it is actually needed. This will cause Class.forName() to work, as long as the appropriate
 * .class file or jar file is in the classpath.
 *
 */

public class WmiImportActionProxy implements WmiImportAction
{
    protected String fullyQualifiedClassname;
    protected WmiImportAction action; 

    // while checkAll is set, every proxy loads its action immediately on construction
    protected static boolean checkAll = true;
    protected static boolean checkChosen = false;

    protected WmiImportActionProxy()
    {
    }
    
    public WmiImportActionProxy(String pname, String classname)
    {
        // Example: pname "a.b" and classname "C" give "a.b.C".
        this.fullyQualifiedClassname = pname + "." + classname;
        // While checkAll stays true, every proxy loads its class at construction, so load failures
        // are logged at registration time. The note is printed only for the first proxy.
        if (checkAll) {
            if (!checkAll) {
                // pick one once in 50 times
                int slot = (int) (System.currentTimeMillis() % 50);
                checkAll = (slot == 1);
            }
            if (checkAll) {
                if (!checkChosen) {
                    WmiStartup.progress("* * * NOTE * * * extra check in  WmiImportActionProxy; do not use this timing");
                }
                loadAction();
            }
            checkChosen = true;
        }
    }

    /**
     * Any failure is logged and action stays null, so getAction tries again on the next call.
     */
    protected void loadAction()
    {
        Class clazz = null;
        try {
            clazz = Class.forName(this.fullyQualifiedClassname);
        } catch (ClassNotFoundException e) {
            WmiErrorLog.log(e);
        } catch (IllegalArgumentException e) {
            WmiErrorLog.log(e);
        }

        try {
            action = (WmiImportAction) clazz.newInstance();
        } catch (Exception e) {
            WmiErrorLog.log(e);
        }
    }

    // access that should be used to look at 'action'.
    private final WmiImportAction getAction()
    {
        // Loads on first use and reuses the instance afterwards.
        if (this.action == null) {
            this.loadAction();
        }

        // Checked only when assertions are enabled.
        assert action != null : "got a null pointer trying to create " + fullyQualifiedClassname;
        if (action == null) {
            throw new IllegalStateException("could not create import action " + fullyQualifiedClassname);
        }

        return action;
    }

    public void beginAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException,
        WmiNoWriteAccessException
    {
        this.getAction().beginAction(parser, inputSource);
    }

    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        this.getAction().endAction(parser, inputSource);
    }

    public String getFullyQualifiedClassname()
    {
        return fullyQualifiedClassname;
    }

}
