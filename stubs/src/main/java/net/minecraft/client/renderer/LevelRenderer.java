// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Draws the level in the game's order of layers and render stages: its blocks as plain coloured
 * cubes, one mesh per 16-block section and layer, solid then translucent. With Fabulous graphics the
 * translucent terrain goes to its own target and the transparency chain composes the targets into
 * the main one; the Fabulous targets exist only then.
 */
public class LevelRenderer {
    /** Sections kept around the camera's section, in each direction. */
    private static final int RADIUS = 2;
    /** Per face: the neighbour's offset, the shade, then the four corners counter-clockwise from outside. */
    private static final int[][] FACES = {
            {0, 1, 0, 100, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, -1, 0, 50, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {1, 0, 0, 60, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
            {-1, 0, 0, 60, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
            {0, 0, 1, 80, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
            {0, 0, -1, 80, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}};
    /** ARGB of the blocks the stand-in knows; others are grey. */
    private static final Map<String, Integer> COLOURS = Map.of("stone", 0xFF7F7F7F, "water", 0xA03F76E4,
            "lava", 0xFFD25A14, "white_stained_glass", 0x80F9FFFE, "red_stained_glass", 0x80B02E26,
            "green_stained_glass", 0x805E7C16, "blue_stained_glass", 0x803C44AA);

    @Nullable
    private RenderTarget translucentTarget;
    @Nullable
    private RenderTarget itemEntityTarget;
    @Nullable
    private RenderTarget particlesTarget;
    @Nullable
    private RenderTarget weatherTarget;
    @Nullable
    private RenderTarget cloudsTarget;
    @Nullable
    private PostChain transparencyChain;
    private ShaderInstance terrainShader;
    private final List<Section> sections = new ArrayList<>();
    private ClientLevel builtLevel;
    private BlockPos builtCenter;
    private boolean dirty = true;
    /** Embeddium's level renderer, which draws the chunk layers when Embeddium is loaded (its mixins put it here). */
    @Nullable
    private final SodiumWorldRenderer sodium = ModList.get().isLoaded("embeddium") ? new SodiumWorldRenderer() : null;
    private final boolean oculus = ModList.get().isLoaded("oculus");

    /** A section's origin and its meshes (null when the layer is empty). */
    private record Section(int x, int y, int z, VertexBuffer solid, VertexBuffer translucent) {
    }

    /** Mixins wrap this method by name. */
    public void renderLevel(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix) {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        Vec3 eye = camera.m_90583_();
        // A shader pack's pipeline (Oculus's mixins do this in the game): its frame starts, then its shadow pass.
        IrisRenderingPipeline iris = oculus && Iris.getPipelineManager().getPipelineNullable()
                instanceof IrisRenderingPipeline pipeline ? pipeline : null;
        if (iris != null) {
            iris.captureFrame(poseStack.m_85850_().m_252922_(), projectionMatrix);
            iris.beginLevelRendering();
            iris.renderShadows(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        }
        if (sodium == null) compile(minecraft.f_91073_, eye);
        // Only the solid layer comes before this stage; the game also draws the sky, the cutout
        // layers and the entities, and posts further stages, none of which happens here.
        renderChunkLayer(RenderType.solid(), poseStack, eye.f_82479_, eye.f_82480_, eye.f_82481_, projectionMatrix);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, poseStack, projectionMatrix, partialTick, camera);
        MultiBufferSource.BufferSource blockEntityBuffers = MultiBufferSource.immediate(new BufferBuilder(256));
        // Every loaded block entity is drawn, with no frustum or distance culling as there is in
        // the game.
        for (BlockEntity blockEntity : minecraft.f_91073_.loadedBlockEntities()) {
            BlockPos pos = blockEntity.m_58899_();
            poseStack.pushPose();
            poseStack.m_85837_(pos.m_123341_() - eye.f_82479_, pos.m_123342_() - eye.f_82480_, pos.m_123343_() - eye.f_82481_);
            minecraft.m_167982_().render(blockEntity, partialTick, poseStack, blockEntityBuffers);
            poseStack.popPose();
        }
        blockEntityBuffers.m_109911_();
        // Oculus turns Fabulous graphics off while a pack is in use.
        boolean fabulous = transparencyChain != null && iris == null;
        if (fabulous) {
            // Each Fabulous target starts clear; those drawn against the scene start with its depth.
            for (RenderTarget target : new RenderTarget[]{translucentTarget, itemEntityTarget, particlesTarget,
                    weatherTarget, cloudsTarget}) {
                target.m_83947_(false);
                GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                GL11.glClearDepth(1.0D);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            }
            for (RenderTarget target : new RenderTarget[]{translucentTarget, itemEntityTarget, particlesTarget}) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            }
            main.m_83947_(false);
        }
        if (iris != null) iris.beginTranslucents();
        renderChunkLayer(RenderType.m_110466_(), poseStack, eye.f_82479_, eye.f_82480_, eye.f_82481_, projectionMatrix);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, projectionMatrix, partialTick, camera);
        // The particles' place: the stand-in has none of its own.
        if (iris != null) iris.setPhase(WorldRenderingPhase.PARTICLES);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, projectionMatrix, partialTick, camera);
        if (fabulous) {
            transparencyChain.process(partialTick);
            main.m_83947_(false);
        }
        if (iris != null) iris.finalizeLevelRendering();
    }

    /** The stand-in keeps no render tick count; the mod does not read it. */
    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partialTick,
            Camera camera) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, projection, 0, partialTick, camera));
    }

    /**
     * Draws one layer's section meshes, offset from the camera; translucent sections far to near. With
     * Embeddium its renderer draws the layer instead.
     */
    private void renderChunkLayer(RenderType type, PoseStack poseStack, double camX, double camY, double camZ,
            Matrix4f projectionMatrix) {
        if (sodium != null) {
            sodium.drawChunkLayer(type, poseStack, camX, camY, camZ, projectionMatrix);
            return;
        }
        boolean translucent = type == RenderType.m_110466_();
        type.setupRenderState();
        if (translucent && transparencyChain != null) translucentTarget.m_83947_(false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        if (translucent) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.disableBlend();
        }
        ShaderInstance shader = terrainShader;
        shader.f_173308_.m_5679_(poseStack.m_85850_().m_252922_());
        shader.f_173309_.m_5679_(projectionMatrix);
        shader.apply();
        Uniform offset = shader.m_173348_("ChunkOffset");
        List<Section> order = new ArrayList<>(sections);
        // The game also sorts the faces inside each section; here only whole sections are sorted,
        // by the squared distance to their centres, far first. With the camera at the origin, the
        // section at (16,0,0) has its centre at (24,8,8), giving 576+64+64=704, so it draws before
        // the section at (0,0,0), which gives 192.
        if (translucent) order.sort(Comparator.comparingDouble(section -> -distance(section, camX, camY, camZ)));
        for (Section section : order) {
            VertexBuffer buffer = translucent ? section.translucent() : section.solid();
            if (buffer == null) continue;
            offset.set((float) (section.x() - camX), (float) (section.y() - camY), (float) (section.z() - camZ));
            offset.upload();
            buffer.m_85921_();
            buffer.draw();
        }
        VertexBuffer.m_85931_();
        shader.clear();
        RenderSystem.disableBlend();
        if (translucent && transparencyChain != null) Minecraft.m_91087_().m_91385_().m_83947_(false);
        type.clearRenderState();
    }

    private static double distance(Section section, double x, double y, double z) {
        double dx = section.x() + 8 - x, dy = section.y() + 8 - y, dz = section.z() + 8 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The section holding the block is built again (the stand-in builds all of them again). */
    public void setBlockDirty(BlockPos pos) {
        dirty = true;
        if (sodium != null) sodium.scheduleRebuildForBlockArea(pos);
    }

    /**
     * allChanged: the sections are built again (Embeddium reloads its renderer), and the Fabulous
     * targets follow the graphics option.
     */
    public void allChanged() {
        dirty = true;
        if (sodium != null) sodium.reload();
        Minecraft minecraft = Minecraft.m_91087_();
        if (Minecraft.m_91085_() && transparencyChain == null) {
            RenderTarget main = minecraft.m_91385_();
            translucentTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            itemEntityTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            particlesTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            weatherTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            cloudsTarget = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            transparencyChain = new PostChain(shader("transparency", DefaultVertexFormat.f_85814_), main,
                    translucentTarget, itemEntityTarget, particlesTarget, weatherTarget, cloudsTarget);
        } else if (!Minecraft.m_91085_() && transparencyChain != null) {
            transparencyChain.close();
            for (RenderTarget target : new RenderTarget[]{translucentTarget, itemEntityTarget, particlesTarget,
                    weatherTarget, cloudsTarget}) target.m_83930_();
            transparencyChain = null;
            translucentTarget = itemEntityTarget = particlesTarget = weatherTarget = cloudsTarget = null;
        }
    }

    private static ShaderInstance shader(String name, VertexFormat format) {
        try {
            return new ShaderInstance(Minecraft.m_91087_().m_91098_(), new ResourceLocation(name), format);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Builds the meshes of the sections around the camera when blocks, level or camera section changed. */
    private void compile(@Nullable ClientLevel level, Vec3 eye) {
        BlockPos center = new BlockPos((int) Math.floor(eye.f_82479_) >> 4, (int) Math.floor(eye.f_82480_) >> 4,
                (int) Math.floor(eye.f_82481_) >> 4);
        // Unlike the game's per-section compiles off the render thread, any change rebuilds every
        // section here at once. With RADIUS 2 that is up to 5 by 5 by 5, so 125 sections, each
        // meshed twice.
        if (!dirty && level == builtLevel && center.equals(builtCenter)) return;
        for (Section section : sections) {
            if (section.solid() != null) section.solid().close();
            if (section.translucent() != null) section.translucent().close();
        }
        sections.clear();
        dirty = false;
        builtLevel = level;
        builtCenter = center;
        if (level == null) return;
        // These are not the game's solid and translucent terrain shaders: one shader named terrain
        // takes only position and colour, so the meshes carry no texture, lightmap or normal.
        if (terrainShader == null) terrainShader = shader("terrain", DefaultVertexFormat.POSITION_COLOR);
        BufferBuilder builder = new BufferBuilder(65536);
        for (int sx = center.m_123341_() - RADIUS; sx <= center.m_123341_() + RADIUS; sx++) {
            for (int sz = center.m_123343_() - RADIUS; sz <= center.m_123343_() + RADIUS; sz++) {
                if (!level.m_46749_(new BlockPos(sx << 4, 0, sz << 4))) continue;
                for (int sy = center.m_123342_() - RADIUS; sy <= center.m_123342_() + RADIUS; sy++) {
                    VertexBuffer solid = mesh(level, builder, sx << 4, sy << 4, sz << 4, false);
                    VertexBuffer translucent = mesh(level, builder, sx << 4, sy << 4, sz << 4, true);
                    if (solid != null || translucent != null) sections.add(new Section(sx << 4, sy << 4, sz << 4, solid, translucent));
                }
            }
        }
    }

    /** One layer of a section as a mesh, null when it has no faces. */
    @Nullable
    private static VertexBuffer mesh(ClientLevel level, BufferBuilder builder, int x0, int y0, int z0, boolean translucent) {
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        sectionFaces(level, x0, y0, z0, translucent, (x, y, z, argb, normalX, normalY, normalZ) -> {
            builder.m_5483_(x, y, z).m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
            builder.m_5752_();
        });
        if (builder.vertexCount() == 0) {
            builder.discard();
            return null;
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }

    /** A vertex of a block's faces: position, shaded ARGB colour and the face's normal. */
    public interface FaceVertex {
        void vertex(float x, float y, float z, int argb, float normalX, float normalY, float normalZ);
    }

    /** The faces of one layer of the section at (x0, y0, z0), four vertices each, section-relative. */
    public static void sectionFaces(BlockGetter level, int x0, int y0, int z0, boolean translucent, FaceVertex out) {
        for (int x = x0; x < x0 + 16; x++) for (int y = y0; y < y0 + 16; y++) for (int z = z0; z < z0 + 16; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && translucent(state) == translucent) blockFaces(level, pos, x - x0, y - y0, z - z0, out);
        }
    }

    /**
     * The faces of the block at pos, placed at (x, y, z) (also the Embeddium stand-in's and the
     * liquid renderer's): every face that neither the same block nor an opaque one hides; a fluid
     * block ends at its fluid's height, its top drawn from both sides.
     */
    public static void blockFaces(BlockGetter level, BlockPos pos, float x, float y, float z, FaceVertex out) {
        BlockState state = level.m_8055_(pos);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        int colour = id == null ? 0xFF7F7F7F : COLOURS.getOrDefault(id.getPath(), 0xFF7F7F7F);
        // A fluid's top lies at its own height unless the same fluid lies above; its sides end there.
        float top = state.m_60819_().m_76178_() ? 1.0F : state.m_60819_().m_76155_(level, pos);
        for (int[] face : FACES) {
            BlockState neighbour = level.m_8055_(new BlockPos(pos.m_123341_() + face[0], pos.m_123342_() + face[1], pos.m_123343_() + face[2]));
            if (neighbour.m_60734_() == state.m_60734_() || !neighbour.m_60795_() && !translucent(neighbour)) continue;
            // This fixed per-face shading replaces the game's textures, tints and lighting.
            // Stone's channels of 127 become 127*50/100=63 on the bottom face and stay 127 on the
            // top.
            int argb = colour & 0xFF000000 | (colour >> 16 & 255) * face[3] / 100 << 16
                    | (colour >> 8 & 255) * face[3] / 100 << 8 | (colour & 255) * face[3] / 100;
            for (int corner = 0; corner < 4; corner++) {
                out.vertex(x + face[4 + corner * 3], y + face[5 + corner * 3] * top, z + face[6 + corner * 3], argb,
                        face[0], face[1], face[2]);
            }
            // A fluid's top is also seen from below: the same corners reversed, facing down.
            if (face[1] == 1 && !state.m_60819_().m_76178_()) for (int corner = 3; corner >= 0; corner--) {
                out.vertex(x + face[4 + corner * 3], y + face[5 + corner * 3] * top, z + face[6 + corner * 3], argb, 0, -1, 0);
            }
        }
    }

    private static boolean translucent(BlockState state) {
        return (state.m_60819_().m_76178_() ? ItemBlockRenderTypes.getChunkRenderType(state)
                : ItemBlockRenderTypes.m_109287_(state.m_60819_())) == RenderType.m_110466_();
    }

    /** getLightColor: sky light in bits 20-23, block light (at least the block's own emission) in bits 4-7 */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        // Unlike the game, an emissive block does not get full light here.
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = Math.max(level.m_45517_(LightLayer.BLOCK, pos), level.m_8055_(pos).getLightEmission(level, pos));
        return sky << 20 | block << 4;
    }

    /** getTranslucentTarget */
    @Nullable
    public RenderTarget m_109828_() {
        return translucentTarget;
    }

    /** getItemEntityTarget */
    @Nullable
    public RenderTarget m_109829_() {
        return itemEntityTarget;
    }

    /** getParticlesTarget */
    @Nullable
    public RenderTarget m_109830_() {
        return particlesTarget;
    }

    /** getWeatherTarget */
    @Nullable
    public RenderTarget m_109831_() {
        return weatherTarget;
    }

    /** getCloudsTarget */
    @Nullable
    public RenderTarget m_109832_() {
        return cloudsTarget;
    }
}
