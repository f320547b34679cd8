/*
 * Copies to the system selection instead of the system clipboard; where the toolkit returns null
 * for it, the inherited doCommand beeps.
 */
package com.tallezo.mathdoc.controller.edit;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;

public class WmiMathDocumentEditUnixCopy extends WmiMathDocumentEditCopy
{
    public WmiMathDocumentEditUnixCopy()
    {
        super("MathDoc.Edit.UnixCopy");
    }

    public WmiMathDocumentEditUnixCopy(String name)
    {
        super(name);
    }
    
    protected Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemSelection();
    }
}
