/*
 * Keeps one process-wide shader adapter and chooses it for each pipeline. select first asks each
 * pack adapter whether the shader sources match. When no adapter or more than one matches, it
 * matches the pack's file name against per-family regexes instead. install and clear share the
 * static owner, current, boundedCaptureProjection and counter fields. generation moves on every
 * real change of state, and resolutions moves only on a new selection. None of this state is
 * synchronized.
 */
package com.galvevo.extragore.compatibility.shader.common;

import com.galvevo.extragore.compatibility.shader.generic.GenericShaderAdapter;
import com.galvevo.extragore.compatibility.shader.pack.BslShaderAdapter;
import com.galvevo.extragore.compatibility.shader.pack.Chocapic13ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.pack.ComplementaryReimaginedShaderAdapter;
import com.galvevo.extragore.compatibility.shader.pack.MakeUpShaderAdapter;
import com.galvevo.extragore.compatibility.shader.pack.SildurShaderAdapter;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ShaderAdapters {
    /**
     * VANILLA is the starting adapter and what clear restores; GENERIC is the result when no
     * family can be chosen.
     */
    private static final ShaderAdapter VANILLA = GenericShaderAdapter.DISABLED;
    private static final ShaderAdapter GENERIC = GenericShaderAdapter.FALLBACK;

    /**
     * Pairs an adapter with its file-name regex; the string constructor compiles the pattern once,
     * when FAMILIES is built.
     */
    private record Family(ShaderAdapter adapter, Pattern name) {
        Family(ShaderAdapter adapter, String name) {
            this(adapter, Pattern.compile(name));
        }
    }

    /**
     * namedFamily returns the first family whose regex finds a match, so the order matters. Each
     * pattern is anchored at the start, and its lookahead needs a separator, a digit or the end
     * after the name. For example "bsl_v8.2.zip" matches the BSL pattern through the "_"
     * lookahead, while "bslx" does not.
     */
    private static final List<Family> FAMILIES = List.of(
            new Family(new SildurShaderAdapter(),
                    "^sildur(?:['\u2019]?s)?[ _-]*vibrant(?:[ _-]*shaders?)?(?=[ _.-]|v?\\d|$)"),
            new Family(new ComplementaryReimaginedShaderAdapter(),
                    "^complementary(?:[ _-]*(?:reimagined|unbound))?(?=[ _.-]|r?\\d|$)"),
            new Family(new MakeUpShaderAdapter(),
                    "^makeup(?:[ _-]*ultra[ _-]*fast)?(?=[ _.-]|v?\\d|$)"),
            new Family(new BslShaderAdapter(),
                    "^bsl(?:[ _-]*shaders?)?(?=[ _.-]|v?\\d|$)"),
            new Family(new Chocapic13ShaderAdapter(),
                    "^chocapic13(?:['\u2019]?s)?(?=[ _.-]|v\\d|$)")
    );

    private static ShaderAdapter current = VANILLA;
    private static Object owner;
    private static boolean boundedCaptureProjection;
    private static long generation;
    private static long resolutions;

    private ShaderAdapters() {}

    public static ShaderAdapter current() {
        return current;
    }

    public static boolean boundedCaptureProjection() {
        return boundedCaptureProjection;
    }

    public static long generation() {
        return generation;
    }

    public static long resolutions() {
        return resolutions;
    }

    public static boolean isCurrentPipeline(Object pipeline) {
        return pipeline != null && pipeline == owner;
    }

    /**
     * A null sources goes straight to GENERIC without consulting any family. With zero content
     * matches, or as soon as a second one appears, the display name decides.
     */
    public static ShaderAdapter select(ShaderSources sources) {
        if (sources == null) {
            return GENERIC;
        }
        ShaderAdapter found = null;
        for (Family entry : FAMILIES) {
            ShaderAdapter candidate = entry.adapter();
            if (!candidate.matches(sources)) {
                continue;
            }
            // Ambiguous content match: fall back to the pack's file name
            if (found != null) {
                return namedFamily(sources.displayName());
            }
            found = candidate;
        }
        return found != null ? found : namedFamily(sources.displayName());
    }

    /**
     * The name is reduced to its last path segment: "packs\BSL_v8.zip" becomes "packs/BSL_v8.zip"
     * and then "bsl_v8.zip". Without a slash, lastIndexOf gives -1, so the whole name is kept.
     */
    private static ShaderAdapter namedFamily(String displayName) {
        String pack = displayName.replace('\\', '/');
        pack = pack.substring(pack.lastIndexOf('/') + 1).strip().toLowerCase(Locale.ROOT);
        for (Family entry : FAMILIES) {
            if (entry.name().matcher(pack).find()) {
                return entry.adapter();
            }
        }
        return GENERIC;
    }

    /**
     * A null pipeline acts as clear. Reinstalling the current owner does nothing, so the counters
     * don't move. current is assigned before configure and supports run, and owner is set last.
     */
    public static void install(Object pipeline, ShaderSources sources) {
        if (pipeline == null) {
            clear();
            return;
        }
        if (owner == pipeline) {
            return;
        }
        current = select(sources);
        current.configure(sources);
        boundedCaptureProjection = ShaderCaptureProjection.supports(sources);
        owner = pipeline;
        resolutions++;
        generation++;
    }

    /**
     * Returns early when already reset, so generation advances only when something actually
     * changes.
     */
    public static void clear() {
        if (owner == null && current == VANILLA) {
            return;
        }
        owner = null;
        current = VANILLA;
        boundedCaptureProjection = false;
        generation++;
    }
}
