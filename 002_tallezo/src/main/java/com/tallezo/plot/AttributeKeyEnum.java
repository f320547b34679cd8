package com.tallezo.plot;

/**
 * The keys of the options a plot node can carry.
 */
public enum AttributeKeyEnum {
    DELETED, SELECTED, HIGHLIGHT, POINT_PROBE, ORIENTATION, AXES_RANGE
}
