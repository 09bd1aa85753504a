/*
 * Read by name, in any case, from a group's "brightness" field; NORMAL is the built-in choice.
 */
package com.galvevo.extragore.json;

/** How blood of a profile group is lit: by the world light, or always at full brightness. */
public enum BloodBrightnessMode {
	NORMAL,
	FULLBRIGHT
}
