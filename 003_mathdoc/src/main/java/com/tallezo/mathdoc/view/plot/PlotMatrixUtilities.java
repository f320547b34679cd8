package com.tallezo.mathdoc.view.plot;

public class PlotMatrixUtilities {
    public static class Vector3 {}
    public static class Matrix3 {}
    public static class Matrix4 {}
}
