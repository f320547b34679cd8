package com.tallezo.mathdoc.view.plot;

public interface PlotSymbolSprite {
}
