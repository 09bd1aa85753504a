// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.uniforms.custom;

import java.util.LinkedHashMap;
import java.util.Map;

/** A pack's custom uniforms and variables (expressions over other uniforms). */
public class CustomUniforms {
    public static class Builder {
        private final Map<String, String> variables = new LinkedHashMap<>();

        /**
         * Declares a variable (or, with uniform true, a uniform) of a type computed by the expression;
         * the stand-in keeps the expression by name and evaluates none.
         */
        public void addVariable(String type, String name, String expression, boolean uniform) {
            variables.put(name, expression);
        }
    }
}
