package com.galvevo.extragore.util;

/**
 * Enum representing the weight of particles.
 */
public enum WeightMode {
    /**
     * LIGHT is used when no weight mode is supplied.
     */
    LIGHT,
    HEAVY
}
