package com.tallezo.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The MathML entities as a map from entity name to the character it stands
 * for (Character). Names that stand for more than one character are left out.
 * A name may also be looked up in its reference form "&amp;name;".
 */
public class MathMLEntityMap extends HashMap {

    private static MathMLEntityMap instance = null;

    private MathMLEntityMap() {
        Map table = WmiMathEntityNameMapper.getEntityTable();
        for (Iterator it = table.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String text = (String)entry.getValue();
            if (text.length() == 1) {
                super.put(entry.getKey(), new Character(text.charAt(0)));
            }
        }
    }

    /**
     * @return the shared map of MathML entities.
     */
    public static synchronized MathMLEntityMap getInstance() {
        if (instance == null) {
            instance = new MathMLEntityMap();
        }
        return instance;
    }

    /**
     * @param ch a character.
     * @return the MathML entity name of the character, or null if it has none.
     */
    public static String getMathMLName(char ch) {
        return WmiMathEntityNameMapper.getEntityName(ch);
    }

    /**
     * Looks up an entity by its name or by its reference "&amp;name;".
     */
    @Override
    public Object get(Object key) {
        if (key instanceof String) {
            String name = (String)key;
            if (name.length() > 2 && name.charAt(0) == '&' && name.charAt(name.length() - 1) == ';') {
                key = name.substring(1, name.length() - 1);
            }
        }
        return super.get(key);
    }
}
