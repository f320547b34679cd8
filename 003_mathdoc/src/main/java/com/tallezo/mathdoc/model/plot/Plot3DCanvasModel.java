package com.tallezo.mathdoc.model.plot;

public class Plot3DCanvasModel {
}
