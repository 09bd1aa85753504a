package com.galvevo.extragore.compatibility.shader.generic;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;

/**
 * Adapters that never match shader sources on their own; they only carry a
 * water composition mode and a deferred shadow policy.
 */
public enum GenericShaderAdapter implements ShaderAdapter {
    /** Discovers water composition and captures deferred shadows. */
    FALLBACK("generic", ShaderAdapter.WaterComposition.DISCOVER, true),
    /** Keeps the native scene for water and skips deferred shadows. */
    DISABLED("vanilla", ShaderAdapter.WaterComposition.NATIVE_SCENE, false);

    /**
     * Identifier returned by id().
     */
    private final String id;
    private final ShaderAdapter.WaterComposition water;
    private final boolean deferredShadows;

    GenericShaderAdapter(String id, ShaderAdapter.WaterComposition water, boolean deferredShadows) {
        this.id = id;
        this.water = water;
        this.deferredShadows = deferredShadows;
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * Always false, so neither constant is ever chosen by matching shader sources.
     */
    @Override
    public boolean matches(ShaderSources sources) {
        return false;
    }

    /**
     * FALLBACK discovers the water composition, while DISABLED keeps the native scene.
     */
    @Override
    public ShaderAdapter.WaterComposition waterComposition() {
        return water;
    }

    /**
     * Only FALLBACK captures deferred shadows.
     */
    @Override
    public boolean captureDeferredShadows() {
        return deferredShadows;
    }
}
