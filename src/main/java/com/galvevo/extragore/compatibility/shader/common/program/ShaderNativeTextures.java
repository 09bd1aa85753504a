/*
 * Records the GL texture and sampler bindings, and Minecraft's cached ones, that code inside a
 * begin/close scope is about to change, and puts them back on close. Callers report each upcoming
 * change through the static texture, sampler and clearSamplers hooks. Each hook records only into
 * the innermost open scope, and only the first value per unit and target is kept, tracked by bits
 * in captured. Scopes nest through previous, and closed instances are pooled, at most two at a
 * time. The nested PackSamplers separately assigns free units to a program's Blood-prefixed
 * samplers.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.mixin.compatibility.oculus.NativeTextureCacheAccessor;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.mixin.GlStateManagerAccessor;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;

/**
 * Captures the texture and sampler bindings touched within a scope and restores them on close,
 * including Minecraft's cached per-unit bindings.
 */
public final class ShaderNativeTextures implements AutoCloseable {
    /**
     * Innermost open scope; the hooks do nothing while it is null.
     */
    private static ShaderNativeTextures active;
    /**
     * Singly linked through next, and pooledCount caps it at two.
     */
    private static ShaderNativeTextures pooled;
    private static int pooledCount;

    // Targets ordered by their capture bit.
    private static final int[] TARGETS = {
            GL11.GL_TEXTURE_1D,
            GL11.GL_TEXTURE_2D,
            GL12.GL_TEXTURE_3D,
            GL13.GL_TEXTURE_CUBE_MAP,
            GL30.GL_TEXTURE_1D_ARRAY,
            GL30.GL_TEXTURE_2D_ARRAY,
            GL31.GL_TEXTURE_RECTANGLE,
            GL31.GL_TEXTURE_BUFFER,
            GL32.GL_TEXTURE_2D_MULTISAMPLE,
            GL32.GL_TEXTURE_2D_MULTISAMPLE_ARRAY,
            GL40.GL_TEXTURE_CUBE_MAP_ARRAY
    };

    /**
     * Parallel to TARGETS: index i queries the binding of TARGETS[i], and bit i of a capture mask
     * stands for both.
     */
    private static final int[] BINDINGS = {
            GL11.GL_TEXTURE_BINDING_1D,
            GL11.GL_TEXTURE_BINDING_2D,
            GL12.GL_TEXTURE_BINDING_3D,
            GL13.GL_TEXTURE_BINDING_CUBE_MAP,
            GL30.GL_TEXTURE_BINDING_1D_ARRAY,
            GL30.GL_TEXTURE_BINDING_2D_ARRAY,
            GL31.GL_TEXTURE_BINDING_RECTANGLE,
            GL31.GL_TEXTURE_BINDING_BUFFER,
            GL32.GL_TEXTURE_BINDING_2D_MULTISAMPLE,
            GL32.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY,
            GL40.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY
    };

    /**
     * Flags placed above target bits 0 to 10 in captured, marking that a unit's Minecraft cache
     * entry or sampler has already been saved.
     */
    private static final int CACHE_CAPTURED = 2048;
    private static final int SAMPLER_CAPTURED = 4096;

    private ShaderNativeTextures previous;
    private ShaderNativeTextures next;
    private int activeTexture;
    private int cachedActiveTexture;
    /**
     * The capture log is kept in parallel arrays. Each unit and target pair is logged at most
     * once, so units * TARGETS.length entries suffice.
     */
    private final int[] units;
    private final int[] targets;
    private final int[] textures;
    /**
     * Per-unit logs for Minecraft's cached binding and for samplers; the captured flags limit each
     * to one entry per unit.
     */
    private final int[] cacheUnits;
    private final int[] cacheTextures;
    private final int[] samplerUnits;
    private final int[] samplers;
    private final int[] cachedSamplers;
    private final int[] captured;
    /**
     * The array last passed to a sampler hook; close writes the saved ids back into it.
     */
    private int[] samplerCache;
    private int textureCount;
    private int cacheCount;
    private int samplerCount;
    private boolean closed;

