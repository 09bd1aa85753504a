// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.uniforms.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

/**
 * A pack's custom uniforms. Not stood in: the expression language; an expression the stand-in takes
 * is a number (a float uniform), which is all its pack uses.
 */
public class CustomUniforms {
    private final Map<String, Float> uniforms;

    private CustomUniforms(Map<String, Float> uniforms) {
        this.uniforms = Map.copyOf(uniforms);
    }

    /** Sets each custom uniform the bound program declares. */
    public void apply(int program) {
        uniforms.forEach((name, value) -> {
            int location = GL20.glGetUniformLocation(program, name);
            if (location >= 0) GL20.glUniform1f(location, value);
        });
    }

    public static class Builder {
        private final Map<String, String> variables = new LinkedHashMap<>();
        private final Map<String, String> types = new LinkedHashMap<>();

        /** Declares a variable (or, with uniform true, a uniform) of a type computed by the expression. */
        public void addVariable(String type, String name, String expression, boolean uniform) {
            variables.put(name, expression);
            if (uniform) types.put(name, type);
        }

        public CustomUniforms build() {
            Map<String, Float> values = new LinkedHashMap<>();
            types.forEach((name, type) -> {
                if (!type.equals("float")) throw new UnsupportedOperationException("Only float custom uniforms are stood in: " + name);
                try {
                    values.put(name, Float.parseFloat(variables.get(name)));
                } catch (NumberFormatException e) {
                    throw new UnsupportedOperationException("Custom uniform expressions are not stood in: " + name, e);
                }
            });
            return new CustomUniforms(values);
        }
    }
}
