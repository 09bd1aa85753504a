/*
 * Runs the mod's blood rendering end to end in a real GL window and asserts on the pixels it
 * draws. start() sets up everything once: the config, every blood shader, the texture atlas and a
 * projection. Each test then follows the same path: newLevel() builds a fresh level, spawn() fires
 * a ring of blood, settle() ticks until the blood rests, and frame() fires the same two render
 * stages a frame would and reads the pixels back. red() and lit() reduce a frame to pixel counts
 * for the assertions. The window, minecraft, shader list and config path are static and shared, so
 * a test that edits config or global modes restores them.
 */
package com.galvevo.extragore.particle.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.extragore.json.BloodAmalgamationPolicy;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.json.BloodStyle;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.render.buffer.BloodAirBuffer;
import com.galvevo.extragore.particle.render.buffer.BloodAirRetainedBuffer;
import com.galvevo.extragore.particle.render.culling.BloodCaptureVolume;
import com.galvevo.extragore.particle.render.texture.BloodTextures;
import com.galvevo.extragore.proxy.ClientProxy;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Blood drawn from the simulation through BloodParticleHandler's frame path on a real GL context. */
class BloodRenderTest {
    /**
     * Both the window width and height, so frame() reads SIZE * SIZE * 4 bytes and red() centres
     * its squares on 32, 32.
     */
    private static final int SIZE = 64;
    /**
     * A pixel of this colour has red far above three times its green and blue, so it passes the
     * test in red().
     */
    private static final int RED = 0x8A0303;
    /** The mod's resources; its blank blood textures are white, so drawn blood shows the particle's colour. */
    private static final ResourceManager RESOURCES = location -> {
        // A location maps to /assets/namespace/path on the classpath; a missing file throws
        // instead of returning null, so loaders see an ordinary missing resource.
        InputStream stream = BloodRenderTest.class.getResourceAsStream("/assets/" + location.getNamespace() + "/" + location.getPath());
        if (stream == null) throw new FileNotFoundException(location.toString());
        return stream;
    };
    /**
     * Floor material; level() places its m_49966_() state.
     */
    private static final Block STONE = new Block(new Block.Properties());
    /**
     * registerShaders fills this list with each shader instance and its callback. The shader test
     * expects exactly ten entries.
     */
    private static final List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();

    /**
     * Static and shared by all tests; the config and profile files live under it.
     */
    @TempDir
    static Path game;
    private static Window window;
    private static Minecraft minecraft;
    private static Path config;

    @BeforeAll
    static void start() throws IOException {
        window = new Window(SIZE, SIZE);
        minecraft = new Minecraft(RESOURCES, SIZE, SIZE);
        // Set before the configs load, so loadConfigs writes its files under the temporary
        // directory that config points into.
        FMLPaths.setGameDir(game);
        ModLoadingContext.get().setActiveContainer(new ModContainer("extragore"));
        ClientProxy.initialize();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, game.resolve("config"));
        // The file bloodPastTheHideDistanceIsNotDrawn edits in place. It must be the file
        // loadConfigs wrote.
        config = game.resolve("config/extragore/general_blood_config.toml");

