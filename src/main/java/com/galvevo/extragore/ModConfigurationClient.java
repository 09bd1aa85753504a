/*
 * Declares the client Forge config for blood rendering, detail distances, surfaces, merging,
 * drips, hot blocks, block filters, hit spray and particle scaling, building every entry once in
 * the static block. registerConfig hands the finished SPEC to Forge as a client config, and
 * callers read each live value through its handle's get() rather than through a copy kept here. A
 * few entries are private and reached through getters that choose between them or convert units.
 * configurationChanged bumps an atomic counter that configurationRevision reports, so caches of
 * derived settings can tell that something changed without comparing every value.
 */
package com.galvevo.extragore;

import com.galvevo.extragore.particle.common.BloodMagicBlinkingMode;
import com.galvevo.extragore.particle.common.BloodSurfaceQuality;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.EnumValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Client config in config/extragore/general_blood_config.toml. Values are read with get() where
 * they are used; caches of derived settings compare configurationRevision(), which changes on every
 * load, reload and edit.
 */
public final class ModConfigurationClient {
    /**
     * Saved in the file by constant name, so renaming or removing a constant leaves existing files
     * holding a name the enum no longer has.
     */
    public enum BlockListMode {
        NONE,
        BLACKLIST,
        WHITELIST
    }

    /**
     * Assigned last in the static block, after every define, because build() fixes the set of
     * entries; registerConfig passes this same instance to Forge.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each field is a handle into SPEC, not a value; get() returns whatever the loaded file
     * currently holds, so an edit is seen on the next read without touching these fields.
     */
    public static final BooleanValue GLASS_RENDERING_ENABLED;
    public static final BooleanValue WATER_RENDERING_ENABLED;
    public static final EnumValue<BloodSurfaceQuality> UPDATE_QUALITY;
    public static final BooleanValue GROUND_SURFACE_ROTATION;
    public static final BooleanValue WATER_SURFACE_ROTATION;
    public static final EnumValue<BloodMagicBlinkingMode> MAGIC_BLINKING_MODE;
    public static final DoubleValue PARTICLE_START_FADE;
    /**
     * Private so that callers go through getBloodParticleLimit, which picks this limit or
     * SHADER_PARTICLE_LIMIT by whether a shader pack is active.
     */
    private static final IntValue PARTICLE_LIMIT;
    private static final IntValue SHADER_PARTICLE_LIMIT;

    /**
     * Distances in blocks, each validated on its own range with lower bounds 0, 0.25, 0.5 and 1;
     * the spec relates none of the four to another, so their order in a file comes only from what
     * the user writes, with defaults 20, 25, 30 and 40.
     */
    public static final DoubleValue LOD_FULL_QUALITY_BLOCKS;
    public static final DoubleValue LOD_FIRST_REDUCTION_BLOCKS;
    public static final DoubleValue LOD_SECOND_REDUCTION_BLOCKS;
    public static final DoubleValue LOD_HIDE_BLOCKS;

    /**
     * These three toggles and WALL_SLIDE_SPEED are private and read only through the getters at
     * the end of the class, the slide speed being converted to blocks per tick there.
     */
    private static final BooleanValue LIQUID_BLOOD_EXPANSION;
    private static final BooleanValue CLOTTED_SHRINKING;
    private static final BooleanValue GROUND_EDGE_CONTINUATION;
    public static final BooleanValue PASSABLE_BLOCK_COLLISION;
    public static final BooleanValue CEILING_STICK;
    /**
     * Min and max pairs for ground, water and wall; each bound is checked alone against 0 to 5,
     * and nothing in the spec compares a min with its max.
     */
    public static final DoubleValue GROUND_SPREAD_MIN;
    public static final DoubleValue GROUND_SPREAD_MAX;
    public static final DoubleValue WATER_SPREAD_MIN;
    public static final DoubleValue WATER_SPREAD_MAX;
    public static final DoubleValue WALL_STRETCH_MIN;
    public static final DoubleValue WALL_STRETCH_MAX;
    private static final DoubleValue WALL_SLIDE_SPEED;

    /**
     * One toggle per surface kind, stored under the amalgamation table as ground, water and wall.
     */
    public static final BooleanValue GROUND_AMALGAMATION;
    public static final BooleanValue WATER_AMALGAMATION;
    public static final BooleanValue WALL_AMALGAMATION;

    /**
     * Read independently of each other; turning one off leaves the other two drip sources as they
     * are.
     */
    public static final BooleanValue STANDARD_DRIP;
    public static final BooleanValue BLOCK_EDGE_DRIP;
    public static final BooleanValue CEILING_DRIP;

