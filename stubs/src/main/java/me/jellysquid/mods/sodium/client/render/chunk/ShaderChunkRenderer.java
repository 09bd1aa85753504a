// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.mojang.blaze3d.systems.RenderSystem;

import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraftforge.fml.ModList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A chunk renderer with a program whose uniforms are set between begin and end of a pass: the
 * stand-in's own chunk program (assets/sodium/shaders/blocks/block_layer_opaque.vsh and .fsh), built
 * on the first pass, for every pass; while a shader pack is in use, the pack's program for the pass
 * (what Oculus gives Embeddium in the game).
 */
public abstract class ShaderChunkRenderer {
    private final ChunkVertexType vertexType;
    private int program;
    protected ChunkShaderInterface shader;

    protected ShaderChunkRenderer(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    public ChunkVertexType getVertexType() {
        return vertexType;
    }

    /** The pass's render state (depth tested and written, culled, blended when translucent), then the program. */
    protected void begin(TerrainRenderPass pass) {
        pass.getLayer().setupRenderState();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        if (pass == DefaultTerrainRenderPasses.TRANSLUCENT) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.disableBlend();
        }
        if (ModList.get().isLoaded("oculus") && Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline iris
                && iris.getTerrainProgram(pass) != 0) {
            int pack = iris.getTerrainProgram(pass);
            GL20.glUseProgram(pack);
            iris.applyUniforms(pack);
            shader = new ChunkShaderInterface(pack, "iris_ModelViewMat", "iris_ProjMat");
            return;
        }
        if (program == 0) program = link();
        GL20.glUseProgram(program);
        shader = new ChunkShaderInterface(program, "u_ModelViewMatrix", "u_ProjectionMatrix");
    }

    /** Mixins hook the call to end in render. */
    protected void end(TerrainRenderPass pass) {
        GL20.glUseProgram(0);
        RenderSystem.disableBlend();
        pass.getLayer().clearRenderState();
    }

    public void delete() {
        if (program != 0) GL20.glDeleteProgram(program);
        program = 0;
    }

    private static int link() {
        int program = GL20.glCreateProgram();
        int vertex = compile(GL20.GL_VERTEX_SHADER, "block_layer_opaque.vsh");
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, "block_layer_opaque.fsh");
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glBindAttribLocation(program, 0, "a_PosId");
        GL20.glBindAttribLocation(program, 1, "a_Color");
        GL30.glBindFragDataLocation(program, 0, "fragColor");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("Chunk program: " + GL20.glGetProgramInfoLog(program));
        }
        // The shaders stay attached (freed with the program), as those of a game program do.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        return program;
    }

    private static int compile(int type, String name) {
        String source;
        try (InputStream in = ShaderChunkRenderer.class.getResourceAsStream("/assets/sodium/shaders/blocks/" + name)) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(name + ": " + GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
