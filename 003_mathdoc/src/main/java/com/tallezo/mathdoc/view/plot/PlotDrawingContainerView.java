package com.tallezo.mathdoc.view.plot;

public class PlotDrawingContainerView {
}
