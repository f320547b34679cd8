package com.tallezo.client.dag;

public class SetDagFactory extends AbstractCollectionDagFactory {
 
    /**
     * create passes this same type, so sets built there are handled by this factory.
     */
    public int getType() {
        return 36;
    }
    
    public String getLeftBracket() {
        return "{";
    }
    
    public String getRightBracket() {
        return "}";
    }
    
    public int getLeftBracketID() {
        return  93;
    }
    
    public int getRightBracketID(){
        return 94;
    }

    public static Dag create(Dag[] args) {
        return create(36, args);
    } 
    
    public int getPrecedence() {
        return 1;
    }

}
