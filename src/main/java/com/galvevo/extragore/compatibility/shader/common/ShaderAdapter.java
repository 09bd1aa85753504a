/*
 * Defines the hooks a shader-pack adapter exposes. An implementation identifies itself through id,
 * claims a pack through matches, reports how water is composited and whether deferred shadows are
 * captured. The default methods make every other hook optional. String hooks either pass their
 * input through or return null, and numeric hooks return 0, -1 or 1.0f. An adapter only overrides
 * what its pack needs.
 */
package com.galvevo.extragore.compatibility.shader.common;

public interface ShaderAdapter {
    /**
     * Each constant records whether scene copies are needed: only NATIVE_SCENE_WITH_COPIES and
     * DISCOVER report true from needsSceneCopies.
     */
    enum WaterComposition {
        NATIVE_SCENE(false),
        NATIVE_SCENE_WITH_COPIES(true),
        NATIVE_TRANSPARENCY(false),
        DISCOVER(true);

        private final boolean copies;

        WaterComposition(boolean copies) {
            this.copies = copies;
        }

        public boolean needsSceneCopies() {
            return copies;
        }
    }

    String id();
    /**
     * ShaderAdapters.select calls this on every registered family. If two adapters both return
     * true, selection ignores the content result and falls back to the pack's display name.
     */
    boolean matches(ShaderSources sources);
    WaterComposition waterComposition();
    boolean captureDeferredShadows();

    /**
     * ShaderAdapters.install calls this once per newly owned pipeline, right after selection and
     * with the same sources.
     */
    default void configure(ShaderSources sources) {}
    /**
     * By default the native fragment is ignored and the supplied fallback is used.
     */
    default String particleFragment(String nativeFragment, String fallback) { return fallback; }
    default String particleVertex(String vertex) { return vertex; }
    default float waterSurfacePadding() { return 0.0f; }

    default boolean nativeWaterSamplingReady() { return false; }
    default boolean nativeSurfaceLightingReady() { return false; }
    default String preWaterParticleFragment(String nativeFragment) { return nativeFragment; }
    /**
     * The default ignores waterEffects and delegates, so an adapter that overrides only
     * preWaterParticleFragment changes both hooks.
     */
    default String preTranslucentParticleFragment(String nativeFragment, boolean waterEffects) {
        return preWaterParticleFragment(nativeFragment);
    }
    default String waterParticleFragment(String fragment) { return fragment; }
    /**
     * Unlike the pass-through string hooks above, this returns null by default rather than the
     * given fragment.
     */
    default String nativeWaterFragment(String fragment) { return null; }
    default int preWaterUniformSource() { return 0; }
    default int preWaterNoiseTexture() { return 0; }
    default int preWaterNoiseSampler() { return 0; }
    default void preWaterScatteringFailed() {}
    default void particleFragmentFailed() {}
    default void observeComposite(int program, String fragment) {}
    default void observeWater(int program) {}
    default void beginFrame() {}
    default int nativeDepthTexture(int program) { return 0; }
    default int nativeWaterMaskTexture() { return 0; }
    /**
     * The default threshold is 1.0f, while the texture getter next to it defaults to 0.
     */
    default float nativeWaterMaskThreshold() { return 1.0f; }
    default int fogUniformSource() { return 0; }
    /**
     * A fresh empty array is returned on each call, so callers that loop over names do nothing by
     * default.
     */
    default String[] nativeSamplerNames() { return new String[0]; }
    default int nativeSamplerTexture(String name) { return 0; }
    default int nativeSamplerObject(String name) { return 0; }
    default String nativeSceneFragment(String fragment) { return null; }
    default boolean nativeScenePendingInput() { return false; }
    default boolean nativeSceneRgb8Output(String fragment) { return false; }
    default void nativeSceneFragmentFailed() {}
    default void forgetProgram(int program) {}
    default int sceneColorExponent() { return 0; }
    default float sceneColorScale() { return 1.0f; }
    default boolean nativeTransparency() { return false; }
    default boolean nativeSceneInput() { return false; }
    default float nativeSceneInputExponent() { return 1.0f; }
    default boolean nativeUnderwater() { return false; }
    default boolean separateUnderwaterLayer() { return false; }
    default boolean separateAtmosphereLayer() { return false; }
    default String underwaterLayerFragment(String fragment) { return null; }
    default boolean underwaterLayerConsumer(String fragment) { return false; }
    default String underwaterLayerCorrectionSampler(String fragment) { return null; }
    default void underwaterLayerFailed() {}
    /**
     * Both atmosphere output hooks default to -1 rather than the 0 used by the other int hooks.
     */
    default int atmosphereOutput(String fragment) { return -1; }
    default int atmosphereBloomOutput(String fragment) { return -1; }
    default String temporalSceneSampler(String fragment) { return null; }
}