    /**
     * HOT_BLOCK_LIST holds block id strings; the validator only checks that each entry is a
     * String, so an id is not matched against registered blocks here.
     */
    public static final BooleanValue HOT_BLOCKS_ENABLED;
    public static final IntValue HOT_JUMP_FREQUENCY_PERCENT;
    public static final ConfigValue<List<? extends String>> HOT_BLOCK_LIST;

    /**
     * Each mode is paired with the list just after it; the mode decides how the list is applied,
     * as the block_lists option text states.
     */
    public static final EnumValue<BlockListMode> WALL_BLOCK_LIST_MODE;
    public static final ConfigValue<List<? extends String>> WALL_BLOCK_LIST;
    public static final EnumValue<BlockListMode> CEILING_BLOCK_LIST_MODE;
    public static final ConfigValue<List<? extends String>> CEILING_BLOCK_LIST;

    /**
     * Base spray values; the health_motion percents and the damage additions further down are
     * stated in their option texts relative to these.
     */
    public static final DoubleValue HIT_SPRAY_FORCE;
    public static final DoubleValue HIT_SPRAY_CONE_RANGE;
    public static final DoubleValue HIT_SPRAY_Y_CONE_RANGE;
    public static final BooleanValue HIT_SPRAY_ENABLE_VERTICAL_HIT_ZONES;

    /**
     * Three health fractions, each with a force, a horizontal cone and a vertical cone percent,
     * stored under hit_spray.health_motion.
     */
    public static final BooleanValue HIT_HEALTH_MOTION_SCALING_ENABLED;
    public static final DoubleValue HIT_HEALTH_MOTION_LOW_HEALTH_FRACTION;
    public static final DoubleValue HIT_HEALTH_MOTION_MID_HEALTH_FRACTION;
    public static final DoubleValue HIT_HEALTH_MOTION_HIGH_HEALTH_FRACTION;
    public static final DoubleValue HIT_HEALTH_MOTION_FORCE_LOW_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_FORCE_MID_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_FORCE_HIGH_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_CONE_RANGE_LOW_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_CONE_RANGE_MID_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_CONE_RANGE_HIGH_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_Y_CONE_RANGE_LOW_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_Y_CONE_RANGE_MID_PERCENT;
    public static final DoubleValue HIT_HEALTH_MOTION_Y_CONE_RANGE_HIGH_PERCENT;

    /**
     * Damage points and signed additions stored under hit_spray.damage, a table separate from
     * particle_scaling.damage even though several keys share names.
     */
    public static final BooleanValue HIT_DAMAGE_SCALING_ENABLED;
    public static final DoubleValue HIT_DAMAGE_LOW_AMOUNT;
    public static final DoubleValue HIT_DAMAGE_MEDIUM_AMOUNT;
    public static final DoubleValue HIT_DAMAGE_HIGH_AMOUNT;
    public static final DoubleValue HIT_DAMAGE_FORCE_ADDITION_LOW;
    public static final DoubleValue HIT_DAMAGE_FORCE_ADDITION_MEDIUM;
    public static final DoubleValue HIT_DAMAGE_FORCE_ADDITION_HIGH;
    public static final DoubleValue HIT_DAMAGE_CONE_RANGE_ADDITION_LOW;
    public static final DoubleValue HIT_DAMAGE_CONE_RANGE_ADDITION_MEDIUM;
    public static final DoubleValue HIT_DAMAGE_CONE_RANGE_ADDITION_HIGH;
    public static final DoubleValue HIT_DAMAGE_Y_CONE_RANGE_ADDITION_LOW;
    public static final DoubleValue HIT_DAMAGE_Y_CONE_RANGE_ADDITION_MEDIUM;
    public static final DoubleValue HIT_DAMAGE_Y_CONE_RANGE_ADDITION_HIGH;

    /**
     * Three entity size buckets, each with a size and a count percent, chosen by the largest side
     * of the entity as the option text states.
     */
    public static final DoubleValue PARTICLE_SIZE_SMALL_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_MEDIUM_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_LARGE_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_SMALL_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_MEDIUM_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_LARGE_PERCENT;

    /**
     * Same key names as the hit spray health fractions but in particle_scaling.health, so each
     * curve has its own three points; these are declared high first.
     */
    public static final DoubleValue PARTICLE_LIFE_HIGH_HEALTH_FRACTION;
    public static final DoubleValue PARTICLE_LIFE_MID_HEALTH_FRACTION;
    public static final DoubleValue PARTICLE_LIFE_LOW_HEALTH_FRACTION;
    public static final BooleanValue PARTICLE_SIZE_REDUCTION_ENABLED;
    public static final DoubleValue PARTICLE_SIZE_AT_LOW_HEALTH_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_AT_MID_HEALTH_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_AT_HIGH_HEALTH_PERCENT;
    public static final BooleanValue PARTICLE_COUNT_REDUCTION_ENABLED;
    public static final DoubleValue PARTICLE_COUNT_AT_LOW_HEALTH_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_AT_MID_HEALTH_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_AT_HIGH_HEALTH_PERCENT;

