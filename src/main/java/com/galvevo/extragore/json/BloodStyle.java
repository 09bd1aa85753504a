/*
 * Read by name from a group's "style" field; reordering the constants changes the style codes.
 */
package com.galvevo.extragore.json;

/**
 * Motion and surface behaviour of a profile group's blood. The ordinals are the style codes of
 * BloodHotBlocks: LIGHT 0, SLIMY 1, HEAVY 2, MAGIC 3.
 */
public enum BloodStyle {
	LIGHT,
	SLIMY,
	HEAVY,
	MAGIC
}
