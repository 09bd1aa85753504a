/*
 * Each constant pairs a ground flag with a flying flag, covering all four true/false combinations,
 * read through ground() and flying().
 */
package com.galvevo.extragore.particle.common;

public enum BloodMagicBlinkingMode {
	BOTH(true, true),
	GROUND(true, false),
	FLYING(false, true),
	NONE(false, false);

	private final boolean ground;
	private final boolean flying;

	BloodMagicBlinkingMode(boolean ground, boolean flying) {
		this.ground = ground;
		this.flying = flying;
	}

	public boolean ground() {return ground;}

	public boolean flying() {return flying;}
}