    /**
     * One toggle and three damage points shared by the size and count percents that follow.
     */
    public static final BooleanValue PARTICLE_DAMAGE_SCALING_ENABLED;
    public static final DoubleValue PARTICLE_DAMAGE_LOW_AMOUNT;
    public static final DoubleValue PARTICLE_DAMAGE_MEDIUM_AMOUNT;
    public static final DoubleValue PARTICLE_DAMAGE_HIGH_AMOUNT;
    public static final DoubleValue PARTICLE_SIZE_AT_LOW_DAMAGE_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_AT_MEDIUM_DAMAGE_PERCENT;
    public static final DoubleValue PARTICLE_SIZE_AT_HIGH_DAMAGE_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_AT_LOW_DAMAGE_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_AT_MEDIUM_DAMAGE_PERCENT;
    public static final DoubleValue PARTICLE_COUNT_AT_HIGH_DAMAGE_PERCENT;

    /**
     * Starts at 0 and only grows; AtomicLong keeps an increment and a read from different threads
     * consistent without a lock.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    static {
        // Defaults and ranges follow the fallbacks of the code that reads each value
        // (BloodHitScaling, BloodHitSpray, BloodLod, BloodLight). Percents and signed additions
        // are kept inside the same limits those readers clamp to.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Each push opens a TOML table and each pop closes it, so a value's key is its path, for
        // example rendering.glass_rendering; moving a define across a push or pop changes where
        // existing files store it.
        builder.comment("How blood is drawn.").push("rendering");
        builder.comment("Draw blood seen through glass and other translucent blocks.");
        GLASS_RENDERING_ENABLED = builder.define("glass_rendering", true);
        builder.comment("Draw blood floating on and sinking in water.");
        WATER_RENDERING_ENABLED = builder.define("water_rendering", true);
        builder.comment("Surface detail and update rate.",
                "AUTO picks DETAILED with fancy graphics and BALANCED with fast graphics.");
        // Defaults to AUTO; the option text states how AUTO maps to DETAILED or BALANCED by the
        // graphics setting.
        UPDATE_QUALITY = builder.defineEnum("update_quality", BloodSurfaceQuality.AUTO);
        builder.comment("Give each ground splat a random rotation.");
        GROUND_SURFACE_ROTATION = builder.define("ground_surface_rotation", true);
        builder.comment("Give each splat floating on water a random rotation.");
        WATER_SURFACE_ROTATION = builder.define("water_surface_rotation", true);
        builder.comment("Where magic blood blinks.");
        MAGIC_BLINKING_MODE = builder.defineEnum("magic_blinking", BloodMagicBlinkingMode.BOTH);
        builder.comment("Fraction of its lifetime after which blood starts to fade out.");
        // Range 0 to 1; at the default 0.75 a particle living 100 ticks begins to fade after 75
        // ticks, per the option text.
        PARTICLE_START_FADE = builder.defineInRange("start_fade", 0.75D, 0.0D, 1.0D);
        builder.comment("Most blood particles alive at once.");
        // Integer range 1 to 8192, so a limit of zero cannot be stored; the shader limit below
        // shares the range but defaults to half of this one, 2048.
        PARTICLE_LIMIT = builder.defineInRange("particle_limit", 4096, 1, 8192);
        builder.comment("Most blood particles alive at once while a shader pack is active.");
        SHADER_PARTICLE_LIMIT = builder.defineInRange("shader_particle_limit", 2048, 1, 8192);
        builder.pop();

        // Opens level_of_detail; the keys below become level_of_detail.full_quality_blocks through
        // level_of_detail.hide_blocks.
        builder.comment("Distances, in blocks, at which blood is thinned out and hidden.").push("level_of_detail");
        builder.comment("Up to this distance every particle is drawn.");
        LOD_FULL_QUALITY_BLOCKS = builder.defineInRange("full_quality_blocks", 20.0D, 0.0D, 512.0D);
        builder.comment("From here on some particles are left out.");
        LOD_FIRST_REDUCTION_BLOCKS = builder.defineInRange("first_reduction_blocks", 25.0D, 0.25D, 512.0D);
        builder.comment("From here on more particles are left out.");
        LOD_SECOND_REDUCTION_BLOCKS = builder.defineInRange("second_reduction_blocks", 30.0D, 0.5D, 512.0D);
        builder.comment("Beyond this distance no blood is drawn.");
        // The lower bound of 1 keeps the hide distance above zero even when full_quality_blocks is
        // set to 0.
        LOD_HIDE_BLOCKS = builder.defineInRange("hide_blocks", 40.0D, 1.0D, 512.0D);
        builder.pop();

        builder.comment("How blood behaves on surfaces.").push("surfaces");
        builder.comment("Let liquid blood spread after it lands.");
        LIQUID_BLOOD_EXPANSION = builder.define("liquid_expansion", true);
        builder.comment("Let resting blood shrink as it clots.");
        CLOTTED_SHRINKING = builder.define("clotted_shrinking", true);
        builder.comment("Let ground splats continue over block edges.");
        GROUND_EDGE_CONTINUATION = builder.define("ground_edge_continuation", true);
        builder.comment("Let blood land on passable blocks such as grass and flowers.");
        PASSABLE_BLOCK_COLLISION = builder.define("passable_block_collision", true);
        builder.comment("Let blood stick to ceilings.");
        CEILING_STICK = builder.define("ceiling_stick", true);
        builder.comment("Smallest spread of ground splats.");
        // Spread and stretch bounds all share the range 0 to 5, with ground defaults 0.85 to 1.25,
        // water 1.0 to 1.5 and wall 0.75 to 1.25.
        GROUND_SPREAD_MIN = builder.defineInRange("ground_spread_min", 0.85D, 0.0D, 5.0D);
        builder.comment("Largest spread of ground splats.");
        GROUND_SPREAD_MAX = builder.defineInRange("ground_spread_max", 1.25D, 0.0D, 5.0D);
        builder.comment("Smallest spread of splats floating on water.");
        WATER_SPREAD_MIN = builder.defineInRange("water_spread_min", 1.0D, 0.0D, 5.0D);
        builder.comment("Largest spread of splats floating on water.");
        WATER_SPREAD_MAX = builder.defineInRange("water_spread_max", 1.5D, 0.0D, 5.0D);
        builder.comment("Smallest stretch of blood running down walls.");
        WALL_STRETCH_MIN = builder.defineInRange("wall_stretch_min", 0.75D, 0.0D, 5.0D);
        builder.comment("Largest stretch of blood running down walls.");
        WALL_STRETCH_MAX = builder.defineInRange("wall_stretch_max", 1.25D, 0.0D, 5.0D);
        builder.comment("Speed, in blocks per second, at which blood slides down walls.");
        // Stored in blocks per second from 0 to 2; getWallSlideSpeedPerTick divides it by 20 to
        // give the per-tick value.
        WALL_SLIDE_SPEED = builder.defineInRange("wall_slide_speed", 0.1D, 0.0D, 2.0D);
        builder.pop();

        builder.comment("Merging of nearby resting splats.").push("amalgamation");
        builder.comment("Merge splats on the ground.");
        GROUND_AMALGAMATION = builder.define("ground", true);
        builder.comment("Merge splats floating on water.");
        WATER_AMALGAMATION = builder.define("water", true);
        builder.comment("Merge splats on walls.");
        WALL_AMALGAMATION = builder.define("wall", true);
        builder.pop();

        builder.comment("Drops falling from blood.").push("drips");
        builder.comment("Drip from blood on walls.");
        STANDARD_DRIP = builder.define("standard", true);
        builder.comment("Drip from blood reaching the edge of a block.");
        BLOCK_EDGE_DRIP = builder.define("block_edge", true);
        builder.comment("Drip from blood on ceilings.");
        CEILING_DRIP = builder.define("ceiling", true);
        builder.pop();

        builder.comment("Blood sizzling and jumping on hot blocks.").push("hot_blocks");
        builder.comment("Enable hot blocks.");
        HOT_BLOCKS_ENABLED = builder.define("enabled", true);
        builder.comment("How often blood jumps on a hot block, in percent of the normal rate.");
        // Integer percent from 0 to 500; per the option text, 0 stops the jumps, 100 keeps the
        // normal rate and 500 makes them five times as frequent.
        HOT_JUMP_FREQUENCY_PERCENT = builder.defineInRange("jump_frequency_percent", 100, 0, 500);
        builder.comment("Blocks that count as hot.");
        // The default list is built with List.of, and the validator passes any String entry
        // whether or not it names a block.
        HOT_BLOCK_LIST = builder.defineList("blocks", List.of("minecraft:magma_block", "minecraft:campfire",
                "minecraft:soul_campfire", "minecraft:fire", "minecraft:soul_fire", "minecraft:lava_cauldron"),
                entry -> entry instanceof String);
        builder.pop();

        // Both filters share this table, so the mode explanation is written once above the wall
        // and ceiling entries.
        builder.comment("Blocks blood may stick to.",
                "NONE allows every block, BLACKLIST all but the listed ones, WHITELIST only the listed ones.")
                .push("block_lists");
        builder.comment("Filter for walls.");
        WALL_BLOCK_LIST_MODE = builder.defineEnum("wall_mode", BlockListMode.NONE);
        builder.comment("Block ids for the wall filter, e.g. \"minecraft:glass\".");
        // Defaults to an empty list; under the option text, WHITELIST with an empty list lets
        // blood stick to no wall, while BLACKLIST with it allows every wall.
        WALL_BLOCK_LIST = builder.defineList("wall_blocks", List.of(), entry -> entry instanceof String);
        builder.comment("Filter for ceilings.");
        CEILING_BLOCK_LIST_MODE = builder.defineEnum("ceiling_mode", BlockListMode.NONE);
        builder.comment("Block ids for the ceiling filter.");
        CEILING_BLOCK_LIST = builder.defineList("ceiling_blocks", List.of(), entry -> entry instanceof String);
        builder.pop();

        // Opens hit_spray; it stays open across the health_motion and damage tables and is closed
        // by the second of the two pops at the end of damage.
        builder.comment("The spray of blood from a hit.").push("hit_spray");
        builder.comment("Strength of the spray.");
        HIT_SPRAY_FORCE = builder.defineInRange("force", 3.0D, 0.0D, 10.0D);
        builder.comment("Horizontal width of the spray cone.");
        HIT_SPRAY_CONE_RANGE = builder.defineInRange("cone_range", 2.0D, 0.0D, 10.0D);
        builder.comment("Vertical width of the spray cone.");
        HIT_SPRAY_Y_CONE_RANGE = builder.defineInRange("y_cone_range", 2.5D, 0.0D, 10.0D);
        builder.comment("Spray from the height at which the hit landed.");
        // A plain toggle with no range; when it is off, the option text implies the spray does not
        // start from the hit's height.
        HIT_SPRAY_ENABLE_VERTICAL_HIT_ZONES = builder.define("vertical_hit_zones", true);

        // Opens hit_spray.health_motion; its pop comes before damage opens, so damage sits beside
        // it under hit_spray rather than inside it.
        builder.comment("Spray strength by the health left after the hit, in percent at three health fractions.")
                .push("health_motion");
        builder.comment("Enable the health curve.");
        HIT_HEALTH_MOTION_SCALING_ENABLED = builder.define("enabled", true);
        builder.comment("Low point of the health curve, as a fraction of max health.");
        // Each fraction is bounded 0 to 1 on its own; the defaults are low 0.2, mid 0.5 and high
        // 1.0 of max health.
        HIT_HEALTH_MOTION_LOW_HEALTH_FRACTION = builder.defineInRange("low_health_fraction", 0.2D, 0.0D, 1.0D);
        builder.comment("Middle point of the health curve, as a fraction of max health.");
        HIT_HEALTH_MOTION_MID_HEALTH_FRACTION = builder.defineInRange("mid_health_fraction", 0.5D, 0.0D, 1.0D);
        builder.comment("High point of the health curve, as a fraction of max health.");
        HIT_HEALTH_MOTION_HIGH_HEALTH_FRACTION = builder.defineInRange("high_health_fraction", 1.0D, 0.0D, 1.0D);
        builder.comment("Spray force at low health, in percent.");
        // Percents run 0 to 500; with the defaults the force is 125 percent at low health, 85 at
        // mid and 65 at full, so by the option text a target left weaker sprays harder.
        HIT_HEALTH_MOTION_FORCE_LOW_PERCENT = builder.defineInRange("force_low_percent", 125.0D, 0.0D, 500.0D);
        builder.comment("Spray force at mid health, in percent.");
        HIT_HEALTH_MOTION_FORCE_MID_PERCENT = builder.defineInRange("force_mid_percent", 85.0D, 0.0D, 500.0D);
        builder.comment("Spray force at high health, in percent.");
        HIT_HEALTH_MOTION_FORCE_HIGH_PERCENT = builder.defineInRange("force_high_percent", 65.0D, 0.0D, 500.0D);
        builder.comment("Horizontal cone width at low health, in percent.");
        // Horizontal cone defaults fall from 155 to 95 to 60 percent as remaining health rises, a
        // wider spread than the force curve.
        HIT_HEALTH_MOTION_CONE_RANGE_LOW_PERCENT = builder.defineInRange("cone_range_low_percent", 155.0D, 0.0D, 500.0D);
        builder.comment("Horizontal cone width at mid health, in percent.");
        HIT_HEALTH_MOTION_CONE_RANGE_MID_PERCENT = builder.defineInRange("cone_range_mid_percent", 95.0D, 0.0D, 500.0D);
        builder.comment("Horizontal cone width at high health, in percent.");
        HIT_HEALTH_MOTION_CONE_RANGE_HIGH_PERCENT = builder.defineInRange("cone_range_high_percent", 60.0D, 0.0D, 500.0D);
        builder.comment("Vertical cone width at low health, in percent.");
        // Vertical cone defaults fall from 130 to 90 to 65 percent, a narrower span than the
        // horizontal ones.
        HIT_HEALTH_MOTION_Y_CONE_RANGE_LOW_PERCENT = builder.defineInRange("y_cone_range_low_percent", 130.0D, 0.0D, 500.0D);
        builder.comment("Vertical cone width at mid health, in percent.");
        HIT_HEALTH_MOTION_Y_CONE_RANGE_MID_PERCENT = builder.defineInRange("y_cone_range_mid_percent", 90.0D, 0.0D, 500.0D);
        builder.comment("Vertical cone width at high health, in percent.");
        HIT_HEALTH_MOTION_Y_CONE_RANGE_HIGH_PERCENT = builder.defineInRange("y_cone_range_high_percent", 65.0D, 0.0D, 500.0D);
        builder.pop();

        // Opened while hit_spray is still open, giving hit_spray.damage; the two pops after its
        // last entry close damage first and then hit_spray.
        builder.comment("Additions to the spray by the damage of the hit, at three damage amounts.").push("damage");
        builder.comment("Enable the damage curve; it also makes stronger hits spray faster.");
        HIT_DAMAGE_SCALING_ENABLED = builder.define("enabled", true);
        builder.comment("Low point of the damage curve, in damage.");
        // Damage points may go up to 10000; with the defaults the curve is set at 0.5, 3 and 5.5
        // damage.
        HIT_DAMAGE_LOW_AMOUNT = builder.defineInRange("low_amount", 0.5D, 0.0D, 10000.0D);
        builder.comment("Medium point of the damage curve, in damage.");
        HIT_DAMAGE_MEDIUM_AMOUNT = builder.defineInRange("medium_amount", 3.0D, 0.0D, 10000.0D);
        builder.comment("High point of the damage curve, in damage.");
        HIT_DAMAGE_HIGH_AMOUNT = builder.defineInRange("high_amount", 5.5D, 0.0D, 10000.0D);
        builder.comment("Added to the spray force at low damage.");
        // Signed additions from -10 to 10; with the defaults the force changes by -0.5 at 0.5
        // damage, by +0.25 at 3 and by +0.6 at 5.5, so a light hit sprays weaker than the base.
        HIT_DAMAGE_FORCE_ADDITION_LOW = builder.defineInRange("force_addition_low", -0.5D, -10.0D, 10.0D);
        builder.comment("Added to the spray force at medium damage.");
        HIT_DAMAGE_FORCE_ADDITION_MEDIUM = builder.defineInRange("force_addition_medium", 0.25D, -10.0D, 10.0D);
        builder.comment("Added to the spray force at high damage.");
        HIT_DAMAGE_FORCE_ADDITION_HIGH = builder.defineInRange("force_addition_high", 0.6D, -10.0D, 10.0D);
        builder.comment("Added to the horizontal cone width at low damage.");
        // Cone additions default to 0 at low damage, so a light hit keeps the base cone width and
        // only heavier hits widen it.
        HIT_DAMAGE_CONE_RANGE_ADDITION_LOW = builder.defineInRange("cone_range_addition_low", 0.0D, -10.0D, 10.0D);
        builder.comment("Added to the horizontal cone width at medium damage.");
        HIT_DAMAGE_CONE_RANGE_ADDITION_MEDIUM = builder.defineInRange("cone_range_addition_medium", 0.1D, -10.0D, 10.0D);
        builder.comment("Added to the horizontal cone width at high damage.");
        HIT_DAMAGE_CONE_RANGE_ADDITION_HIGH = builder.defineInRange("cone_range_addition_high", 0.3D, -10.0D, 10.0D);
        builder.comment("Added to the vertical cone width at low damage.");
        HIT_DAMAGE_Y_CONE_RANGE_ADDITION_LOW = builder.defineInRange("y_cone_range_addition_low", 0.0D, -10.0D, 10.0D);
        builder.comment("Added to the vertical cone width at medium damage.");
        HIT_DAMAGE_Y_CONE_RANGE_ADDITION_MEDIUM = builder.defineInRange("y_cone_range_addition_medium", 0.1D, -10.0D, 10.0D);
        builder.comment("Added to the vertical cone width at high damage.");
        HIT_DAMAGE_Y_CONE_RANGE_ADDITION_HIGH = builder.defineInRange("y_cone_range_addition_high", 0.3D, -10.0D, 10.0D);
        builder.pop();
        builder.pop();

        // Opens particle_scaling, which stays open over the nested health and damage tables until
        // the final pop.
        builder.comment("Size and number of blood particles per hit.").push("particle_scaling");
        // Per the option text, an entity 0.6 wide and 1.8 tall has a largest side of 1.8, so it
        // takes the medium percents; anything above 2 takes the large ones.
        builder.comment("Size for small entities (largest side up to 1 block), in percent.");
        PARTICLE_SIZE_SMALL_PERCENT = builder.defineInRange("size_small_percent", 85.0D, 0.0D, 500.0D);
        builder.comment("Size for medium entities (largest side up to 2 blocks), in percent.");
        PARTICLE_SIZE_MEDIUM_PERCENT = builder.defineInRange("size_medium_percent", 100.0D, 0.0D, 500.0D);
        builder.comment("Size for large entities, in percent.");
        PARTICLE_SIZE_LARGE_PERCENT = builder.defineInRange("size_large_percent", 130.0D, 0.0D, 500.0D);
        builder.comment("Number for small entities (largest side up to 1 block), in percent.");
        // Count defaults are 80, 100 and 120 percent, a narrower spread than the size defaults of
        // 85, 100 and 130.
        PARTICLE_COUNT_SMALL_PERCENT = builder.defineInRange("count_small_percent", 80.0D, 0.0D, 500.0D);
        builder.comment("Number for medium entities (largest side up to 2 blocks), in percent.");
        PARTICLE_COUNT_MEDIUM_PERCENT = builder.defineInRange("count_medium_percent", 100.0D, 0.0D, 500.0D);
        builder.comment("Number for large entities, in percent.");
        PARTICLE_COUNT_LARGE_PERCENT = builder.defineInRange("count_large_percent", 120.0D, 0.0D, 500.0D);

        // Opens particle_scaling.health; its three fractions share key names with
        // hit_spray.health_motion but are separate entries in the file.
        builder.comment("Size and number by the health left after the hit.").push("health");
        builder.comment("High point of the health curve, as a fraction of max health.");
        PARTICLE_LIFE_HIGH_HEALTH_FRACTION = builder.defineInRange("high_health_fraction", 1.0D, 0.0D, 1.0D);
        builder.comment("Middle point of the health curve, as a fraction of max health.");
        PARTICLE_LIFE_MID_HEALTH_FRACTION = builder.defineInRange("mid_health_fraction", 0.5D, 0.0D, 1.0D);
        builder.comment("Low point of the health curve, as a fraction of max health.");
        PARTICLE_LIFE_LOW_HEALTH_FRACTION = builder.defineInRange("low_health_fraction", 0.2D, 0.0D, 1.0D);
        builder.comment("Enable the size curve.");
        // Enables the size curve alone; the count curve has its own switch, count_enabled, further
        // down.
        PARTICLE_SIZE_REDUCTION_ENABLED = builder.define("size_enabled", true);
        builder.comment("Size at low health, in percent.");
        // Size defaults fall from 130 to 95 to 75 percent as remaining health rises.
        PARTICLE_SIZE_AT_LOW_HEALTH_PERCENT = builder.defineInRange("size_at_low_percent", 130.0D, 0.0D, 500.0D);
        builder.comment("Size at mid health, in percent.");
        PARTICLE_SIZE_AT_MID_HEALTH_PERCENT = builder.defineInRange("size_at_mid_percent", 95.0D, 0.0D, 500.0D);
        builder.comment("Size at high health, in percent.");
        PARTICLE_SIZE_AT_HIGH_HEALTH_PERCENT = builder.defineInRange("size_at_high_percent", 75.0D, 0.0D, 500.0D);
        builder.comment("Enable the number curve.");
        PARTICLE_COUNT_REDUCTION_ENABLED = builder.define("count_enabled", true);
        builder.comment("Number at low health, in percent.");
        // Count defaults span 180 percent at low health down to 55 at full, the widest spread of
        // any curve here.
        PARTICLE_COUNT_AT_LOW_HEALTH_PERCENT = builder.defineInRange("count_at_low_percent", 180.0D, 0.0D, 500.0D);
        builder.comment("Number at mid health, in percent.");
        PARTICLE_COUNT_AT_MID_HEALTH_PERCENT = builder.defineInRange("count_at_mid_percent", 100.0D, 0.0D, 500.0D);
        builder.comment("Number at high health, in percent.");
        PARTICLE_COUNT_AT_HIGH_HEALTH_PERCENT = builder.defineInRange("count_at_high_percent", 55.0D, 0.0D, 500.0D);
        builder.pop();

        // Opens particle_scaling.damage, whose keys such as low_amount repeat those of
        // hit_spray.damage under another path.
        builder.comment("Size and number by the damage of the hit.").push("damage");
        builder.comment("Enable both damage curves.");
        // A single switch covers both the size and count damage curves, unlike the health section
        // with its two.
        PARTICLE_DAMAGE_SCALING_ENABLED = builder.define("enabled", true);
        builder.comment("Low point of the damage curve, in damage.");
        // Damage points default to 1, 4 and 7, higher than the hit spray's 0.5, 3 and 5.5, so the
        // two curves respond to different hits.
        PARTICLE_DAMAGE_LOW_AMOUNT = builder.defineInRange("low_amount", 1.0D, 0.0D, 10000.0D);
        builder.comment("Medium point of the damage curve, in damage.");
        PARTICLE_DAMAGE_MEDIUM_AMOUNT = builder.defineInRange("medium_amount", 4.0D, 0.0D, 10000.0D);
        builder.comment("High point of the damage curve, in damage.");
        PARTICLE_DAMAGE_HIGH_AMOUNT = builder.defineInRange("high_amount", 7.0D, 0.0D, 10000.0D);
        builder.comment("Size at low damage, in percent.");
        PARTICLE_SIZE_AT_LOW_DAMAGE_PERCENT = builder.defineInRange("size_at_low_percent", 80.0D, 0.0D, 500.0D);
        builder.comment("Size at medium damage, in percent.");
        PARTICLE_SIZE_AT_MEDIUM_DAMAGE_PERCENT = builder.defineInRange("size_at_medium_percent", 100.0D, 0.0D, 500.0D);
        builder.comment("Size at high damage, in percent.");
        PARTICLE_SIZE_AT_HIGH_DAMAGE_PERCENT = builder.defineInRange("size_at_high_percent", 120.0D, 0.0D, 500.0D);
        builder.comment("Number at low damage, in percent.");
        // Count at low damage defaults to only 15 percent, so a light hit by the option text
        // yields far fewer particles than a heavy one at 90.
        PARTICLE_COUNT_AT_LOW_DAMAGE_PERCENT = builder.defineInRange("count_at_low_percent", 15.0D, 0.0D, 500.0D);
        builder.comment("Number at medium damage, in percent.");
        PARTICLE_COUNT_AT_MEDIUM_DAMAGE_PERCENT = builder.defineInRange("count_at_medium_percent", 50.0D, 0.0D, 500.0D);
        builder.comment("Number at high damage, in percent.");
        PARTICLE_COUNT_AT_HIGH_DAMAGE_PERCENT = builder.defineInRange("count_at_high_percent", 90.0D, 0.0D, 500.0D);
        // The first pop closes particle_scaling.damage and the second particle_scaling, leaving
        // the builder at the root before build().
        builder.pop();
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * No instances; everything here is static.
     */
    private ModConfigurationClient() {
    }

