/*
 * Tests ParticleBlood against a ClientLevel built by hand. Each test fills blocks, makes a fresh
 * BloodVisualCollision and ParticleBlood through start(), spawns bursts whose Emission places each
 * particle, then advances with tick() and checks per-slot state. Slots run from 0 to size()-1 and
 * a removal moves the last slot down, so tests that need a particle's identity use particleId,
 * which starts at 1 in spawn order. A few tests load the client config and profiles into a
 * temporary game folder, or put a test shader adapter in place through reflection and clear it
 * afterwards.
 */
package com.galvevo.extragore.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderAttachments;
import com.galvevo.extragore.event.BloodDamageEvent;
import com.galvevo.extragore.event.BloodDamageKind;
import com.galvevo.extragore.json.BloodAmalgamationPolicy;
import com.galvevo.extragore.json.BloodStyle;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.motion.BloodVisualCollision;
import com.galvevo.extragore.proxy.ClientProxy;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParticleBloodTest {
    /**
     * Block states built in place for the fills below, each from a new Block.
     */
    private static final BlockState STONE = new Block(new Block.Properties()).m_49966_();
    /**
     * Registered in client() so configureHot can name it by the id particle_test:magma.
     */
    private static final Block MAGMA = new Block(new Block.Properties());
    /**
     * Both shapes cover the lower half of the cell, so the top face is at y + 0.5.
     */
    private static final BlockState SLAB = new Block(new Block.Properties().shape(
            Shapes.box(0, 0, 0, 1, 0.5, 1), Shapes.box(0, 0, 0, 1, 0.5, 1))).m_49966_();
    /**
     * The lower half of the cell plus an upper step over x 0.5 to 1, giving top faces at y + 0.5
     * and y + 1.
     */
    private static final BlockState STAIRS = new Block(new Block.Properties().shape(
            Shapes.or(Shapes.box(0, 0, 0, 1, 0.5, 1), Shapes.box(0.5, 0.5, 0, 1, 1, 1)),
            Shapes.or(Shapes.box(0, 0, 0, 1, 0.5, 1), Shapes.box(0.5, 0.5, 0, 1, 1, 1)))).m_49966_();

    private ClientLevel level;
    private BloodVisualCollision collision;
    private ParticleBlood particles;

    @BeforeAll
    static void client() {
        // Registered once for the whole class, before any level exists.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("particle_test", "magma"), MAGMA);
        // Makes the client only if none exists yet; its resource lookup throws
        // FileNotFoundException for every location asked for.
        if (Minecraft.m_91087_() == null) new Minecraft(location -> { throw new FileNotFoundException(location.toString()); }, 16, 16);
    }

    @BeforeEach
    void level() {
        // A fresh level for each test, with -64 and 384 passed as its height bounds.
        level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld")), -64, 384, null, null);
    }

    private void fill(BlockState state, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Bounds are inclusive on all three axes, so fill(STONE, 0, 64, 0, 15, 64, 15) lays a 16
        // by 16 floor whose top is at y 65.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            level.setBlockState(new BlockPos(x, y, z), state);
    }

    private void start() {
        collision = new BloodVisualCollision(level);
        // The argument is the slot capacity; the spawn test below shows a full store dropping its
        // oldest particle.
        particles = new ParticleBlood(8192);
    }

    private void tick(int ticks) {
        for (int t = 0; t < ticks; t++) {
            // The collision is sized for the live count and its tick is begun before the particles
            // step against it, on every tick.
            collision.configureMotionPopulation(particles.size());
            collision.beginTick();
            particles.tick(collision);
        }
    }

    private int spawn(BloodStyle style, int count, int life, ParticleBlood.Emission emission) {
        return spawn(style, count, life, 0.0F, emission);
    }

    private int spawn(BloodStyle style, int count, int life, float drip, ParticleBlood.Emission emission) {
        // Life is passed twice, so each particle gets that lifetime; the lifetime test ends a
        // 20-tick particle on exactly its 20th tick. The colour 0x8A0303 is the baseline the
        // darkening checks compare against.
        return particles.spawn(new ParticleBlood.Burst(count, 0.1F, 0.1F, life, life, drip, 0.35F),
                new ParticleBlood.Appearance(0x8A0303, false, "", style, BloodAmalgamationPolicy.BOTH),
                emission, collision, "minecraft:pig");
    }

    @Test
    void hitSpraysBloodThatFallsAroundTheBodyAndSettlesOnTheFloorPlane(@TempDir Path game) {
        // ParticleBloodFactory builds the burst from the loaded client config and profiles, so
        // they must be in place first.
        loadConfiguration(game);
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        // The hit is at (8, 65.54, 8), just above the floor top at 65, on a body 0.9 wide and 0.9
        // tall.
        BloodDamageEvent hit = new BloodDamageEvent(new ResourceLocation("overworld"), new ResourceLocation("pig"),
                false, 8.0, 65.54, 8.0, 0.0, 0.0, 1.0, 0.9F, 0.9F, 5.0F, 10.0F, 5.0F, BloodDamageKind.IMPACT, 42L);
        ParticleBloodFactory.Resolved resolved = ParticleBloodFactory.create(hit);
        int spawned = particles.spawn(resolved.burst(), resolved.appearance(), resolved.emission(), collision, "minecraft:pig");
        assertTrue(spawned > 0);
        assertEquals(spawned, particles.size());
        tick(80);
        double farthest = 0.0;
        for (int i = 0; i < particles.size(); i++) {
            assertTrue(particles.settled(i));
            // surfaceY minus surfaceOffset gives the plane the splat rests on; the floor layer at
            // y 64 has its top at 65.
            assertEquals(65.0, particles.surfaceY(i) - particles.surfaceOffset(i), 1.0E-9);
            assertTrue(particles.surfaceGeometry().count(i) > 0);
            // Horizontal distance from the hit centre at x 8, z 8; 0.45 is half the body width.
            farthest = Math.max(farthest, Math.hypot(particles.x(i) - 8.0, particles.z(i) - 8.0));
        }
        // Some blood flew clear of the 0.9-wide body before it landed.
        assertTrue(farthest > 0.45, "farthest " + farthest);
    }

    @Test
    void wallBloodSticksAtTheWallPlaneThenDripsOff() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // A wall layer at x 10 standing on the floor, five blocks tall, whose west face is at x
        // 10.
        fill(STONE, 10, 65, 0, 10, 69, 15);
        start();
        // Starts 1.5 blocks west of that face and moves +x at 0.3 per tick, so it reaches the wall
        // within the first ticks; drip is 1.0 instead of the default 0.
        spawn(BloodStyle.LIGHT, 1, 600, 1.0F, (index, total, out) -> { out.x = 8.5; out.y = 67.0; out.z = 8.0; out.vx = 0.3; });
        tick(10);
        assertTrue(particles.wall(0));
        // The normal of a west-facing wall points toward -x.
        assertEquals(-1.0, particles.wallNormalX(0));
        // Taking the offset back along the normal gives the wall plane at x 10.
        assertEquals(10.0, particles.wallPlane(0) - particles.wallNormalX(0) * particles.surfaceOffset(0), 1.0E-9);
        tick(200);
        // It left the wall after its drip delay and landed on the floor below.
        assertTrue(!particles.wall(0) && particles.settled(0));
        assertEquals(65.0, particles.surfaceY(0) - particles.surfaceOffset(0), 1.0E-9);
    }

    @Test
    void bloodUnderACeilingHangsThenDrops() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // A second layer at y 68 forms a ceiling whose underside is one block above the spawn
        // height of 67.
        fill(STONE, 0, 68, 0, 15, 68, 15);
        start();
        spawn(BloodStyle.LIGHT, 10, 400, 1.0F, (index, total, out) -> {
            out.x = 4.5 + index * 0.7; out.y = 67.0; out.z = 8.0;
            // Thrown up at 0.4 per tick so the particles reach the ceiling.
            out.vy = 0.4;
        });
        boolean hung = false, dropped = false;
        for (int t = 0; t < 300; t++) {
            tick(1);
            for (int i = 0; i < particles.size(); i++) {
                hung |= particles.ceiling(i) && particles.ceilingTailLength(i) > 0.0F;
                // dropped counts only once some particle has hung, and then needs an unsettled
                // particle with a falling tail length.
                dropped |= hung && !particles.settled(i) && particles.ceilingFallingLength(i) > 0.0F;
            }
        }
        assertTrue(hung);
        assertTrue(dropped);
    }

    @Test
    void waterFloatsLightBloodAndSinksHeavyBlood() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // A fluid region over x and z 2 to 13 and y 65 to 67, resting on the floor.
        fill(Blocks.f_49990_.m_49966_(), 2, 65, 2, 13, 67, 13);
        start();
        spawn(BloodStyle.LIGHT, 3, 300, (index, total, out) -> {
            out.x = 6.5 + index; out.y = 69.0; out.z = 6.5;
        });
        spawn(BloodStyle.HEAVY, 3, 300, (index, total, out) -> {
            out.x = 6.5 + index; out.y = 69.0; out.z = 9.5;
        });
        tick(120);
        for (int i = 0; i < particles.size(); i++) {
            // Every particle ends up in fluid kind 1; the lava test checks for kind 2.
            assertEquals(1, particles.fluid(i));
            if (particles.heavy(i)) {
                assertTrue(particles.settled(i) && !particles.fluidSurface(i));
                // Heavy blood goes to the bottom and settles on the floor top at 65 instead of on
                // the fluid surface.
                assertEquals(65.0, particles.surfaceY(i) - particles.surfaceOffset(i), 1.0E-9);
            } else {
                assertTrue(particles.fluidSurface(i));
                // The top fluid cell starts at 67 and its surface sits 8/9 of a block above that,
                // which is where light blood floats.
                assertEquals(67.0 + 8.0 / 9.0, particles.y(i), 0.001);
                assertTrue(particles.liquidGeometry().count(i) > 0);
            }
        }
    }

    @Test
    void waterPaddingOfTheShaderPackWidensTheFloatingSplatsLiquidSupport() throws ReflectiveOperationException {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        fill(Blocks.f_49990_.m_49966_(), 2, 65, 2, 13, 67, 13);
        start();
        // Puts a test adapter into the private static field; the finally block clears it so later
        // tests run without it.
        Field current = ShaderAdapters.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, new ShaderAdapter() {
            public String id() { return "padded"; }
            public boolean matches(ShaderSources sources) { return false; }
            public WaterComposition waterComposition() { return WaterComposition.NATIVE_SCENE; }
            public boolean captureDeferredShadows() { return false; }
            // The other methods return fixed answers; this padding of 1.1 is the value the splat's
            // liquid support is checked against.
            public float waterSurfacePadding() { return 1.1F; }
        });
        try {
            spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> {
                out.x = 7.5; out.y = 69.0; out.z = 7.5;
            });
            tick(120);
            double[] window = new double[4];
            assertTrue(particles.fluidSurface(0));
            // paddedWaterBounds fills the four window bounds for slot 0 at a padding of 1.1, and
            // the liquid geometry must cover the whole window.
            assertTrue(ShaderAttachments.paddedWaterBounds(particles, 0, 1.1F, window));
            assertTrue(particles.liquidGeometry().covers(0, window[0], window[1], window[2], window[3]));
        } finally {
            ShaderAdapters.clear();
        }
    }

    @Test
    void lavaBurnsBloodAway() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // A single layer of the second fluid at y 65, inside the stone border.
        fill(Blocks.f_49991_.m_49966_(), 2, 65, 2, 13, 65, 13);
        start();
        spawn(BloodStyle.LIGHT, 4, 300, (index, total, out) -> {
            out.x = 6.5 + index; out.y = 67.0; out.z = 6.5;
        });
        tick(20);
        for (int i = 0; i < particles.size(); i++) {
            // Within 20 ticks every particle is in fluid kind 2 and is either on its surface or
            // boiling.
            assertTrue(particles.fluid(i) == 2 && (particles.fluidSurface(i) || particles.boiling(i)));
        }
        tick(30);
        assertTrue(particles.size() > 0);
        // A red channel below the spawn colour's 0x8A shows the blood darkening while it burns.
        for (int i = 0; i < particles.size(); i++) assertTrue((particles.rgb(i) >> 16) < 0x8A);
        // The lava stage takes 30 % of the 300-tick lifetime.
        tick(55);
        // By now 105 ticks have passed, more than the 90 ticks that 30 % of 300 gives, so every
        // particle is gone.
        assertEquals(0, particles.size());
    }

    @Test
    void bloodJumpsOnAHotBlock() {
        fill(MAGMA.m_49966_(), 0, 64, 0, 15, 64, 15);
        start();
        // Hot blocks have to be turned on in both the collision, which also gets the id list, and
        // the particles.
        collision.configureHot(true, List.of("particle_test:magma"));
        particles.setHotBlocks(true);
        spawn(BloodStyle.LIGHT, 4, 400, (index, total, out) -> {
            // Spawned half a block above the magma top at 65.
            out.x = 6.5 + index; out.y = 65.5; out.z = 6.5;
        });
        boolean landed = false, jumped = false;
        for (int t = 0; t < 300 && !jumped; t++) {
            tick(1);
            for (int i = 0; i < particles.size(); i++) {
                landed |= particles.settled(i);
                // A jump is an unsettled particle moving up after some particle has landed; the
                // loop stops at the first jump.
                jumped |= landed && !particles.settled(i) && particles.y(i) > particles.previousY(i);
            }
        }
        assertTrue(jumped);
    }

    @Test
    void twoCompatibleSplatsMergeIntoOneLarger() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        // With liquid expansion and surface rotation off, the half size changes only through the
        // merge.
        particles.setLiquidExpansion(false);
        particles.setSurfaceRotation(false, false);
        spawn(BloodStyle.LIGHT, 2, 300, (index, total, out) -> {
            // Two splats 0.15 apart just above the floor, close enough to overlap once they
            // settle.
            out.x = 8.0 + index * 0.15; out.y = 65.1; out.z = 8.0;
        });
        tick(3);
        assertTrue(particles.settled(0) && particles.settled(1));
        double before = particles.surfaceHalfSize(0);
        // Allows up to 30 more ticks for the merge to leave a single slot.
        for (int t = 0; t < 30 && particles.size() > 1; t++) tick(1);
        assertEquals(1, particles.size());
        // One more tick before the size and patches are measured.
        tick(1);
        // Twice the area: the receiver's half size grows by the square root of two.
        assertEquals(before * Math.sqrt(2.0), particles.surfaceHalfSize(0), 1.0E-4);
        double reach = 0.0;
        for (int patch = 0; patch < particles.surfaceGeometry().count(0); patch++)
            reach = Math.max(reach, particles.surfaceGeometry().maxT(0, patch) - particles.x(0));
        // maxT minus x is how far the patches reach past the centre along x; this must also match
        // the grown half size.
        assertEquals(before * Math.sqrt(2.0), reach, 1.0E-3);
    }

    @Test
    void bloodSpreadsOnSlabsStairsAndOverEdges() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // Slabs over x and z 2 to 4, stairs at x 8, and a full raised block over x 2 to 4, z 8 to
        // 10.
        fill(SLAB, 2, 65, 2, 4, 65, 4);
        fill(STAIRS, 8, 65, 2, 8, 65, 4);
        fill(STONE, 2, 65, 8, 4, 65, 10);
        start();
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 3.5; out.y = 66.2; out.z = 3.5; });
        // x 8.25 lies over the lower stair step and x 8.75 over the upper step, which covers x 8.5
        // to 9.
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 8.25; out.y = 66.5; out.z = 3.5; });
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 8.75; out.y = 66.5; out.z = 3.5; });
        // x 4.9 is 0.1 short of the raised block's east face at x 5, so the splat reaches past
        // that edge.
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 4.9; out.y = 66.5; out.z = 9.5; });
        tick(60);
        // Slab top, lower and upper stair step, and the top of the raised block by the edge.
        double[] planes = {65.5, 65.5, 66.0, 66.0};
        for (int i = 0; i < 4; i++) {
            assertTrue(particles.settled(i));
            assertEquals(planes[i], particles.surfaceY(i) - particles.surfaceOffset(i), 1.0E-9);
            assertTrue(particles.surfaceGeometry().count(i) > 0);
        }
        // The splat by the edge continues down the block's east side.
        BloodGeometry edge = particles.surfaceGeometry();
        boolean fold = false;
        for (int patch = 0; patch < edge.count(3); patch++) {
            // An EAST patch that reaches below 66 shows the splat continuing down the side face.
            fold |= edge.kind(3, patch) == BloodGeometry.EAST && edge.minS(3, patch) < 66.0;
        }
        assertTrue(fold);
    }

    @Test
    void bloodBehavesByStyle() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        BloodStyle[] styles = {BloodStyle.LIGHT, BloodStyle.HEAVY, BloodStyle.SLIMY, BloodStyle.MAGIC};
        for (BloodStyle style : styles) {
            // Each style gets its own row, three blocks apart in z by ordinal.
            int row = style.ordinal();
            spawn(style, 8, 400, (index, total, out) -> {
                out.x = 2.5 + index; out.y = 66.0; out.z = 2.5 + row * 3;
                // Magic blood starts at rest; the others are thrown down at 0.2 per tick.
                out.vy = style == BloodStyle.MAGIC ? 0.0 : -0.2;
            });
        }
        boolean heavyBounced = false, slimySquashed = false, lightBounced = false;
        double[] lowest = new double[particles.size()];
        java.util.Arrays.fill(lowest, Double.MAX_VALUE);
        for (int t = 0; t < 60; t++) {
            tick(1);
            for (int i = 0; i < particles.size(); i++) {
                // particleId starts at 1 in spawn order, so id - 1 picks the right entry in lowest
                // even after slots move.
                int id = (int) particles.particleId(i) - 1;
                // A rise of more than 0.001 above the lowest height seen so far counts as a
                // bounce.
                boolean rose = particles.y(i) > lowest[id] + 0.001;
                lowest[id] = Math.min(lowest[id], particles.y(i));
                heavyBounced |= particles.heavy(i) && rose;
                lightBounced |= !particles.heavy(i) && !particles.slimy(i) && !particles.magicOrigin(i) && rose;
                // Any billboardScaleX other than 1 counts as squashed.
                slimySquashed |= particles.slimy(i) && particles.billboardScaleX(i, 1.0F) != 1.0F;
            }
        }
        assertTrue(heavyBounced);
        assertTrue(slimySquashed);
        // Light blood must never rise after falling.
        assertTrue(!lightBounced);
        boolean magicRose = false;
        for (int i = 0; i < particles.size(); i++) {
            // After 60 ticks magic blood must still be airborne above 66, while every other
            // particle has settled.
            if (particles.magic(i)) magicRose |= !particles.settled(i) && particles.y(i) > 66.0;
            else assertTrue(particles.settled(i));
        }
        assertTrue(magicRose);
        // Resting blood clots after a while: it darkens and stops merging.
        tick(100);
        // After 160 ticks in all, resting non-magic blood has clotted and its red channel has
        // dropped below 0x8A.
        for (int i = 0; i < particles.size(); i++) {
            if (particles.magic(i)) continue;
            assertTrue(particles.clotted(i));
            assertTrue((particles.rgb(i) >> 16) < 0x8A);
        }
    }

    @Test
    void magicBloodBeginsToBlinkOnceItSlows() {
        start();
        // Spawned high above an empty level and thrown up at 0.3, so nothing touches the particles
        // during the check.
        spawn(BloodStyle.MAGIC, 8, 400, (index, total, out) -> { out.x = 2.5 + index; out.y = 100.0; out.z = 2.5; out.vy = 0.3; });
        // After 20 ticks it flies at about three quarters of its first speed: no longer fully opaque.
        tick(20);
        boolean blinking = false;
        for (int i = 0; i < particles.size(); i++)
            blinking |= particles.magic(i) && !particles.settled(i) && particles.baseOpacityMultiplier(i) < 0.999F;
        assertTrue(blinking);
    }

    @Test
    void particleLimitRetiresTheOldestWithAFade() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        // A limit of 2 with 3 particles spawned: the extra particle fades out instead of being
        // dropped at once.
        particles.setParticleLimit(2);
        spawn(BloodStyle.LIGHT, 3, 300, (index, total, out) -> { out.x = 3.5 + index * 3; out.y = 65.5; out.z = 8.0; });
        tick(1);
        assertEquals(3, particles.size());
        for (int i = 0; i < 3; i++) {
            // Id 1 is the first spawned, and only it is retiring.
            boolean oldest = particles.particleId(i) == 1L;
            assertEquals(oldest, particles.retiring(i));
            // At partial tick 0.5 only the retiring particle has an alpha strictly between 0 and
            // 1; the others stay at 1.
            float alpha = particles.limitAlpha(i, 0.5F);
            assertTrue(oldest ? alpha > 0.0F && alpha < 1.0F : alpha == 1.0F);
        }
        tick(10);
        // Within 10 more ticks the fade has ended and the oldest particle is removed.
        assertEquals(2, particles.size());
        for (int i = 0; i < 2; i++) assertTrue(particles.particleId(i) > 1L);
    }

    @Test
    void bloodFadesWithItsLifetimeAndDistance() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        // Fading starts at half the lifetime, age 10 of 20.
        particles.setFadeStart(0.5F);
        spawn(BloodStyle.LIGHT, 1, 20, (index, total, out) -> { out.x = 8.0; out.y = 65.5; out.z = 8.0; });
        // The viewer starts at z 80, about 72 blocks from the particle at z 8, far enough that the
        // fade is 0.
        particles.setDistanceLod(8.0, 66.0, 80.0, 20.0, 25.0, 30.0, 40.0);
        tick(1);
        assertEquals(0.0F, particles.distanceLodFade(0, 1.0F));
        // Moving the viewer to z 10, about 2 blocks away, lets the next tick bring the fade up to
        // full.
        particles.setDistanceLodViewer(8.0, 66.0, 10.0);
        tick(1);
        // The second argument blends the last two ticks: 0 before and 1 now gives 0.5 at the
        // halfway point.
        assertEquals(0.5F, particles.distanceLodFade(0, 0.5F));
        assertEquals(1.0F, particles.distanceLodFade(0, 1.0F));
        tick(17);
        assertEquals(1, particles.size());
        // Age 10 is where the fade starts, so the particle is still fully opaque there.
        assertEquals(1.0F, particles.lifeAlpha(0, 10));
        // At age 19, one tick from the end, alpha is above 0 and below 0.1.
        float late = particles.lifeAlpha(0, particles.age(0));
        assertTrue(late > 0.0F && late < 0.1F);
        tick(1);
        // The 20th tick ends the particle's life.
        assertEquals(0, particles.size());
    }

    /** The client config and blood profiles, started by ClientProxy in a fresh game folder. */
    private static void loadConfiguration(Path game) {
        // The game folder is set first so the config and profiles are written into the temporary
        // directory.
        FMLPaths.setGameDir(game);
        // ClientProxy.initialize runs with extragore as the active container, and the CLIENT
        // configs are then loaded from the config folder.
        ModLoadingContext.get().setActiveContainer(new ModContainer("extragore"));
        ClientProxy.initialize();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    // Rules and error paths the jobs rest on.

    @Test
    void removingASlotMovesTheLastSlotIntoEveryStore() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        particles.setLiquidExpansion(false);
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 3.5; out.y = 65.1; out.z = 3.5; });
        // The middle particle lives 30 ticks, so it ends between the checks at tick 20 and tick
        // 30.
        spawn(BloodStyle.LIGHT, 1, 30, (index, total, out) -> { out.x = 7.5; out.y = 65.1; out.z = 3.5; });
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 11.5; out.y = 65.1; out.z = 3.5; });
        tick(20);
        BloodGeometry geometry = particles.surfaceGeometry();
        int patches = geometry.count(2);
        // The last slot's patch data is recorded before the middle slot ends and that slot moves
        // down.
        double plane = geometry.plane(2, 0), minT = geometry.minT(2, 0);
        tick(10);
        // The short-lived middle slot ended; the last slot now lives in slot 1 with its own patches.
        assertEquals(2, particles.size());
        assertEquals(3L, particles.particleId(1));
        assertEquals(11.5, particles.x(1), 0.01);
        // Patch count, plane and bounds moved with the particle into slot 1.
        assertEquals(patches, geometry.count(1));
        assertEquals(plane, geometry.plane(1, 0), 1.0E-6);
        assertEquals(minT, geometry.minT(1, 0), 1.0E-6);
        // The lighting store moved its entries along with the geometry.
        assertEquals(patches, particles.surfaceLighting().count(1));
        // The old last slot is left with no patches.
        assertEquals(0, geometry.count(2));
    }

    @Test
    void wallLightingFollowsTheSignedWallNormal() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        fill(STONE, 10, 65, 0, 10, 69, 15);
        // Walls at x 10 and at x 5; the east face of the one at x 5 is at x 6.
        fill(STONE, 5, 65, 0, 5, 69, 15);
        start();
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 8.5; out.y = 67.0; out.z = 8.0; out.vx = 0.3; });
        // The second particle starts at 7.5 and moves -x toward the east face at x 6.
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 7.5; out.y = 67.0; out.z = 8.0; out.vx = -0.3; });
        tick(10);
        // Face 4 is west, 5 east: a west-facing wall is lit from the west, an east-facing one from the east.
        assertEquals(-1.0, particles.wallNormalX(0));
        // The first particle sits on the west-facing wall and its lighting uses face 4.
        assertEquals(4, particles.surfaceLighting().face(0, 0));
        assertEquals(1.0, particles.wallNormalX(1));
        assertEquals(5, particles.surfaceLighting().face(1, 0));
    }

    @Test
    void magicBloodRestsOnHotBlocksWithoutJumping() {
        fill(MAGMA.m_49966_(), 0, 64, 0, 15, 64, 15);
        start();
        // Only the collision is set up for hot blocks here; the particles get a jump frequency of
        // 500 instead.
        collision.configureHot(true, List.of("particle_test:magma"));
        particles.setHotJumpFrequency(500);
        spawn(BloodStyle.MAGIC, 6, 400, (index, total, out) -> { out.x = 3.5 + index; out.y = 65.3; out.z = 6.5; out.vy = -0.3; });
        tick(5);
        int resting = 0;
        for (int i = 0; i < particles.size(); i++) if (particles.magic(i) && particles.settled(i)) resting++;
        // At least one magic particle must be resting after 5 ticks.
        assertTrue(resting > 0);
        // BloodHotBlocks has no jump profile for magic blood; resting magic blood is never launched.
        tick(200);
        int stillResting = 0;
        for (int i = 0; i < particles.size(); i++) if (particles.magic(i) && particles.settled(i)) stillResting++;
        // After 200 more ticks the number of resting magic particles has not changed.
        assertEquals(resting, stillResting);
    }

    @Test
    void spawnSkipsUnusableInputAndMakesRoomWhenFull() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        collision = new BloodVisualCollision(level);
        // A capacity of only 2, so later spawns fill the store.
        particles = new ParticleBlood(2);
        // A null burst and appearance spawn nothing and return 0 instead of throwing.
        assertEquals(0, particles.spawn(null, null, (index, total, out) -> { }, collision, "minecraft:pig"));
        assertEquals(1, spawn(BloodStyle.LIGHT, 2, 300, (index, total, out) -> {
            // The particle with a NaN x is skipped, so 1 of 2 spawns, and it takes no id.
            out.x = index == 0 ? Double.NaN : 8.0; out.y = 66.0; out.z = 8.0;
        }));
        // Both spawn, and the store of 2 drops its oldest particle, id 1.
        assertEquals(2, spawn(BloodStyle.LIGHT, 2, 300, (index, total, out) -> { out.x = 4.0 + index; out.y = 66.0; out.z = 8.0; }));
        // The full store dropped its oldest particle for the newest.
        assertEquals(2, particles.size());
        assertEquals(2L, particles.particleId(0));
        assertEquals(3L, particles.particleId(1));
        // A capacity of 0 is refused.
        org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, () -> new ParticleBlood(0));
    }

    @Test
    void profileReloadRecolorsLiveBloodOnce() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        start();
        spawn(BloodStyle.LIGHT, 2, 300, (index, total, out) -> { out.x = 4.0 + index * 4; out.y = 65.1; out.z = 8.0; });
        tick(5);
        // Slot 0's geometry revision before the recolour.
        long revision = particles.surfaceGeometry().revision(0);
        // The function is called with each particle's entity id and ignores it here; applyProfile
        // returns true because the colour, fullbright flag and group change.
        assertTrue(particles.applyProfile(entity -> new ParticleBlood.ProfileAppearance(0x00FF00, true, "green"), collision));
        for (int i = 0; i < 2; i++) {
            assertEquals(0x00FF00, particles.rgb(i));
            assertTrue(particles.fullbright(i));
            assertEquals("green", particles.groupId(i));
        }
        // The geometry revision went up with the recolour.
        assertTrue(particles.surfaceGeometry().revision(0) > revision);
        // Applying the same appearance again changes nothing, so it returns false.
        assertTrue(!particles.applyProfile(entity -> new ParticleBlood.ProfileAppearance(0x00FF00, true, "green"), collision));
    }

    @Test
    void removedSupportDropsTheSplatAndFadesIt() {
        fill(STONE, 0, 64, 0, 15, 64, 15);
        // A single block on the floor at (7, 66, 7) with its top at 67, under the spawn point.
        fill(STONE, 7, 66, 7, 7, 66, 7);
        start();
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 7.5; out.y = 67.2; out.z = 7.5; });
        tick(10);
        assertEquals(67.0, particles.surfaceY(0) - particles.surfaceOffset(0), 1.0E-9);
        level.setBlockState(new BlockPos(7, 66, 7), Blocks.f_50016_.m_49966_());
        // The level change alone is not used; the collision is told about the changed position as
        // well.
        collision.surfaceUpdated(new BlockPos(7, 66, 7), Blocks.f_50016_.m_49966_(), 3);
        tick(2);
        // Losing its support unsettles the splat and starts its fade.
        assertTrue(particles.blockUpdateFading(0) && !particles.settled(0));
        assertTrue(particles.blockUpdateDropScale(0, 0.0F) < 1.0F);
        tick(8);
        // Eight ticks later the faded splat is gone.
        assertEquals(0, particles.size());
    }

    @Test
    void flightSpeedScalesTheFlightUntilTheFirstContact() {
        start();
        // Both start in open air at the same point with the same push in x.
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> { out.x = 8.0; out.y = 100.0; out.z = 8.0; out.vx = 0.1; });
        spawn(BloodStyle.LIGHT, 1, 300, (index, total, out) -> {
            // flightSpeed 2.0 on the second particle only.
            out.x = 8.0; out.y = 100.0; out.z = 8.0; out.vx = 0.1; out.flightSpeed = 2.0;
        });
        tick(5);
        // The fast particle's position after 5 ticks, to compare with the normal one after 10.
        double doubled = particles.x(1), lowered = particles.y(1);
        tick(5);
        // Two motion steps a tick: the fast drop is where the other one is after twice the ticks.
        assertEquals(doubled, particles.x(0), 1.0E-9);
        assertEquals(lowered, particles.y(0), 1.0E-9);
    }

    @Test
    void hitsAreVisibleWithinTheHideDistance(@TempDir Path game) {
        loadConfiguration(game);
        BloodDamageEvent hit = new BloodDamageEvent(new ResourceLocation("overworld"), new ResourceLocation("pig"),
                false, 8.0, 65.54, 8.0, 0.0, 0.0, 1.0, 0.9F, 0.9F, 5.0F, 10.0F, 5.0F, BloodDamageKind.IMPACT, 42L);
        // Measured from the nearest side of the 0.9-wide body box.
        double hide = ModConfigurationClient.LOD_HIDE_BLOCKS.get();
        // The near side of the body is at z 8.45, so viewers at 8.45 plus hide, less or more 0.1,
        // sit just inside and just outside the hide distance.
        assertTrue(ParticleBloodFactory.visibleFrom(hit, 8.0, 66.0, 8.45 + hide - 0.1));
        assertTrue(!ParticleBloodFactory.visibleFrom(hit, 8.0, 66.0, 8.45 + hide + 0.1));
    }
}
