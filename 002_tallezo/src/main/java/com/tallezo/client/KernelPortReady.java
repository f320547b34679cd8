package com.tallezo.client;

/**
 * Monitor that KernelConnection waits on while MapleServerSocket starts the
 * kernel server: ready is set once the server has reported its kernel port,
 * error if the server could not be started.
 */
class KernelPortReady {

    boolean ready = false;

    boolean error = false;
}
