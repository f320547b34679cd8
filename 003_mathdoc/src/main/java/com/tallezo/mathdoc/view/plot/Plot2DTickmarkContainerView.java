package com.tallezo.mathdoc.view.plot;

public class Plot2DTickmarkContainerView {
}
