/*
 * Hooks the shader loader's rendering pipeline to drive the blood layer's per-frame work and to
 * choose a ShaderAdapter for the active shader pack. At the start of level rendering it selects
 * the adapter, then resets water depth, the layer and shader loading state. After translucents
 * begin it prepares programs and water. After level rendering ends it composites the layer and
 * prepares programs again. Adapter selection gathers the pack's custom expressions and a fixed
 * list of program sources, and runs only when ShaderAdapters does not already treat this pipeline
 * as current.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepth;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class OculusShaderCompositeMixin {
    @Inject(method = "beginLevelRendering()V", at = @At("HEAD"))
    private void beginBloodLayer(CallbackInfo callback) {
        // Adapter selection comes first, so the frame-begin calls below run with this pipeline's
        // adapter already installed.
        selectShaderAdapter(this);
        ShaderWaterDepth.beginFrame();
        ShaderLayer.beginFrame();
        BloodParticleHandler.beginShaderLoading();
    }

    @Inject(method = "beginTranslucents()V", at = @At("RETURN"))
    private void renderBloodBeforeWater(CallbackInfo callback) {
        // Programs are prepared with false here, after translucents begin, and with true once the
        // final layer composite is done.
        BloodParticleHandler.prepareShaderPrograms(false);
        BloodParticleHandler.prepareShaderWaterBeforeTranslucent();
    }

    @Inject(method = "finalizeLevelRendering()V", at = @At("RETURN"))
    private void compositeBlood(CallbackInfo callback) {
        // The layer is composited before programs are prepared for the post-composite case.
        ShaderLayer.composite();
        BloodParticleHandler.prepareShaderPrograms(true);
    }

    @Unique
    private static void selectShaderAdapter(Object renderingPipeline) {
        // Returns early when ShaderAdapters reports this pipeline as current. Otherwise, sources
        // are gathered and installed again.
        if (ShaderAdapters.isCurrentPipeline(renderingPipeline)) {
            return;
        }
        List<ShaderSources.Program> sources = new ArrayList<>();
        Map<String, String> customExpressions = Map.of();
        try {
            Optional<ShaderPack> currentPack = Iris.getCurrentPack();
            if (currentPack.isPresent()) {
                // When the pack's customUniforms value implements CustomExpressions, its captured
                // map is used. Otherwise, the empty map stays.
                if (currentPack.get().customUniforms
                        instanceof ShaderSources.CustomExpressions provider) {
                    customExpressions = provider.customExpressions();
                }
                ProgramSet programs = currentPack.get().getProgramSet(Iris.getCurrentDimension());
                // Programs are added in a fixed order: translucent particles, particles, textured
                // lit, textured, water and terrain, then every deferred and every composite pass.
                // Absent or invalid programs are skipped.
                addShaderSource(sources, programs.getGbuffersParticlesTrans());
                addShaderSource(sources, programs.getGbuffersParticles());
                addShaderSource(sources, programs.getGbuffersTexturedLit());
                addShaderSource(sources, programs.getGbuffersTextured());
                addShaderSource(sources, programs.getGbuffersWater());
                addShaderSource(sources, programs.getGbuffersTerrain());
                // Each entry is wrapped with Optional.ofNullable so that a null slot is skipped
                // rather than dereferenced.
                for (ProgramSource deferred : programs.getDeferred()) {
                    addShaderSource(sources, Optional.ofNullable(deferred));
                }
                for (ProgramSource composite : programs.getComposite()) {
                    addShaderSource(sources, Optional.ofNullable(composite));
                }
            }
        } catch (RuntimeException exception) {
            // A runtime failure discards any partly gathered sources and expressions. The adapter
            // is then installed with empty lists and only the pack name.
            sources.clear();
            customExpressions = Map.of();
            LogUtils.getLogger()
                    .debug(
                            "Extra Gore could not inspect effective shader features."
                                    + " It will keep known shader family ownership.",
                            exception);
        }
        // Install runs whether or not inspection failed. The log that follows reports the adapter
        // now current, with its water, deferred shadow and bounded capture settings.
        ShaderAdapters.install(
                renderingPipeline,
                new ShaderSources(
                        Iris.getCurrentPackName(), sources, customExpressions));
        ShaderAdapter adapter = ShaderAdapters.current();
        LogUtils.getLogger()
                .info(
                        "Extra Gore shader adapter: {} for {} (water={}, deferred shadows={},"
                                + " bounded capture={})",
                        adapter.id(),
                        Iris.getCurrentPackName(),
                        adapter.waterComposition(),
                        adapter.captureDeferredShadows(),
                        ShaderAdapters.boundedCaptureProjection());
    }

    @Unique
    private static void addShaderSource(
            List<ShaderSources.Program> sources, Optional<ProgramSource> source) {
        // Invalid programs are dropped. A missing vertex or fragment stage becomes an empty
        // string, so each recorded Program has non-null source text.
        source.filter(ProgramSource::isValid)
                .ifPresent(
                        program ->
                                sources.add(
                                        new ShaderSources.Program(
                                                program.getName(),
                                                program.getVertexSource().orElse(""),
                                                program.getFragmentSource().orElse(""))));
    }
}
