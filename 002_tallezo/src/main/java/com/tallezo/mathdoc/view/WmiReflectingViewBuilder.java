/*
 * Builds a view for a model by reflection: the named class is looked up once and its constructor
 * taking a model and a document view is cached. The lookup happens in the constructor when the
 * static checkAll flag is set, otherwise on the first createView call, which then fills a reused
 * argument array and invokes the cached constructor.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.util.WmiStartup;

import java.lang.reflect.Constructor;

public class WmiReflectingViewBuilder implements WmiViewBuilder {
    String fullyQualifiedClassname;
    Constructor construct;
    /**
     * Joins the names with a dot, so ("a.b", "C") gives "a.b.C".
     */
    public WmiReflectingViewBuilder(String packagename, String classname) {
        this(packagename + "." + classname);
    }
    Object[] args = new Object[2];
    /**
     * getConstructor finds only a public constructor with exactly these parameter types.
     */
    Class[] pTypes = new Class[]{WmiModel.class, WmiMathDocumentView.class};

    static boolean checkAll;
    static boolean checkChosen;

    public WmiReflectingViewBuilder(String fullyQualifiedClassname) {
        this.fullyQualifiedClassname = fullyQualifiedClassname;
        if (checkAll) {
            if (!checkAll) {
                int v = (int) (System.currentTimeMillis() % 50);
                checkAll = v == 1;
            }
            if (checkAll) {
                if (!checkChosen) {
                    WmiStartup.progress("* * * NOTE * * * extra check in  WmiReflectingViewBuilder; do not use this timing");
                }
                loadClass();
           }
            checkChosen = true;
        }
   }

    /**
     * On each caught failure the error is logged and construct stays null.
     */
    private void loadClass() {
        try {
            Class c = Class.forName(fullyQualifiedClassname);
            construct = c.getConstructor(pTypes);
        } catch (ClassNotFoundException e) {
            WmiErrorLog.log(e);
        } catch (NoSuchMethodException e) {
            WmiErrorLog.log(e);
        } catch (IllegalArgumentException e) {
            WmiErrorLog.log(e);
        }
    }

    @Override
    public WmiView createView(WmiModel model,
                              WmiMathDocumentView docView) {
        if (construct == null) {
            loadClass();
        }
        args[0] = model;
        args[1] = docView;
        try {
            // Any construction failure is logged and yields null.
            return (WmiView) construct.newInstance(args);
        } catch (Exception e) {
            WmiErrorLog.log(e);
            return null;
        }
    }
}
