/*
 * Checks the lookups between entity names and Unicode characters in WmiMathEntityNameMapper and
 * MathMLEntityMap, and the mapping of keys to text with argument substitution in StringTools.
 */
package com.tallezo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class WmiMathEntityNameMapperTest {

    @Test
    void mapsEntityNamesToCharactersAndBack() {
        assertEquals('\u03b1', WmiMathEntityNameMapper.getUnicodeCharacter("alpha"));
        assertEquals("alpha", WmiMathEntityNameMapper.getEntityName('\u03b1'));
        assertEquals("\u2212", WmiMathEntityNameMapper.getUnicodeCharacterAsString("minus"));
        // unknown names and characters without a name
        assertEquals(0, WmiMathEntityNameMapper.getUnicodeCharacter("nosuchentity"));
        // For an unknown name the string form gives null, where the char form gives 0.
        assertNull(WmiMathEntityNameMapper.getUnicodeCharacterAsString("nosuchentity"));
        // A plain letter such as a has no entity name.
        assertNull(WmiMathEntityNameMapper.getEntityName('a'));
        // a name standing for two characters has no single character
        assertEquals(0, WmiMathEntityNameMapper.getUnicodeCharacter("NotEqualTilde"));
    }

    @Test
    void classifiesMathAndNonMarkingEntities() {
        assertTrue(WmiMathEntityNameMapper.isMathEntity('\u2211'));
        assertTrue(WmiMathEntityNameMapper.isMathEntity('\u03b1'));
        // The accented Latin letter is not counted as math, while Greek alpha is.
        assertFalse(WmiMathEntityNameMapper.isMathEntity('\u00e9'));
        assertTrue(WmiMathEntityNameMapper.isNonMarkingEntity("InvisibleTimes"));
        assertTrue(WmiMathEntityNameMapper.isNonMarkingEntity("ThinSpace"));
        assertFalse(WmiMathEntityNameMapper.isNonMarkingEntity("alpha"));
        // An unknown name gives false rather than an error.
        assertFalse(WmiMathEntityNameMapper.isNonMarkingEntity("nosuchentity"));
    }

    @Test
    void theEntityMapTakesNamesAndReferences() {
        MathMLEntityMap map = MathMLEntityMap.getInstance();
        assertEquals(Character.valueOf('\u03b1'), map.get("alpha"));
        // The map takes the bare name and the &name; reference form alike.
        assertEquals(Character.valueOf('\u03b1'), map.get("&alpha;"));
        assertEquals("alpha", MathMLEntityMap.getMathMLName('\u03b1'));
    }

    @Test
    void stringToolsMapsKeysThroughTheBundle() {
        // An in-memory bundle with one key, so the test needs no resource file.
        ResourceBundle b = new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "greet", "Hello %1 and %2" } };
            }
        };
        // %1 and %2 take the array's elements in order, and the dollar sign in $x comes through as
        // plain text.
        assertEquals("Hello $x and y", StringTools.mapString("greet", new String[] { "$x", "y" }, b));
        // A missing key gives back the key itself, or null when false is passed as the last
        // argument.
        assertEquals("missing", StringTools.mapString("missing", b));
        assertNull(StringTools.mapString("missing", b, false));
    }
}
