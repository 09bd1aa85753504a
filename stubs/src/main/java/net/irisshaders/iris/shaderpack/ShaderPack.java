// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shaderpack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

/**
 * A loaded shader pack: its programs (shaders/<name>.vsh and .fsh, with an optional .gsh) and the
 * custom uniforms and variables of shaders/shaders.properties ("uniform.<type>.<name> = <expression>",
 * "variable.<type>.<name> = <expression>"). The stand-in has no dimension folders: every dimension
 * uses the base set.
 */
public class ShaderPack {
    private static final Pattern CUSTOM = Pattern.compile("(uniform|variable)\\.(\\w+)\\.(\\w+)\\s*=\\s*(.+)");

    public final CustomUniforms.Builder customUniforms = new CustomUniforms.Builder();
    private final Map<String, ProgramSet> programSets = new HashMap<>();
    private final ProgramSet base;

    public ShaderPack(Path folder) {
        Path shaders = folder.resolve("shaders");
        Map<String, ProgramSource> programs = new HashMap<>();
        for (String name : List.of("gbuffers_terrain", "gbuffers_water", "gbuffers_textured", "gbuffers_textured_lit",
                "gbuffers_particles", "gbuffers_particles_translucent", "shadow", "final")) {
            ProgramSource source = program(shaders, name);
            if (source != null) programs.put(name, source);
        }
        base = new ProgramSet(programs, passes(shaders, "deferred"), passes(shaders, "composite"));
        try {
            Path properties = shaders.resolve("shaders.properties");
            if (Files.isRegularFile(properties)) {
                // Lines are matched one by one: unlike the real loader, preprocessor directives
                // are not applied and a backslash continuation is not joined, so a definition
                // split over lines is cut at its first line.
                for (String line : Files.readAllLines(properties)) {
                    Matcher custom = CUSTOM.matcher(line.strip());
                    if (custom.matches()) customUniforms.addVariable(custom.group(2), custom.group(3), custom.group(4).strip(),
                            custom.group(1).equals("uniform"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The dimension's own programs, else the pack's base set. */
    public ProgramSet getProgramSet(String dimension) {
        return programSets.getOrDefault(dimension, base);
    }

    /** Slots name, name1, ... name15; a missing pass is null. */
    private static ProgramSource[] passes(Path shaders, String name) {
        List<ProgramSource> passes = new ArrayList<>();
        for (int i = 0; i < 16; i++) passes.add(program(shaders, i == 0 ? name : name + i));
        return passes.toArray(ProgramSource[]::new);
    }

    private static ProgramSource program(Path shaders, String name) {
        String vertex = read(shaders.resolve(name + ".vsh")), fragment = read(shaders.resolve(name + ".fsh"));
        return vertex == null && fragment == null ? null
                : new ProgramSource(name, vertex, read(shaders.resolve(name + ".gsh")), fragment);
    }

    private static String read(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
