/*
 * Read from a group's "amalgamation" field by name, in any case; keep the declaration order, since
 * BOTH's ordinal 3 sets both bits.
 */
package com.galvevo.extragore.json;

/**
 * Which resting splats of a profile group may merge. The ordinals are the policy bits that
 * BloodAmalgamation tests: bit 1 for ground and wall surfaces, bit 2 for liquid surfaces.
 */
public enum BloodAmalgamationPolicy {
	NONE,
	GROUND,
	LIQUID,
	BOTH
}
