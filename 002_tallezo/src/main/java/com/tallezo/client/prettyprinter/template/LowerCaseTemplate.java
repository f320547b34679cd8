package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.Locale;

/**
 * Lays out a function call with its name forced to be entirely lower case.
 */
public class LowerCaseTemplate implements SpecialFunctionTemplate {

    public LayoutBox apply(LayoutFormatter app, Dag query, Dag[] args) {
        // The name Dag must have non-null data, since it is lower-cased without a check.
        Dag funcNameDag = query.getChild(0);
        String name = funcNameDag.getData();
        // Locale.ROOT keeps the result the same whatever the default locale is.
        name = name.toLowerCase(Locale.ROOT);
        NotationLayoutBox namebox = NotationLayoutBox.createCustomBox(app, name, 174);
        // The box is tied to the original name Dag, not to the lower-cased text.
        namebox.setDag(funcNameDag);
        return FunctionDagFactory.createGenericLayout(app, namebox, query);
    }
}
