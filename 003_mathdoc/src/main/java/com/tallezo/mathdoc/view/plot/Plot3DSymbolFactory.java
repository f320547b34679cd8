package com.tallezo.mathdoc.view.plot;

public class Plot3DSymbolFactory {
}
