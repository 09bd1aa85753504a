package com.galvevo.extragore;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.galvevo.extragore.util.CollisionMode;
import com.galvevo.extragore.util.WeightMode;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleConfiguration {
    private static final Map<String, CollisionMode> controlModeMap = new HashMap<>();
    private static final Map<String, WeightMode> weightModeMap = new HashMap<>();
    private static final Map<String, Color> entityColorMap = new HashMap<>();
    private static final String CONFIG_FILE_NAME = "extragore-property.toml";

    public static void initialize() {
        Path configFile = getConfigFilePath();
        processTomlConfig(configFile);
        updateRedColorGroup();
    }

    private static Path getConfigFilePath() {
        Path configPath = Paths.get(FMLPaths.CONFIGDIR.get().toString(), CONFIG_FILE_NAME);

        try {
            Files.createDirectories(configPath.getParent());
            if (Files.notExists(configPath)) {
                createDefaultConfigFile(configPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return configPath;
    }

    private static void processTomlConfig(Path configFile) {
        try {
            FileConfig config = FileConfig.of(configFile.toFile(), TomlFormat.instance());
            config.load();

            config.entrySet().stream()
                    .filter(entry -> entry.getValue() instanceof CommentedConfig)
                    .forEach(entry -> {
                        String groupName = entry.getKey();
                        CommentedConfig groupConfig = (CommentedConfig) entry.getValue();

                        if (isValidGroup(groupConfig)) {
                            String color = groupConfig.getOrElse("color", "");
                            List<String> entities = groupConfig.getOrElse("entities", Collections.emptyList());
                            String behavior = groupConfig.getOrElse("behavior", "STUCK");
                            CollisionMode collisionMode = determineMode(behavior);

                            String weight = groupConfig.getOrElse("weight", "LIGHT");
                            WeightMode weightMode = determineWeightMode(weight);

                            processTomlGroup(color, entities, collisionMode, weightMode);
                        } else {
                            System.out.println("Skipping invalid group: " + groupName);
                        }
                    });

            config.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isValidGroup(CommentedConfig groupConfig) {
        return groupConfig.contains("color") && groupConfig.contains("entities")
                && groupConfig.get("entities") instanceof List && !((List<?>) groupConfig.get("entities")).isEmpty()
                && groupConfig.contains("behavior") && groupConfig.contains("weight");
    }

    private static <T extends Enum<T>> T determineEnumValue(Class<T> enumType, String value, T defaultValue) {
        try {
            return Enum.valueOf(enumType, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            System.out.println("Invalid value: " + value + ", defaulting to " + defaultValue);
            return defaultValue;
        }
    }

    private static CollisionMode determineMode(String behavior) {
        return determineEnumValue(CollisionMode.class, behavior, CollisionMode.STUCK);
    }

    private static WeightMode determineWeightMode(String weight) {
        return determineEnumValue(WeightMode.class, weight, WeightMode.LIGHT);
    }

    private static void processTomlGroup(String color, List<String> entities, CollisionMode collision, WeightMode weight) {
        Optional.ofNullable(parseColor(color)).ifPresent(groupColor ->
                entities.stream()
                        .map(String::trim)
                        .map(entityId -> entityId.replaceAll("\\[|\\]|\"", ""))
                        .forEach(entityId -> {
                            entityColorMap.put(entityId, groupColor);
                            controlModeMap.put(entityId, collision);
                            weightModeMap.put(entityId, weight);
                        })
        );
    }

    private static void createDefaultConfigFile(Path configFile) {
        String defaultConfig =
                "# ExtraGore Particle Group Configuration\n" +
                "# ------------------------------------------------------\n" +
                "# This file enables the creation of custom blood particle properties for various entities.\n" +
                "# Begin by uniquely naming each property group to effectively manage different settings.\n\n" +
                "# Particle Behavior Options:\n" +
                "# - Bounce: The particle will bounce off surfaces like a solid object.\n" +
                "# - Stick: The particle will stick to walls and other surfaces.\n" +
                "# - Magic: Some particles will fall to the ground while the majority will fly up to the sky.\n" +
                "# - None: The particle won't have any special effects.\n\n" +
                "# Particle Weight Options:\n" +
                "# - Heavy: The particle will sink to the bottom when it's underwater.\n" +
                "# - Light: The particle will float up to the top of the water.\n\n" +
                "# Color Settings:\n" +
                "# Set an RGB color value to visually distinguish particles for various entities.\n\n" +
                "# How to Use:\n" +
                "# 1. Define a group with a name, including behavior, color and entities values.\n" +
                "# 2. Example:\n" +
                "#    [\"Color Group Name\"]\n" +
                "#    behavior = Choose from \"Stuck\", \"Bounce\" or \"None\"\n" +
                "#    color = \"R,G,B\"\n" +
                "#    entities = [\"entityID1\", \"entityID2\"]\n" +
                "# 3. You can modify or delete any predefined groups, except for the red group. The red group is " +
                   "non editable and serves only to show you unused entities which are compatible with different color " +
                   "groups.\n" +
                "# 4. Add your custom color groups under an already predefined group, except for the red one.\n" +
                "# 5. Ensure each color group has a unique name and is properly structured.\n\n" +
                "# Note: Incorrectly formatted lines or unrecognized entity IDs will be ignored.\n" +
                "# ------------------------------------------------------\n\n" +
                "[\"Violet Group\"]\n" +
                "behavior = \"Magic\"\n" +
                "weight = \"Light\"\n" +
                "color = \"128,0,128\"\n" +
                "entities = [\"minecraft:enderman\", \"minecraft:endermite\", \"minecraft:phantom\", \"minecraft:shulker\", "+
                "\"minecraft:silverfish\", \"minecraft:warden\", \"minecraft:ender_dragon\"]\n\n" +
                "[\"White Group\"]\n" +
                "behavior = \"Bounce\"\n" +
                "weight = \"Heavy\"\n" +
                "color = \"255,255,255\"\n" +
                "entities = [\"minecraft:skeleton\", \"minecraft:ghast\", \"minecraft:iron_golem\", \"minecraft:skeleton_horse\", "+
                "\"minecraft:snow_golem\", \"minecraft:stray\", \"minecraft:vex\", \"minecraft:wither_skeleton\", \"minecraft:allay\", "+
                "\"minecraft:wither\"]\n\n" +
                "[\"Green Group\"]\n" +
                "behavior = \"Stuck\"\n" +
                "weight = \"Light\"\n" +
                "color = \"0,255,0\"\n" +
                "entities = [\"minecraft:cave_spider\", \"minecraft:creeper\", \"minecraft:slime\", \"minecraft:spider\", \"minecraft:witch\"]\n\n"+
                "[\"Yellow Group\"]\n" +
                "behavior = \"Bounce\"\n" +
                "weight = \"Heavy\"\n" +
                "color = \"255,255,0\"\n" +
                "entities = [\"minecraft:blaze\", \"minecraft:magma_cube\", \"minecraft:strider\"]\n\n" +
                "[\"Blue Group\"]\n" +
                "behavior = \"None\"\n" +
                "weight = \"Light\"\n" +
                "color = \"0,0,255\"\n" +
                "entities = [\"minecraft:squid\", \"minecraft:elder_guardian\", \"minecraft:guardian\", \"minecraft:glow_squid\"]\n\n";

        try {
            Files.write(configFile, defaultConfig.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Color parseColor(String colorStr) {
        try {
            int[] rgb = Stream.of(colorStr.split(","))
                    .mapToInt(Integer::parseInt)
                    .toArray();
            return (rgb.length == 3) ? new Color(rgb[0], rgb[1], rgb[2]) : null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void updateRedColorGroup() {
        Set<String> allEntityIds = getAllEntitiesFromRegistry();
        Set<String> assignedEntities = new HashSet<>();
        Path configFile = getConfigFilePath();
        try {
            List<String> lines = Files.readAllLines(configFile);
            List<String> newLines = new ArrayList<>();
            boolean inRedGroup = false;
            boolean inEntities = false;

            // Drop the previously generated red group and collect the entity IDs used by the other groups
            for (String line : lines) {
                String trimmedLine = line.trim();
                if (trimmedLine.startsWith("# Auto generated red color group")) {
                    inRedGroup = true;
                } else if (inRedGroup && trimmedLine.endsWith("]")) {
                    inRedGroup = false;
                } else if (!inRedGroup) {
                    newLines.add(line);
                    if (line.contains("entities =") || inEntities) {
                        int end = line.indexOf(']');
                        String entityList = line.substring(line.indexOf('[') + 1, end < 0 ? line.length() : end);
                        inEntities = end < 0;
                        String[] entities = entityList.replaceAll("\"", "").split(",");
                        for (String entity : entities) {
                            assignedEntities.add(entity.trim());
                        }
                    }
                }
            }

            if (!inRedGroup) {
                newLines.add("# Auto generated red color group - do not edit. Use this as reference for unused " +
                        "entity IDs.");
                newLines.add("\"255,0,0\" = [");
                allEntityIds.stream()
                        .filter(id -> !assignedEntities.contains(id))
                        .filter(id -> {
                            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
                            return entityType != null && isEntityInRedGroup(entityType);
                        })
                        .forEach(id -> newLines.add("    \"" + id + "\","));

                // Remove the trailing comma from the last entry
                if (!newLines.get(newLines.size() - 1).endsWith("[")) {
                    String lastLine = newLines.get(newLines.size() - 1);
                    newLines.set(newLines.size() - 1, lastLine.substring(0, lastLine.length() - 1));
                }

                newLines.add("]");
            }

            Files.write(configFile, newLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isEntityInRedGroup(EntityType<?> entityType) {
        MobCategory classification = entityType.m_20674_();
        return classification == MobCategory.CREATURE ||
               classification == MobCategory.MONSTER ||
               classification == MobCategory.AXOLOTLS ||
               classification == MobCategory.WATER_CREATURE ||
               classification == MobCategory.WATER_AMBIENT ||
               classification == MobCategory.UNDERGROUND_WATER_CREATURE ||
               classification == MobCategory.AMBIENT;
    }

    private static Set<String> getAllEntitiesFromRegistry() {
        return ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .map(ResourceLocation::toString)
                .collect(Collectors.toSet());
    }

    public static Color getColorForEntity(LivingEntity entity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return Optional.ofNullable(entityId).map(ResourceLocation::toString)
                .map(id -> entityColorMap.getOrDefault(id, new Color(255, 0, 0)))
                .orElse(new Color(255, 0, 0));
    }

    public static CollisionMode getControlModeForEntity(LivingEntity entity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return Optional.ofNullable(entityId).map(ResourceLocation::toString)
                .map(id -> controlModeMap.getOrDefault(id, CollisionMode.STUCK))
                .orElse(CollisionMode.STUCK);
    }

    public static WeightMode getWeightModeForEntity(LivingEntity entity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return Optional.ofNullable(entityId).map(ResourceLocation::toString)
                .map(id -> weightModeMap.getOrDefault(id, WeightMode.LIGHT))
                .orElse(WeightMode.LIGHT);
    }
}