    /**
     * The file name carries a subfolder, so the file is written at
     * config/extragore/general_blood_config.toml; the CLIENT type means Forge loads it only on the
     * client.
     */
    public static void registerConfig(ModLoadingContext context) {
        context.registerConfig(ModConfig.Type.CLIENT, SPEC, "extragore/general_blood_config.toml");
    }

    /** Called after every load, reload and edit of this config. */
    public static void configurationChanged() {
        // Only the count of changes matters; a cache that stored an earlier revision sees a
        // different number and rebuilds, whatever entry was edited.
        REVISION.incrementAndGet();
    }

    /**
     * Starts at 0 before any load; a cache recording this value knows it is current while the
     * number stays the same.
     */
    public static long configurationRevision() {
        return REVISION.get();
    }

    /**
     * Reads the chosen limit live; for example with the defaults this returns 2048 while shaders
     * are active and 4096 otherwise.
     */
    public static int getBloodParticleLimit(boolean shadersActive) {
        return (shadersActive ? SHADER_PARTICLE_LIMIT : PARTICLE_LIMIT).get();
    }

    public static float getWallSlideSpeedPerTick() {
        // Divides by 20 ticks per second: the default 0.1 gives 0.005 blocks per tick and the
        // maximum 2 gives 0.1.
        return (float) (WALL_SLIDE_SPEED.get() / 20.0D);
    }

    /**
     * These three getters return the private toggles unchanged; they add nothing but the access
     * path.
     */
    public static boolean isLiquidBloodExpansionEnabled() {
        return LIQUID_BLOOD_EXPANSION.get();
    }

    public static boolean isClottedShrinkingEnabled() {
        return CLOTTED_SHRINKING.get();
    }

    public static boolean isGroundEdgeContinuationEnabled() {
        return GROUND_EDGE_CONTINUATION.get();
    }
}
