package com.tallezo.client;

/**
 * Monitor that KernelConnection waits on while MapleClientSocket connects to
 * the kernel: ready is set once the connection is registered, failed if it
 * could not be made.
 */
class ClientReady {

    boolean ready = false;

    boolean failed = false;
}