    /**
     * Every log is sized from GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, so building a new instance
     * needs a current GL context.
     */
    private ShaderNativeTextures() {
        final var units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
        this.units = new int[units * TARGETS.length];
        this.targets = new int[this.units.length];
        this.textures = new int[this.units.length];
        this.cacheUnits = new int[units];
        this.cacheTextures = new int[units];
        this.samplerUnits = new int[units];
        this.samplers = new int[units];
        this.cachedSamplers = new int[units];
        this.captured = new int[units];
    }

    /**
     * Reuses a pooled instance when one exists, resets its logs, and saves both the GL active unit
     * and Minecraft's cached one so close can restore each.
     */
    public static ShaderNativeTextures begin() {
        var result = pooled;
        if (result == null) result = new ShaderNativeTextures();
        else {
            pooled = result.next;
            result.next = null;
            pooledCount--;
        }
        result.previous = active;
        result.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        result.cachedActiveTexture = GlStateManager._getActiveTexture();
        result.samplerCount = 0;
        result.cacheCount = 0;
        result.textureCount = 0;
        Arrays.fill(result.captured, 0);
        result.samplerCache = null;
        result.closed = false;
        active = result;
        return result;
    }

    public static void texture(int target, int unit, int texture) {
        final var current = active;
        if (current == null) return;
        // Minecraft's cached binding for the unit is saved first, even when the mask below turns
        // out to be empty.
        current.cache(unit);
        // A nonzero texture, or a context without direct state access, affects only the reported
        // target; an unknown target maps to mask 0 and saves no GL binding.
        if (texture != 0 || !GL.getCapabilities().OpenGL45 && !GL.getCapabilities().GL_ARB_direct_state_access) {
            current.captureTextures(targetMask(target), unit);
        } else {
            // With direct state access, a zero texture captures every supported target on the unit.
            var count = GL.getCapabilities().OpenGL40 || GL.getCapabilities().GL_ARB_texture_cube_map_array ? 11 : 10;
            // A count of 11 gives mask 0x7FF, bits 0 to 10; a count of 10 gives 0x3FF and leaves
            // out GL_TEXTURE_CUBE_MAP_ARRAY.
            current.captureTextures((1 << count) - 1, unit);
        }
    }

    public static void sampler(int unit, int[] bound) {
        final var current = active;
        if (current != null) current.captureSampler(unit, bound);
    }

    /**
     * Saves and unbinds every unit whose entry in bound is nonzero, and returns false without
     * touching GL when no scope is open.
     */
    public static boolean clearSamplers(int[] bound) {
        final var current = active;
        if (current == null) return false;
        for (var unit = 0; unit < bound.length; unit++) {
            if (bound[unit] == 0) continue;
            current.captureSampler(unit, bound);
            IrisRenderSystem.bindSamplerToUnit(unit, 0);
        }
        return true;
    }

    private void cache(int unit) {
        // Units outside the range sized at construction, or outside the array from
        // GlStateManagerAccessor.getTEXTURES, are ignored.
        if (unit < 0 || unit >= captured.length || (captured[unit] & CACHE_CAPTURED) != 0) return;
        final var textures = GlStateManagerAccessor.getTEXTURES();
        if (unit >= textures.length) return;
        final var cache = (NativeTextureCacheAccessor) textures[unit];
        cacheUnits[cacheCount] = unit;
        cacheTextures[cacheCount++] = cache.binding();
        captured[unit] |= CACHE_CAPTURED;
    }

    private void captureTextures(int mask, int unit) {
        if (unit < 0 || unit >= captured.length) return;
        // Bits already saved for this unit are dropped, so a second change in the same scope keeps
        // the first value.
        mask &= ~captured[unit];
        if (mask == 0) return;
        // Binding queries read the active unit, so it is switched for the reads and switched back
        // in finally, even if a query throws.
        final var previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final var requested = GL13.GL_TEXTURE0 + unit;
        if (previous != requested) GL13.glActiveTexture(requested);
        try {
            while (mask != 0) {
                final var index = Integer.numberOfTrailingZeros(mask);
                final var bit = 1 << index;
                final var texture = GL11.glGetInteger(BINDINGS[index]);
                units[textureCount] = unit;
                targets[textureCount] = TARGETS[index];
                textures[textureCount++] = texture;
                captured[unit] |= bit;
                mask &= ~bit;
            }
        } finally {
            if (previous != requested) GL13.glActiveTexture(previous);
        }
    }

