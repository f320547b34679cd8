/*
 * Checks that WmiDialog.mapResource finds a key's text in the given resource package, or in
 * another bundle when the package is null, and returns the key itself when no text is found.
 */
package com.tallezo.mathdoc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.tallezo.mathdoc.util.WmiResourcePackage;

class WmiDialogTest
{
    @Test
    void textsComeFromTheDialogsBundleThenTheSharedOneThenTheKey()
    {
        WmiResourcePackage own = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.components.resources.palette.Palette");
        assertEquals("MathML Editor", WmiDialog.mapResource(own, "MathMLEditorContextMenu.menuitem"));
        // The argument goes in literally, "$1" included.
        assertEquals("$1.txt already exists. Do you want to replace it?", WmiDialog.mapResource(own, "Overwrite", "$1.txt"));
        assertEquals("Cancel", WmiDialog.mapResource(null, "Cancel"));
        // An unknown key comes back unchanged rather than as null or an error.
        assertEquals("No_Such_Key", WmiDialog.mapResource(own, "No_Such_Key"));
    }
}
