/*
 * Categories that BloodDamageClassifier assigns to damage sources.
 */
package com.galvevo.extragore.event;

public enum BloodDamageKind {
    IMPACT,
    FIRE,
    DROWNING,
    SUFFOCATION,
    CACTUS,
    EFFECTS,
    FALL,
    LIGHTNING,
    VOID,
    UNKNOWN,
    EXPLOSION
}
