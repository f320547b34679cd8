/*
 * Gives a view a minimal accessibility context: it reports no children, index 0 in its parent, an
 * unknown role and an empty state set, so assistive tools see it as a leaf of unspecified kind.
 */
package com.tallezo.mathdoc.view;

import java.awt.IllegalComponentStateException;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;

public class WmiAccessibleContext extends AccessibleContext {

    public int getAccessibleChildrenCount() {
        return 0;
    }

    public int getAccessibleIndexInParent() {
        return 0;
    }

    /**
     * No locale is reported, so callers must cope with a null result.
     */
    public Locale getLocale() throws IllegalComponentStateException {
        return null;
    }

    public Accessible getAccessibleChild(int i) {
        return null;
    }

    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.UNKNOWN;
    }

    public AccessibleStateSet getAccessibleStateSet() {
        return new AccessibleStateSet();
    }

}
