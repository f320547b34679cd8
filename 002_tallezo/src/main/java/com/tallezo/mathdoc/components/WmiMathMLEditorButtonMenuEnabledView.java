package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.view.WmiView;

/**
 * Marker interface for views that can host a
 * WmiMathMLEditorButtonMenu.
 */
public interface WmiMathMLEditorButtonMenuEnabledView extends WmiView {
    
}
