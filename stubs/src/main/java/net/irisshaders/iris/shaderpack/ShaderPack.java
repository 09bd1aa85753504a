// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shaderpack;

import java.util.Map;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

/** A loaded shader pack: its program sets by dimension and its custom uniforms. */
public class ShaderPack {
    public final CustomUniforms.Builder customUniforms;
    private final Map<String, ProgramSet> programSets;
    private final ProgramSet base;

    public ShaderPack(ProgramSet base, Map<String, ProgramSet> programSets, CustomUniforms.Builder customUniforms) {
        this.base = base;
        this.programSets = programSets;
        this.customUniforms = customUniforms;
    }

    /** The dimension's own programs, else the pack's base set. */
    public ProgramSet getProgramSet(String dimension) {
        return programSets.getOrDefault(dimension, base);
    }
}
