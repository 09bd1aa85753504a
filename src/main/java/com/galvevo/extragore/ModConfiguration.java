/*
 * Defines the client-side blood particle settings as a single ForgeConfigSpec. The static block
 * builds three sections (entity filtering, particle size and count, particle variant) and keeps
 * each entry's handle in a public static field that other code reads with get(). The spec is
 * complete only once that block finishes. registerConfig then attaches it as a CLIENT config so
 * the values are loaded from the file.
 */
package com.galvevo.extragore;

import com.galvevo.extragore.util.BloodParticleVariant;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class ModConfiguration {
    public static final ForgeConfigSpec SPEC;

    /**
     * ONLY_PLAYER and ONLY_MOBS are read only when BOTH is false, because HurtEvent checks BOTH
     * first and skips the other two when it is true.
     */
    public static final BooleanValue ONLY_PLAYER;
    public static final BooleanValue ONLY_MOBS;
    public static final BooleanValue BOTH;
    /**
     * Entries are matched exactly against an entity type's id string such as "minecraft:wither";
     * the element validator accepts only String values.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLISTED_ENTITY_IDS;
    public static final ForgeConfigSpec.EnumValue<BloodParticleVariant> BLOOD_PARTICLE_VARIANT;

    /**
     * The scales and amplifiers use plain define with no range, so any double, including zero or a
     * negative, reaches the particle sizing in HurtEvent unchanged.
     */
    public static final ConfigValue<Double> SMALL_SCALE;
    public static final ConfigValue<Double> NORMAL_SCALE;
    public static final ConfigValue<Double> LARGE_SCALE;
    public static final IntValue AGE;
    public static final IntValue MAX_PARTICLE_COUNT;
    public static final IntValue MIN_PARTICLE_COUNT;
    public static final ConfigValue<Double> SPREAD;
    public static final ConfigValue<Double> SMALL_AMPLIFIER;
    public static final ConfigValue<Double> LARGE_AMPLIFIER;
    public static final ConfigValue<Double> NORMAL_AMPLIFIER;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Each push opens a named section of the config file, and each is paired with a pop before
        // the next push so the sections stay siblings rather than nesting.
        builder.push("Functionality Handler");

        builder.comment("Enable blood particle effect for players only.");
        ONLY_PLAYER = builder.define("Only_Player", false);

        builder.comment("Enable blood particle effect for mobs only.");
        ONLY_MOBS = builder.define("Only_Mobs", false);

        builder.comment("Enable blood particle effect for both players and mobs, overriding other settings.");
        BOTH = builder.define("Both", true);

        builder.comment("Entity list which will be blacklisted from getting any particle effects.");
        BLACKLISTED_ENTITY_IDS = builder.defineList("Blacklisted_Entity",
                Arrays.asList("minecraft:ender_dragon", "minecraft:wither"), o -> o instanceof String);

        builder.pop();
        builder.push("Particle Configuration");

        builder.comment(
                "Define the particle's lifetime before it disappears in ticks. The fade effect is applied during the final third of the specified duration.",
                "Example: If the lifetime is set to 120 ticks, fading will start at the 80th tick (120/3 = 40, 40 x 2 = 80).");
        // Bounded to 5 through 2000 ticks by defineInRange; the default of 120 is the value used
        // in the comment's example.
        AGE = builder.defineInRange("Lifetime", 120, 5, 2000);

        builder.comment("Small scale represents the size of particles with entities smaller than the player.");
        SMALL_SCALE = builder.define("Small_Scale", 0.015);
        builder.comment("Normal scale represents the size of particles for entities nearly equal to the size of the player or with a slight size difference.");
        NORMAL_SCALE = builder.define("Normal_Scale", 0.060);
        builder.comment("Large scale represents the size of particles for entities larger than the player.");
        LARGE_SCALE = builder.define("Large_Scale", 0.120);

        builder.comment("Define the maximum value of the particle amount that will be dropped once the health falls below 50%.");
        // HurtEvent computes the count as max - (int)(healthFraction * max), floored at the
        // minimum; with max 5 at 40% health that is 5 - 2 = 3. Neither range stops the minimum
        // from exceeding the maximum.
        MAX_PARTICLE_COUNT = builder.defineInRange("Max_Particle_Count", 5, 1, 50);
        builder.comment("Define the minimum value of the particle amount that will be dropped at full health.");
        MIN_PARTICLE_COUNT = builder.defineInRange("Min_Particle_Count", 1, 1, 50);

        builder.comment("Small amplifier represents the size multiplier for the small scale value.");
        // Each amplifier times its scale gives the upper bound of the random size range; for small
        // entities that is 0.015 * 6.0 = 0.09.
        SMALL_AMPLIFIER = builder.define("Small_Amplifier", 6.0);
        builder.comment("Large amplifier represents the size multiplier for the large scale value.");
        LARGE_AMPLIFIER = builder.define("Large_Amplifier", 4.0);
        builder.comment("Normal amplifier represents the size multiplier for the normal scale value.");
        NORMAL_AMPLIFIER = builder.define("Normal_Amplifier", 3.0);

        builder.comment("Defines the spread quality of the particles on the damage impact.");
        // Multiplies the random per-particle velocity components in HurtEvent, so 0.15 keeps
        // horizontal speeds within ±0.075.
        SPREAD = builder.define("Spread", 0.15);

        builder.pop();
        builder.push("Particle Variant");
        BLOOD_PARTICLE_VARIANT = builder.defineEnum("Blood_Particle_Variant", BloodParticleVariant.GORE);

        builder.pop();
        SPEC = builder.build();
    }

    public static void registerConfig() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC);
    }
}
