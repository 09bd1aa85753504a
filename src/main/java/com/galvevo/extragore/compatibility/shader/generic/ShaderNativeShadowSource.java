/*
 * Rewrites a fragment shader in fixed steps, each working on the text left by the previous one.
 * First it strips comments and validates the source. Then it finds every lookup on a primary
 * shadow sampler, records each as (start, closing paren, gather flag), and wraps them all in one
 * back-to-front pass. Next it demotes the existing outputs to plain globals and renames the single
 * main. Finally it inserts helper declarations below the version and extension lines and appends a
 * new main that runs the renamed one and writes the single added output.
 */
package com.galvevo.extragore.compatibility.shader.generic;

import com.galvevo.extragore.compatibility.shader.common.ShaderCaptureProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a deferred fragment shader so that, instead of its colours, it writes what its shadow
 * lookups saw: one vec4 of (scene depth, mean visibility, 1 when any lookup ran, 0). Texels the
 * pass does not reach keep the clear value (-1, 1, 0, 0).
 */
public final class ShaderNativeShadowSource {
    private static final String OUTPUT = "ExtraGoreNativeVisibility";
    private static final String ENTRY = "extragore_shadow_source_main";
    private static final Pattern VERSION = Pattern.compile("\\A\\s*#version\\s+(\\d+)");
    /**
     * Group 1 captures only the word main, so the rename keeps the rest of the signature and the
     * opening brace.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /** Global outputs, with or without a layout; group 1 is the type and name that stay as a global. */
    private static final Pattern OUTPUTS = Pattern.compile("(?:\\blayout\\s*\\([^;{}()]*\\)\\s*)?\\bout\\s+"
            + "((?:(?:lowp|mediump|highp)\\s+)?[A-Za-z_]\\w*\\s+[A-Za-z_]\\w*(?:\\s*\\[[^;]*])?\\s*;)");
    /** Lookup functions whose first argument is the shadow sampler, in front of the sampler name. */
    private static final Pattern LOOKUP = Pattern.compile("\\b(texture(?:Proj)?(?:Lod|Grad)?(?:Offset)?"
            + "|textureGather(?:Offset)?|shadow2D(?:Proj)?(?:Lod)?)\\s*\\(\\s*$");
    /**
     * Anchored at both ends, so the whole statement text up to its semicolon must be the
     * declaration; the final class allows several names and array sizes.
     */
    private static final Pattern DECLARATION = Pattern.compile("\\A\\s*(?:layout\\s*\\([^;]*\\)\\s*)?uniform\\s+"
            + "(?:(?:lowp|mediump|highp)\\s+)?sampler2DShadow\\s+[\\w\\s,\\[\\]]*\\z");
    /** The prefix and the extensions that must stay above the added declarations. */
    private static final Pattern HEADER = Pattern.compile("\\A(?:\\s*#(?:version|extension)[^\\r\\n]*\\R)+");

    private ShaderNativeShadowSource() {
    }

    public record Result(String source, String outputName) {
    }

