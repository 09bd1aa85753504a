/*
 * Holds a no-op init hook; the private constructor prevents instantiation.
 */
package com.galvevo.extragore.pack;

/**
 * Network setup. The mod runs on the client alone and exchanges no packets with the server, so
 * there is no channel to open.
 */
public final class ExtraGoreNetwork {
    private ExtraGoreNetwork() {
    }

    public static void init() {
    }
}
