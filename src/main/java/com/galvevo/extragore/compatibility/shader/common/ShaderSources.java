/*
 * Holds a shader pack's program sources with comments stripped, plus a bounded map of named
 * expressions, and answers whole-word and regex searches over the cleaned sources. The constructor
 * turns null sources into empty strings and drops empty or nameless programs. It discards every
 * program when a size limit is exceeded, and the query methods search only the cleaned copies.
 */
package com.galvevo.extragore.compatibility.shader.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Immutable, comment-stripped program sources of a shader pack with optional custom expressions. */
public final class ShaderSources {
    /**
     * Matches non-greedy block comments, which DOTALL lets span lines, or line comments up to the
     * end of the line.
     */
    private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
    private static final Pattern ROUTING = Pattern.compile("/\\*[ \\t]*" +
            "(?:DRAWBUFFERS[ \\t]*:[ \\t]*[0-9]+|RENDERTARGETS[ \\t]*:[ \\t]*[0-9]+" +
            "(?:[ \\t]*,[ \\t]*[0-9]+)*)[ \\t]*\\*/");

    public interface CustomExpressions {
        Map<String, String> customExpressions();
    }

    public record Program(String name, String vertex, String fragment) {}

    private final String displayName;
    private final List<Program> programs;
    private final Map<String, String> customExpressions;

    public ShaderSources(String displayName, List<Program> programs) {
        this(displayName, programs, Map.of());
    }

    public ShaderSources(
            String displayName,
            List<Program> programs,
            Map<String, String> customExpressions
    ) {
        this.displayName = displayName == null ? "" : displayName;
        this.customExpressions = copyCustomExpressions(customExpressions);
        var clean = new ArrayList<Program>();
        long characters = 0;
        for (var program : programs) {
            if (program == null || program.name() == null) continue;
            var vertex = program.vertex() == null ? "" : program.vertex();
            var fragment = program.fragment() == null ? "" : program.fragment();
            if (vertex.isEmpty() && fragment.isEmpty()) continue;
            characters += (long) vertex.length() + fragment.length();
            // The limits are checked before the add. The 129th non-empty program, or any program
            // that pushes the running total past 16,777,216 characters, empties the whole list
            // instead of truncating it.
            if (clean.size() >= 128 || characters > 16_777_216L) {
                clean.clear();
                break;
            }
            // Each removed comment becomes one space, so the tokens on either side stay separate
            // for the word-boundary searches.
            clean.add(new Program(
                    program.name(),
                    COMMENTS.matcher(vertex).replaceAll(" "),
                    COMMENTS.matcher(fragment)
                    .replaceAll(comment -> ROUTING.matcher(comment.group()).matches()
                            ? comment.group() : " ")
            ));
        }
        this.programs = List.copyOf(clean);
    }

    public String displayName() { return displayName; }
    public List<Program> programs() { return programs; }
    public Map<String, String> customExpressions() { return customExpressions; }
    public String customExpression(String name) { return customExpressions.get(name); }

    private static Map<String, String> copyCustomExpressions(Map<String, String> expressions) {
        // All or nothing: a single invalid entry, more than 512 entries or more than 1,048,576
        // total characters yields an empty map. Names must be identifiers such as rain_mix.
        if (expressions == null || expressions.size() > 512) return Map.of();
        long characters = 0;
        for (var entry : expressions.entrySet()) {
            var name = entry.getKey();
            var expression = entry.getValue();
            if (name == null || expression == null || name.length() > 256
                    || !name.matches("[A-Za-z_][A-Za-z0-9_]*")
                    || expression.isBlank() || expression.length() > 65_536)
                return Map.of();
            characters += (long) name.length() + expression.length();
            if (characters > 1_048_576) return Map.of();
        }
        return Map.copyOf(expressions);
    }

    public boolean fragmentTokens(String role, String... tokens) {
        return programs.stream().anyMatch(p -> p.name().equals(role) && tokens(p.fragment(), tokens));
    }

    public boolean vertexTokens(String role, String... tokens) {
        return programs.stream().anyMatch(p -> p.name().equals(role) && tokens(p.vertex(), tokens));
    }

    /** True if any particle-related fragment program contains all of the tokens. */
    public boolean particleTokens(String... tokens) {
        // True as soon as any of these four program names has a fragment containing every token.
        return fragmentTokens("gbuffers_particles_trans", tokens)
                || fragmentTokens("gbuffers_particles", tokens)
                || fragmentTokens("gbuffers_textured_lit", tokens)
                || fragmentTokens("gbuffers_textured", tokens);
    }

    /** Searches the fragment source of the named program for the expression, with DOTALL enabled. */
    public boolean fragmentPattern(String role, String expression) {
        // The pattern is compiled on every call, so an invalid expression throws
        // PatternSyntaxException here.
        var pattern = Pattern.compile(expression, Pattern.DOTALL);
        return programs.stream().anyMatch(p -> p.name().equals(role)
                && pattern.matcher(p.fragment()).find());
    }

    /**
     * Each token is quoted so that regex characters match literally, and it must appear as a whole
     * word. With no tokens the loop never runs and the result is true.
     */
    private static boolean tokens(String source, String[] tokens) {
        for (String token : tokens) {
            if (!Pattern.compile("\\b" + Pattern.quote(token) + "\\b").matcher(source).find()) return false;
        }
        return true;
    }
}