    /**
     * Throws IllegalArgumentException for sources it cannot rewrite: below GLSL 1.30, without a
     * single main, with a primary sampler used other than as the first argument of a lookup, or
     * with no lookup at all.
     */
    public static Result fragment(String nativeFragment, Set<String> primaryShadowSamplers, String sceneDepthUniform) {
        // Every later offset refers to this comment-free text, so commented-out lookups or mains
        // are never matched, and the returned source carries no comments.
        String source = ShaderSceneColorAliases.withoutComments(nativeFragment);
        Matcher version = VERSION.matcher(source);
        // The added code relies on out variables and texelFetch, both of which need GLSL 1.30.
        if (!version.find() || Integer.parseInt(version.group(1)) < 130) {
            throw new IllegalArgumentException("Native visibility needs GLSL 1.30 or later");
        }
        // This is a plain substring test, so any identifier merely containing one of the reserved
        // names is also rejected rather than risk a clash with the added declarations.
        if (source.contains(OUTPUT) || source.contains("extragore_shadow_")
                || source.contains(sceneDepthUniform)) {
            throw new IllegalArgumentException("Native visibility names already in use");
        }
        List<int[]> calls = new ArrayList<>();
        for (String sampler : primaryShadowSamplers) {
            // The name is put into a regex unquoted, so only identifier characters are accepted.
            if (!sampler.matches("[A-Za-z_]\\w*")) {
                throw new IllegalArgumentException("Unsupported native shadow sampler: " + sampler);
            }
            // Each whole-word occurrence must be either a declaration or the first argument of a
            // lookup; anything else throws.
            Matcher use = Pattern.compile("\\b" + sampler + "\\b").matcher(source);
            while (use.find()) {
                if (declared(source, use.start())) {
                    continue;
                }
                // The lookup name must end right before the sampler; the region keeps the scan short
                // while the transparent bounds let the word boundary see the text before it.
                Matcher lookup = LOOKUP.matcher(source).region(Math.max(0, use.start() - 256), use.start())
                        .useTransparentBounds(true).useAnchoringBounds(true);
                // The anchoring bounds let the trailing $ in LOOKUP match at the region end, that
                // is, directly before the sampler name.
                if (!lookup.find()) {
                    throw new IllegalArgumentException("Unsupported native shadow sampler use: " + sampler);
                }
                // LOOKUP allows only whitespace between the name and the parenthesis, so this is
                // the lookup's own opening one.
                int open = source.indexOf('(', lookup.start());
                int close = ShaderCaptureProjection.closing(source, open, '(', ')');
                if (close < 0) {
                    throw new IllegalArgumentException("Unbalanced native shadow lookup");
                }
                calls.add(new int[] {lookup.start(), close, lookup.group(1).startsWith("textureGather") ? 1 : 0});
            }
        }
        if (calls.isEmpty()) {
            throw new IllegalArgumentException("Native visibility has no shadow lookup");
        }
        // Inserting from the back keeps the earlier offsets valid, nested calls included.
        List<Object[]> inserts = new ArrayList<>();
        for (int[] call : calls) {
            // For "texture(s, uv)" spanning offsets 10 to 22, this inserts
            // "extragore_shadow_seen(" at 10 and ")" at 23, so the lookup's value passes through
            // the recorder unchanged.
            inserts.add(new Object[] {call[0], call[2] == 1 ? "extragore_shadow_gathered(" : "extragore_shadow_seen("});
            inserts.add(new Object[] {call[1] + 1, ")"});
        }
        inserts.sort((a, b) -> Integer.compare((int) b[0], (int) a[0]));
        var wrapped = new StringBuilder(source);
        for (Object[] insert : inserts) {
            wrapped.insert((int) insert[0], (String) insert[1]);
        }
        // Keeps only the type and name, so the old outputs stay writable by the renamed main while
        // only the added output reaches a render target.
        source = OUTPUTS.matcher(wrapped).replaceAll(match -> Matcher.quoteReplacement(match.group(1)));
        // Tested before the renaming, so the replacement array is declared only when the shader
        // used one of these built-ins.
        boolean fragData = Pattern.compile("\\bgl_Frag(?:Data|Color)\\b").matcher(source).find();
        source = source.replaceAll("\\bgl_FragData\\b", "extragore_shadow_frag_data")
                .replaceAll("\\bgl_FragColor\\b", "extragore_shadow_frag_data[0]");
        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            throw new IllegalArgumentException("Native visibility main unavailable");
        }
        int start = main.start(1);
        int end = main.end(1);
        // Only one rename is made, so a second main is rejected.
        if (main.find()) {
            throw new IllegalArgumentException("Multiple native visibility main functions");
        }
        source = source.substring(0, start) + ENTRY + source.substring(end);
        Matcher header = HEADER.matcher(source);
        // Without a matching header, the declarations go after the first line, or at offset 0 when
        // there is no newline.
        int top = header.find() ? header.end() : source.indexOf('\n') + 1;
        // The vec4 overload counts only the red channel, while the gather helper counts all four
        // texels; for example, a gather of (1, 1, 0, 0) adds 2 to the sum and 4 to the count.
        String declarations = "uniform sampler2D " + sceneDepthUniform + ";\n"
                + "out vec4 " + OUTPUT + ";\n"
                + (fragData ? "vec4 extragore_shadow_frag_data[8];\n" : "")
                + "float extragore_shadow_sum;\n"
                + "float extragore_shadow_count;\n"
                + "float extragore_shadow_seen(float value) {\n"
                + "    extragore_shadow_sum += value;\n"
                + "    extragore_shadow_count += 1.0;\n"
                + "    return value;\n"
                + "}\n"
                + "vec4 extragore_shadow_seen(vec4 value) {\n"
                + "    extragore_shadow_seen(value.r);\n"
                + "    return value;\n"
                + "}\n"
                + "vec4 extragore_shadow_gathered(vec4 value) {\n"
                + "    extragore_shadow_sum += value.x + value.y + value.z + value.w;\n"
                + "    extragore_shadow_count += 4.0;\n"
                + "    return value;\n"
                + "}\n";
        // With no lookup run, visibility stays 1.0 and the flag 0. Two lookups returning 1.0 and
        // 0.0 give (depth, 0.5, 1, 0). Depth is read at this texel from mip level 0.
        String entry = "\nvoid main() {\n"
                + "    extragore_shadow_sum = 0.0;\n"
                + "    extragore_shadow_count = 0.0;\n"
                + "    " + ENTRY + "();\n"
                + "    float depth = texelFetch(" + sceneDepthUniform + ", ivec2(gl_FragCoord.xy), 0).r;\n"
                + "    " + OUTPUT + " = vec4(depth, extragore_shadow_count > 0.0\n"
                + "            ? extragore_shadow_sum / extragore_shadow_count : 1.0,\n"
                + "            min(extragore_shadow_count, 1.0), 0.0);\n"
                + "}\n";
        return new Result(source.substring(0, top) + declarations + source.substring(top) + entry, OUTPUT);
    }

    /** True when the offset lies in a "uniform ... sampler2DShadow ...;" declaration. */
    private static boolean declared(String source, int offset) {
        // The statement is taken to start just after the nearest ;, } or { at or before the
        // offset.
        int statement = Math.max(Math.max(source.lastIndexOf(';', offset), source.lastIndexOf('}', offset)),
                source.lastIndexOf('{', offset)) + 1;
        // With no later semicolon, the occurrence is not a declaration.
        int stop = source.indexOf(';', offset);
        // Preprocessor lines between the previous statement and this one are not part of it.
        return stop >= 0 && DECLARATION.matcher(source.substring(statement, stop).replaceAll("(?m)^\\h*#.*$", "")).find();
    }
}
