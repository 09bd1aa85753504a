// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Map;
import java.util.Optional;

/** A pack's programs for one dimension, keyed by program name (e.g. "gbuffers_water"). */
public class ProgramSet {
    private final Map<String, ProgramSource> programs;
    private final ProgramSource[] deferred;
    private final ProgramSource[] composite;

    public ProgramSet(Map<String, ProgramSource> programs, ProgramSource[] deferred, ProgramSource[] composite) {
        this.programs = programs;
        this.deferred = deferred;
        this.composite = composite;
    }

    private Optional<ProgramSource> program(String name) {
        return Optional.ofNullable(programs.get(name));
    }

    public Optional<ProgramSource> getGbuffersParticlesTrans() {
        return program("gbuffers_particles_translucent");
    }

    public Optional<ProgramSource> getGbuffersParticles() {
        return program("gbuffers_particles");
    }

    public Optional<ProgramSource> getGbuffersTexturedLit() {
        return program("gbuffers_textured_lit");
    }

    public Optional<ProgramSource> getGbuffersTextured() {
        return program("gbuffers_textured");
    }

    public Optional<ProgramSource> getGbuffersWater() {
        return program("gbuffers_water");
    }

    public Optional<ProgramSource> getGbuffersTerrain() {
        return program("gbuffers_terrain");
    }

    public Optional<ProgramSource> getShadow() {
        return program("shadow");
    }

    public Optional<ProgramSource> getCompositeFinal() {
        return program("final");
    }

    /** Slots deferred, deferred1, ...; absent passes are null. */
    public ProgramSource[] getDeferred() {
        return deferred;
    }

    /** Slots composite, composite1, ...; absent passes are null. */
    public ProgramSource[] getComposite() {
        return composite;
    }
}