    private void captureSampler(int unit, int[] bound) {
        // A unit beyond the caller's array or beyond the unit range is skipped.
        if (unit < 0 || unit >= samplerUnits.length || unit >= bound.length) return;
        if ((captured[unit] & SAMPLER_CAPTURED) != 0) return;
        samplerCache = bound;
        samplerUnits[samplerCount] = unit;
        cachedSamplers[samplerCount] = bound[unit];
        // The sampler binding is read from the active unit, so it is switched temporarily.
        final var previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final var requested = GL13.GL_TEXTURE0 + unit;
        if (previous != requested) GL13.glActiveTexture(requested);
        try {
            samplers[samplerCount++] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        } finally {
            if (previous != requested) GL13.glActiveTexture(previous);
        }
        captured[unit] |= SAMPLER_CAPTURED;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Cleared first, so any hook reached during the restore below records nothing.
        active = null;

        var selected = -1;
        try {
            for (var i = 0; i < textureCount; i++) {
                // Entries for one unit are logged next to each other, so the active unit is
                // switched only when the unit changes between entries.
                if (selected != units[i]) GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                selected = units[i];
                GL11.glBindTexture(targets[i], textures[i]);
            }
            if (cacheCount != 0) {
                final var textures = GlStateManagerAccessor.getTEXTURES();
                for (var i = 0; i < cacheCount; i++) {
                    ((NativeTextureCacheAccessor) textures[cacheUnits[i]]).binding(cacheTextures[i]);
                }
            }
            // glBindSampler takes the unit number directly, so no switch of the active unit is
            // needed here.
            for (var i = 0; i < samplerCount; i++) {
                GL33.glBindSampler(samplerUnits[i], samplers[i]);
                samplerCache[samplerUnits[i]] = cachedSamplers[i];
            }
        } finally {
            // This runs even when a restore throws, so the active units, the scope chain and the
            // pool are still updated.
            GlStateManager._activeTexture(cachedActiveTexture);
            GL13.glActiveTexture(activeTexture);
            active = previous;
            previous = null;
            samplerCache = null;
            // At most two instances are kept; any others are left to garbage collection.
            if (pooledCount < 2) {
                next = pooled;
                pooled = this;
                pooledCount++;
            }
        }
    }

    /**
     * Bit i matches index i of TARGETS and BINDINGS.
     */
    private static int targetMask(int target) {
        return switch (target) {
            case GL11.GL_TEXTURE_1D -> 1;
            case GL11.GL_TEXTURE_2D -> 1 << 1;
            case GL12.GL_TEXTURE_3D -> 1 << 2;
            case GL13.GL_TEXTURE_CUBE_MAP -> 1 << 3;
            case GL30.GL_TEXTURE_1D_ARRAY -> 1 << 4;
            case GL30.GL_TEXTURE_2D_ARRAY -> 1 << 5;
            case GL31.GL_TEXTURE_RECTANGLE -> 1 << 6;
            case GL31.GL_TEXTURE_BUFFER -> 1 << 7;
            case GL32.GL_TEXTURE_2D_MULTISAMPLE -> 1 << 8;
            case GL32.GL_TEXTURE_2D_MULTISAMPLE_ARRAY -> 1 << 9;
            case GL40.GL_TEXTURE_CUBE_MAP_ARRAY -> 1 << 10;
            default -> 0;
        };
    }

    /** Binds a program's private native samplers to free texture units and restores the previous bindings on close. */
    static final class PackSamplers implements AutoCloseable {
        private final int program;
        private final String[] names;
        private final int[] locations;
        /**
         * Locations of the program's other samplers, whose unit values are read on each bind so
         * their units are avoided.
         */
        private final int[] otherLocations;
        private final int[] units;
        private final int[] previousTextures;
        private final int[] previousSamplers;
        private final int[] textures;
        private final int[] samplers;
        private final boolean[] used;
        private int active;
        /**
         * Number of units whose previous bindings have been saved; close restores exactly these,
         * and a nonzero value means the scope is still open.
         */
        private int bound;

