/*
 * Decides whether the currently bound GL program may be used. inspect requires no transform
 * feedback varyings and exactly two attached shaders, one vertex and one fragment. The vertex
 * source must canonicalize to a fixed SHA-256 digest after its leading #define block has been
 * checked name by name; the fragment source is only scanned for forbidden constructs. Verdicts are
 * cached per program id, and the cache is emptied whenever BloodTranslucentLayer.generation()
 * returns a different value. The GL queries require a current context on the calling thread.
 */
package com.galvevo.extragore.particle.render.culling;

import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;

import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/// Exact compatibility guard for the current shader program. Only a known
/// vertex source and a fragment shader without depth writes or image/buffer
/// feedback constructs are accepted; results are cached per program.
public final class BloodEmbeddiumBounds {
    private static final String VERTEX_DIGEST = "9821796e885e0a810b006099cb95d6bab1beee0e5aa26c9275dcbe8de2bd47eb";
    /**
     * Matches block and line comments, which are replaced by a space so that tokens on either side
     * stay separate.
     */
    private static final Pattern COMMENTS = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\r\\n]*");
    /**
     * Splits source into string literals, identifiers, numeric literals with an optional suffix,
     * multi-character operators and any other single non-space character, so whitespace and layout
     * never affect the canonical form.
     */
    private static final Pattern TOKENS = Pattern.compile(
            "\"(?:\\\\.|[^\"\\\\])*\""
            + "|[A-Za-z_][A-Za-z_0-9]*"
            + "|(?:0[xX][0-9A-Fa-f]+|(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)[uUfF]?"
            + "|<<=|>>=|\\+\\+|--|<<|>>|<=|>=|==|!=|&&|\\|\\||\\+=|-=|\\*=|/=|%=|&=|\\|=|\\^="
            + "|\\S");
    /**
     * Matches whole words only: an identifier that merely contains one of these words, such as
     * myimage, is not rejected, while imageStore or uimage2D are.
     */
    private static final Pattern UNSAFE = Pattern.compile(
            "\\b(?:gl_FragDepth(?:EXT)?|gl_FragColor|gl_FragData|buffer|subroutine"
            + "|[iu]?image\\w*|atomic\\w*|memoryBarrier\\w*|barrier"
            + "|beginInvocationInterlock\\w*|endInvocationInterlock\\w*)\\b"
            + "|#\\s*include\\b|##|\\\\");
    /**
     * Group 1 is the macro name, and group 2 is the rest of the line, or null when there is none.
     */
    private static final Pattern DEFINE = Pattern.compile("#\\s*define\\s+([A-Za-z_][A-Za-z_0-9]*)(?:\\s+(.*))?");
    /**
     * Keyed by GL program id, and valid only for the generation recorded below.
     */
    private static final Map<Integer, Boolean> programs = new HashMap<>();
    /**
     * Holds Long.MIN_VALUE until the first call records the current generation; an unchanged
     * generation keeps the cache.
     */
    private static long generation = Long.MIN_VALUE;

    private BloodEmbeddiumBounds() {}

    public static boolean supported() {
        long current = BloodTranslucentLayer.generation();
        if (generation != current) {
            programs.clear();
            generation = current;
        }
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // 0 means no program is bound, so there is nothing to check.
        if (program == 0) return false;
        Boolean result = programs.get(program);
        // Rejections are cached as false too, so each program is inspected once per generation.
        if (result == null) programs.put(program, result = inspect(program));
        return result;
    }

    private static boolean inspect(int program) {
        // 35971: transform feedback varyings; the program must have none.
        if (GL20.glGetProgrami(program, 35971) != 0
                || GL20.glGetProgrami(program, GL20.GL_ATTACHED_SHADERS) != 2) return false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer shaders = stack.mallocInt(2);
            // The attached count was already checked to be 2, so the two-slot buffer holds every
            // shader.
            GL20.glGetAttachedShaders(program, null, shaders);
            boolean vertex = false, fragment = false;
            for (int index = 0; index < 2; index++) {
                int shader = shaders.get(index);
                int type = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE);
                // A shader whose type was already accepted, or of any other type, falls to the
                // final else and rejects the program.
                if (type == GL20.GL_VERTEX_SHADER && !vertex) vertex = standardVertex(GL20.glGetShaderSource(shader));
                else if (type == GL20.GL_FRAGMENT_SHADER && !fragment) fragment = unmodifiedDepth(GL20.glGetShaderSource(shader));
                else return false;
            }
            return vertex && fragment;
        }
    }

    /**
     * Strips comments and requires #version 330 core as the first non-blank line, then accepts a
     * run of #define lines with unique names and values that pass constant. Defines are left out
     * of the canonical text, so their order and spacing do not change the digest. The version line
     * and every later line are reduced to space-separated tokens, with a newline after each
     * preprocessor line to keep directive boundaries.
     */
    static boolean standardVertex(String source) {
        if (source == null || source.length() > 65_536) return false;
        String code = COMMENTS.matcher(source).replaceAll(" ");
        String[] lines = code.split("\\R", -1);
        StringBuilder canonical = new StringBuilder(source.length());
        Set<String> defines = new HashSet<>();
        boolean version = false;
        boolean constants = true;
        for (String line : lines) {
            String trimmed = line.trim();
            if (!version) {
                if (trimmed.isEmpty()) continue;
                if (!trimmed.matches("#\\s*version\\s+330\\s+core")) return false;
                version = true;
            } else if (constants) {
                if (trimmed.isEmpty()) continue;
                Matcher define = DEFINE.matcher(trimmed);
                if (define.matches()) {
                    String name = define.group(1);
                    String value = define.group(2) == null ? "" : define.group(2).trim();
                    if (!defines.add(name) || !constant(name, value)) return false;
                    continue;
                }
                // The first line that is neither blank nor a #define ends the constant block, and
                // it is tokenized like the rest.
                constants = false;
            }
            Matcher token = TOKENS.matcher(line);
            while (token.find()) canonical.append(token.group()).append(' ');
            if (trimmed.startsWith("#")) canonical.append('\n');
        }
        // The four required names must appear; the other flag names accepted by constant are
        // optional.
        if (!defines.containsAll(Set.of(
                "USE_VERTEX_COMPRESSION", "VERT_POS_SCALE", "VERT_POS_OFFSET", "VERT_TEX_SCALE")))
            return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return VERTEX_DIGEST.equals(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            return false;
        }
    }

    /**
     * Whitespace inside the value is removed before the exact text comparison, so -8.0 and - 8.0
     * both pass while -8 does not. Any unknown name rejects the shader.
     */
    private static boolean constant(String name, String value) {
        value = value.replaceAll("\\s+", "");
        return switch (name) {
            case "USE_VERTEX_COMPRESSION", "USE_FOG", "USE_FOG_SMOOTH",
                 "USE_FRAGMENT_DISCARD", "USE_VANILLA_COLOR_FORMAT" -> value.isEmpty();
            case "VERT_POS_SCALE" -> value.equals("4.8828125E-4");
            case "VERT_POS_OFFSET" -> value.equals("-8.0");
            case "VERT_TEX_SCALE" -> value.equals("3.0517578E-5");
            default -> false;
        };
    }

    /**
     * A plain text scan for the UNSAFE pattern after comment removal; the fragment source is not
     * hashed, and it is rejected when longer than 65,536 characters.
     */
    static boolean unmodifiedDepth(String source) {
        return source != null
                && source.length() <= 65_536
                && !UNSAFE.matcher(COMMENTS.matcher(source).replaceAll(" ")).find();
    }
}
