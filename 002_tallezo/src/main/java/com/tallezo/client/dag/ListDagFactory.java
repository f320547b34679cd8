package com.tallezo.client.dag;

public class ListDagFactory extends AbstractCollectionDagFactory {

    public int getType() {
        return 30;
    }

    public String getLeftBracket(){
        return "[";
    }

    public String getRightBracket(){
        return "]";
    }

    public int getLeftBracketID(){
        return 95;

    }

    public int getRightBracketID(){
        return 96;

    }


    /**
     * Builds a type-30 dag, the same type getType reports, so lists made here are handled by this
     * factory.
     */
    public static Dag create(Dag[] args) {
        return create(30, args);
    }


    public int getPrecedence() {
        return 1;
    }

}
