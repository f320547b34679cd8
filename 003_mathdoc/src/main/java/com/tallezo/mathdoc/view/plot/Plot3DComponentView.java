package com.tallezo.mathdoc.view.plot;

public interface Plot3DComponentView {
    public static enum TransparencyType {}
}