        // The mod bus events of a resource load: the shaders, then the atlas listener's reload.
        BloodShaders.registerShaders(new RegisterShadersEvent(RESOURCES, shaders));
        // Each callback runs on its own instance before any frame is drawn, as it would after a
        // shader load; the shader test later checks BloodShaders.surface.
        for (Map.Entry<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) shader.getValue().accept(shader.getKey());
        List<PreparableReloadListener> listeners = new ArrayList<>();
        BloodTextures.registerReloadListener(new RegisterClientReloadListenersEvent(listeners));
        for (PreparableReloadListener listener : listeners) {
            // The barrier returns an already completed future and Runnable::run is the background
            // executor, so preparation runs inline. Work handed to minecraft stays queued until
            // runAllTasks, hence the loop until the future is done.
            CompletableFuture<Void> reload = listener.m_5540_(CompletableFuture::completedFuture, RESOURCES, null, null,
                    Runnable::run, minecraft);
            while (!reload.isDone()) minecraft.runAllTasks();
        }
        assertNotNull(BloodTextures.snapshot());
        // A 70 degree field of view with aspect 1 for the square window, near 0.05 and far 512
        // blocks.
        RenderSystem.setProjectionMatrix(new Matrix4f().setPerspective((float) Math.toRadians(70.0D), 1.0F, 0.05F, 512.0F),
                null);
    }

    @AfterAll
    static void stop() {
        minecraft.f_91073_ = null;
        BloodParticleHandler.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        window.close();
    }

    /** A level with a stone floor whose top is y = 64 and, from x = 8, water over it. */
    private static ClientLevel level() {
        ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld")),
                -64, 384, null, null);
        // Stone fills y = 63 for x from -16 to 31 and z from -16 to 15. Water sits on it at y = 64
        // only from x = 8, so spawns at x = 0.5 land on stone and at x = 12.5 on water.
        for (int x = -16; x < 32; x++) for (int z = -16; z < 16; z++) {
            level.setBlockState(new BlockPos(x, 63, z), STONE.m_49966_());
            if (x >= 8) level.setBlockState(new BlockPos(x, 64, z), Blocks.f_49990_.m_49966_());
        }
        return level;
    }

    private static ParticleBlood newLevel() {
        // The tick after swapping f_91073_ lets the handler react to the new level before
        // simulation() is read.
        minecraft.f_91073_ = level();
        tick();
        return BloodParticleHandler.simulation();
    }

    private static void tick() {
        BloodParticleHandler.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // Runs the client work the tick queued on minecraft.
        minecraft.runAllTasks();
    }

    private static void spawn(ParticleBlood blood, double x, double y, double z, double speed) {
        blood.spawn(new ParticleBlood.Burst(24, 0.15F, 0.2F, 2000, 2000, 0.0F, 1.0F),
                new ParticleBlood.Appearance(RED, false, "", BloodStyle.LIGHT, BloodAmalgamationPolicy.NONE),
                (index, total, out) -> {
                    // All particles start at one point and fly out horizontally around a circle.
                    // The particle a quarter of the way through gets angle π/2, so vx is 0 and vz
                    // is speed. With speed 0 they all drop straight down.
                    double angle = index * Math.PI * 2.0D / total;
                    out.x = x;
                    out.y = y;
                    out.z = z;
                    out.vx = Math.cos(angle) * speed;
                    out.vy = 0.0D;
                    out.vz = Math.sin(angle) * speed;
                    out.flightSpeed = 1.0D;
                }, BloodParticleHandler.collision(), "minecraft:pig");
    }

    /** Draws one frame from the eye looking along the direction; returns RGBA rows, bottom first. */
    private static ByteBuffer frame(double x, double y, double z, float dx, float dy, float dz) {
        Camera camera = minecraft.f_91063_.m_109153_();
        camera.setup(null, new Vec3(x, y, z), FogType.NONE);
        PoseStack pose = new PoseStack();
        // Looking straight down, north is up on the screen.
        pose.m_85850_().m_252922_().setLookAlong(dx, dy, dz, 0.0F, dy == 0.0F ? 1.0F : 0.0F, dy == 0.0F ? 0.0F : -1.0F);
        minecraft.m_91385_().m_83947_(true);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GL11.glClearDepth(1.0D);
        // Opaque black and depth 1, so empty pixels read 0 in every channel and lit() counts none.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // Cutout blocks first, then the blood's own stage, in the order a frame delivers them,
        // with a partial tick of 1.0.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS,
                BloodRender.renderStage())) {
            BloodParticleHandler.render(new RenderLevelStageEvent(stage, minecraft.f_91060_, pose, projection, 0,
                    1.0F, camera));
        }
        minecraft.m_91385_().m_83947_(true);
        // glReadPixels returns rows bottom first. The centre pixel sits at the same offset either
        // way, since SIZE is even.
        ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        GL11.glReadPixels(0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** Pixels in the square of the given half size around the centre whose colour leans red. */
    private static int red(ByteBuffer pixels, int half) {
        int count = 0;
        // With half 6 this scans rows and columns 26 to 37, 144 pixels. The tests then require
        // more than 40 of them to be red.
        for (int y = SIZE / 2 - half; y < SIZE / 2 + half; y++) for (int x = SIZE / 2 - half; x < SIZE / 2 + half; x++) {
            int at = (y * SIZE + x) * 4;
            int r = pixels.get(at) & 255, g = pixels.get(at + 1) & 255, b = pixels.get(at + 2) & 255;
            // For example (138, 3, 3) counts, while (60, 30, 0) does not, since 60 is not above
            // 90.
            if (r > 40 && r > g * 3 && r > b * 3) count++;
        }
        return count;
    }

    private static int lit(ByteBuffer pixels) {
        int count = 0;
        // Sums only the red and green bytes over the whole frame, so a black clear gives 0 and any
        // blood or stray colour above 20 counts.
        for (int i = 0; i < SIZE * SIZE; i++) if ((pixels.get(i * 4) & 255) + (pixels.get(i * 4 + 1) & 255) > 20) count++;
        return count;
    }

    private static void settle(ParticleBlood blood, boolean water) {
        // Gives up after 200 ticks. done starts false when there are no particles, so an empty
        // simulation never counts as settled.
        for (int n = 0; n < 200; n++) {
            tick();
            boolean done = blood.size() > 0;
            for (int i = 0; i < blood.size(); i++)
                done &= blood.settled(i) && (!water || blood.fluidSurface(i) && blood.liquidGeometry().count(i) > 0);
            if (done) return;
        }
        throw new AssertionError("blood did not settle");
    }

    @Test
    void settledAirborneAndFloatingBloodIsDrawnWhereItIs() {
        ParticleBlood blood = newLevel();
        spawn(blood, 0.5D, 64.6D, 0.5D, 0.05D);
        settle(blood, false);
        // The eye is 3 blocks above the floor at y = 64, looking down on the splat.
        assertTrue(red(frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F), 6) > 40, "no blood under the eye");
        // Nothing lies at the edge of the view.
        assertEquals(0, lit(frame(0.5D, 67.0D, 12.0D, 0.0F, -1.0F, 0.0F)));

        // Zero speed and a single tick leave these drops high above the floor. The eye is 2.5
        // blocks south at the same height, looking north.
        spawn(blood, 0.5D, 90.0D, 0.5D, 0.0D);
        tick();
        assertTrue(red(frame(0.5D, 90.0D, 3.0D, 0.0F, 0.0F, -1.0F), 6) > 4, "no drop in the air");

        // A second level, with the spawn at x = 12.5 over the water.
        ParticleBlood floating = newLevel();
        spawn(floating, 12.5D, 65.6D, 0.5D, 0.05D);
        settle(floating, true);
        assertTrue(red(frame(12.5D, 68.0D, 0.5D, 0.0F, -1.0F, 0.0F), 10) > 40, "no blood on the water");
    }

    @Test
    void bloodPastTheHideDistanceIsNotDrawn() throws IOException {
        ParticleBlood blood = newLevel();
        spawn(blood, 0.5D, 64.6D, 0.5D, 0.05D);
        settle(blood, false);
        assertTrue(red(frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F), 6) > 40);
        String written = Files.readString(config, StandardCharsets.UTF_8);
        try {
            // The eye is about 3 blocks from the settled blood, beyond 2.0. If the line's text
            // ever differs, replace changes nothing and the assertion fails.
            Files.writeString(config, written.replace("hide_blocks = 40.0", "hide_blocks = 2.0"), StandardCharsets.UTF_8);
            ConfigTracker.INSTANCE.reloadChanged();
            tick();
            assertEquals(0, lit(frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F)));
        } finally {
            // Restores 40.0 for the other tests, which share this file.
            Files.writeString(config, written, StandardCharsets.UTF_8);
            ConfigTracker.INSTANCE.reloadChanged();
        }
    }

    /** The timeout only ends a rebuild that never completes. */
    @Test
    @Timeout(60)
    void aChangedProfileColourChangesTheDrawnColour() throws IOException, InterruptedException {
        ParticleBlood blood = newLevel();
        spawn(blood, 0.5D, 64.6D, 0.5D, 0.05D);
        settle(blood, false);
        assertTrue(red(frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F), 6) > 40);
        Path profile = game.resolve("config/extragore/profiles/default");
        // writeString creates no directories, so the default profile directory must already exist
        // after start().
        Files.writeString(profile.resolve("blood_entity_config.json"),
                "{\"version\": 1, \"defaults\": {\"color\": \"#10E020\"}}", StandardCharsets.UTF_8);
        BloodEntityConfig.load();
        // A generation that differs afterwards proves the atlas was rebuilt.
        long atlas = BloodTextures.snapshot().generation();
        // Ticking recolours the blood and rebuilds the atlas from the profile's textures, on the
        // background executor; the rebuild is applied on the client thread.
        tick();
        // Each pass runs the client tasks where the rebuild is applied. The timeout bounds this
        // loop.
        while (BloodTextures.pending()) {
            Thread.sleep(1L);
            minecraft.runAllTasks();
        }
        assertNotEquals(atlas, BloodTextures.snapshot().generation());
        ByteBuffer green = frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F);
        // Offset (32 × 64 + 32) × 4 = 8320, the centre pixel, whose green must exceed three times
        // its red.
        int at = (SIZE / 2 * SIZE + SIZE / 2) * 4;
        assertTrue((green.get(at + 1) & 255) > 3 * (green.get(at) & 255), "the centre is not green");
    }

    @Test
    void translucentBoundsFramesTheBloodAndSetsTheCaptureVolume() {
        ParticleBlood blood = newLevel();
        spawn(blood, 0.5D, 64.6D, 0.5D, 0.05D);
        settle(blood, false);
        frame(0.5D, 67.0D, 0.5D, 0.0F, -1.0F, 0.0F);
        Camera camera = minecraft.f_91063_.m_109153_();
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().setLookAlong(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, -1.0F);
        // The assertions read region as x, y, width and height in pixels.
        int[] region = new int[4];
        BloodCaptureVolume volume = new BloodCaptureVolume();
        assertTrue(BloodParticleHandler.renderer().translucentBounds(blood, camera, pose,
                RenderSystem.getProjectionMatrix(), 1.0F, SIZE, SIZE, region, volume));
        // The splats lie around the centre of the view, well inside it.
        assertTrue(region[0] > 0 && region[1] > 0 && region[0] + region[2] < SIZE && region[1] + region[3] < SIZE);
        // The box crosses the centre column 32.
        assertTrue(region[0] < SIZE / 2 && region[0] + region[2] > SIZE / 2);
        // Glass between the eye and the blood is captured, glass beside it is not.
        assertTrue(volume.intersects(0.0D, 65.0D, 0.0D, 1.0D, 66.0D, 1.0D));
        assertFalse(volume.intersects(6.0D, 65.0D, 6.0D, 7.0D, 66.0D, 7.0D));
        // Looking away, no blood is on screen.
        pose.m_85850_().m_252922_().setLookAlong(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        assertFalse(BloodParticleHandler.renderer().translucentBounds(blood, camera, pose,
                RenderSystem.getProjectionMatrix(), 1.0F, SIZE, SIZE, region, volume));
    }

    @Test
    void everyShaderCompilesLinksAndFitsItsBuffer() {
        assertEquals(10, shaders.size());
        for (Map.Entry<ShaderInstance, Consumer<ShaderInstance>> shader : shaders)
            assertNotEquals(0, shader.getKey().m_108943_(), shader.getKey().getName());
        assertNotNull(BloodShaders.surface);
        // Each air buffer accepts the program it would draw with in each mode.
        try (BloodAirBuffer air = new BloodAirBuffer(1); BloodAirRetainedBuffer retained = new BloodAirRetainedBuffer(1)) {
            assertTrue(air.prepare());
            assertTrue(retained.prepare());
            // The mode is static, so the finally block resets it for later tests.
            BloodAirBuffer.fabulous(true);
            BloodAirRetainedBuffer.fabulous(true);
            assertTrue(air.prepare());
            assertTrue(retained.prepare());
        } finally {
            BloodAirBuffer.fabulous(false);
            BloodAirRetainedBuffer.fabulous(false);
        }
    }
}
