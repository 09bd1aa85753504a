/*
 * Runs the supplied action when the revision, graphics status or shader flag passed to update
 * differs from the values of the last run, and skips it when all three match.
 */
package com.galvevo.extragore.particle.common;

import java.util.Objects;

import net.minecraft.client.GraphicsStatus;

/** Applies configuration once per stable setting and state generation. */
public final class BloodConfigurationCache {
    private final Runnable apply;
    /**
     * Starts null, and update rejects null, so the first update always runs the action.
     */
    private GraphicsStatus graphics;
    private boolean shaders;
    private long revision;

    public BloodConfigurationCache(Runnable apply) {this.apply = Objects.requireNonNull(apply, "apply");}

    public void update(long revision, GraphicsStatus graphics, boolean shaders) {
        Objects.requireNonNull(graphics, "graphics");
        if (this.graphics == graphics && this.revision == revision && this.shaders == shaders) return;
        // The action runs before the new values are stored, so if it throws, the old values stay
        // and the next update with the same input tries again.
        apply.run();
        this.revision = revision;
        this.graphics = graphics;
        this.shaders = shaders;
    }
}
