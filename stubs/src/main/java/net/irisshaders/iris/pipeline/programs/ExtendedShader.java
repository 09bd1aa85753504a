// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline.programs;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import javax.annotation.Nullable;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * A pack program in the game's shader form: what the game sets under its own uniform and sampler
 * names (ModelViewMat, ProjMat, Sampler0) goes to the pack's (iris_ModelViewMat, iris_ProjMat,
 * gtexture), and applying it also sets the pipeline's uniforms.
 */
public class ExtendedShader extends ShaderInstance {
    private static final Map<String, String> NAMES = Map.of("ModelViewMat", "iris_ModelViewMat", "ProjMat", "iris_ProjMat",
            "Sampler0", "gtexture");

    private final IrisRenderingPipeline pipeline;

    public ExtendedShader(String name, int program, IrisRenderingPipeline pipeline) {
        super(name, program, DefaultVertexFormat.f_85813_, List.of(new Uniform("iris_ModelViewMat", Uniform.UT_MAT4, 16),
                new Uniform("iris_ProjMat", Uniform.UT_MAT4, 16)), List.of("gtexture"));
        this.pipeline = pipeline;
    }

    @Nullable
    @Override
    public Uniform m_173348_(String name) {
        // Only the names in NAMES are renamed, and any other name passes through unchanged, unlike
        // Iris, which prefixes every uniform name with iris_.
        return super.m_173348_(NAMES.getOrDefault(name, name));
    }

    @Override
    public void m_173350_(String name, Object texture) {
        super.m_173350_(NAMES.getOrDefault(name, name), texture);
    }

    @Override
    public void m_173363_() {
        super.m_173363_();
        pipeline.applyUniforms(m_108943_());
    }

    /** The pipeline destroys the program itself. */
    @Override
    public void close() {
    }
}