        /**
         * Throws if a name lacks the Blood prefix, repeats a name already kept, or arrives once 16
         * are kept; names the program does not declare are skipped. A kept uniform must be a
         * single sampler2D or sampler2DShadow.
         */
        PackSamplers(int program) {
            this.program = program;
            final var adapter = ShaderAdapters.current();
            final var selected = new ArrayList<String>();
            for (final var name : adapter.nativeSamplerNames()) {
                if (!name.startsWith("Blood") || selected.contains(name) || selected.size() >= 16) {
                    throw new IllegalStateException("Invalid private native sampler contract");
                }
                final var index = GL31.glGetUniformIndices(program, name);
                if (index == -1) continue;
                final var type = GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_TYPE);
                if ((type != GL20.GL_SAMPLER_2D && type != GL20.GL_SAMPLER_2D_SHADOW)
                        || GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_SIZE) != 1) {
                    throw new IllegalStateException("Unsupported private native sampler " + name);
                }
                selected.add(name);
            }
            names = selected.toArray(String[]::new);
            locations = new int[names.length];
            units = new int[names.length];
            previousTextures = new int[names.length];
            previousSamplers = new int[names.length];
            textures = new int[names.length];
            samplers = new int[names.length];
            for (var i = 0; i < names.length; i++) locations[i] = GL20.glGetUniformLocation(program, names[i]);
            // With no names, both arrays stay empty and bind and close do nothing.
            otherLocations = names.length == 0 ? new int[0] : Arrays.stream(ShaderFragment.samplerLocations(program))
                    .filter(location -> Arrays.stream(locations).noneMatch(own -> own == location))
                    .toArray();
            used = new boolean[names.length == 0 ? 0 : GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
        }

        /**
         * Units are assigned lowest free first, after marking those the program's other samplers
         * use: with others on units 0 and 2, two private samplers get units 1 and 3.
         */
        PackSamplers bind() {
            if (names.length == 0) return this;
            if (bound != 0) throw new IllegalStateException("Private native sampler scope is already active");
            final var adapter = ShaderAdapters.current();
            Arrays.fill(used, false);
            for (final var location : otherLocations) {
                final var unit = GL20.glGetUniformi(program, location);
                if (unit < 0 || unit >= used.length) {
                    throw new IllegalStateException("Invalid native sampler unit");
                }
                used[unit] = true;
            }
            for (var i = 0; i < names.length; i++) {
                textures[i] = adapter.nativeSamplerTexture(names[i]);
                samplers[i] = adapter.nativeSamplerObject(names[i]);
                // A zero texture from the adapter stops binding before any GL state has been
                // changed.
                if (textures[i] == 0) {
                    throw new IllegalStateException("Native sampler capture expired: " + names[i]);
                }
                var candidate = 0;
                while (candidate < used.length && used[candidate]) candidate++;
                if (candidate == used.length) {
                    throw new IllegalStateException("Private native sampler unit limit");
                }
                used[candidate] = true;
                units[i] = candidate;
            }
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            try {
                for (var i = 0; i < names.length; i++) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                    previousTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    previousSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                    // Counted before the binds so that a failure midway still lets close restore
                    // this unit.
                    bound++;
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                    GL33.glBindSampler(units[i], samplers[i]);
                    GL20.glUniform1i(locations[i], units[i]);
                }
            } catch (RuntimeException exception) {
                // close restores the units saved so far and resets bound, so a later bind is
                // allowed again.
                close();
                throw exception;
            } finally {
                GL13.glActiveTexture(active);
            }
            return this;
        }

        @Override
        public void close() {
            // Also returns at once when names is empty or bind failed before saving any unit.
            if (bound == 0) return;
            for (var i = 0; i < bound; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTextures[i]);
                GL33.glBindSampler(units[i], previousSamplers[i]);
            }
            bound = 0;
            GL13.glActiveTexture(active);
        }
    }
}
