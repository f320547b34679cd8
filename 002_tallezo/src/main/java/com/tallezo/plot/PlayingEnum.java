package com.tallezo.plot;

/**
 * Whether an animation runs.
 */
public enum PlayingEnum {
    STOP, PLAY
}
