package com.tallezo.client.prettyprinter;

/**
 * Bracket notation box. It can link to its closing partner and can be stretched around its child.
 */
public class BracketLayoutBox extends NotationLayoutBox {

    /**
     * False by default, so the bracket keeps its standard glyph size.
     */
    private boolean resize = false;
    /**
     * Null until setClose is called.
     */
    private BracketLayoutBox close = null;
    
    public BracketLayoutBox(int type) {
        super(type);
    }
        
    
    /**
     * Returns whether the bracket represented by this box should be resized
     * to surround its child.
     */
    public boolean getResize() {
        return this.resize;
    }
    
    
    /**
     * Specifies whether to resize the bracket or to use the default
     * size for that character.  
     * @param value if true, the bracket will surround the child
     */
    public void setResize(boolean value) {
        this.resize = value;
    }


    public BracketLayoutBox getClose() {
        return this.close;
    }
    
    
    /**
     * Specifies the closing bracket of this pair of notation boxes.
     */
    public void setClose(BracketLayoutBox value) {
        this.close = value;
    }
}
