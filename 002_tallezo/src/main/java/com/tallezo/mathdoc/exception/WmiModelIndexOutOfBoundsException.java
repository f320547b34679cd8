package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception is used to indicate that an index outside the bounds of a model's
 * children list is being requested.
 *
 */
public class WmiModelIndexOutOfBoundsException extends WmiModelException {
    
    private static final String KEY = "ModelIndexOutOfBounds.Exception";
    
    // The invalid index value
    private int index;
    
    public WmiModelIndexOutOfBoundsException(WmiModel source, int index) {
        super(WmiModelIndexOutOfBoundsException.KEY, source);
        this.index = index;
    }
    
    
    public String[] getMessageArguments() {
        // Source first, index second: a null source with index -1 gives {null, "-1"}.
        String[] args = new String[2];
        args[0] = (this.source != null) ? source.toString() : null;
        args[1] = Integer.toString(index);
        return args;
    }
}
