package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.List;

/**
 * TextTool builds the Dag of a selection inside a name (text type 1) or a string (text type 2),
 * whose layout may be broken into several text boxes: the selected text becomes a new name or
 * string.
 */
public class TextTool extends DagBuilderTool {

    /** 1 builds names, 2 builds strings. */
    private int textType;

    public TextTool(int textType) {
        this.textType = textType;
    }

    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the Dag tree cannot be built,
     * then null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        Dag result = null;
        if (items.size() == 1 && ((LayoutBox)items.get(0)).getDag() != null) {
            result = ((LayoutBox)items.get(0)).getDag();
        } else {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                String data = ((LayoutBox)items.get(i)).getData();
                if (data != null) {
                    text.append(data);
                }
            }
            String s = text.toString();
            if (textType == 2) {
                // The layout shows a string inside double quotes; the quotes are not its text.
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                if (s.endsWith("\"")) {
                    s = s.substring(0, s.length() - 1);
                }
                result = (s.length() > 0) ? Dag.createDag(MapleNumbers.STRING_CASE, null, s, false) : null;
            } else if (s.length() > 0) {
                result = NameDagFactory.createNameDag(s);
            }
        }
        return result;
    }
}
