package com.galvevo.extragore.util;

import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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

public class ParticleColorManager {

    private static final Map<String, Color> entityColorMap = new HashMap<>();
    private static final String CONFIG_FILE_NAME = "extragore-colors.toml";

    // initialize color map from toml config file and regenerate the red entity group
    public static void initialize() {

        Path configFile = getConfigFilePath();

        processTomlConfig(configFile);
        updateRedColorGroup();
    }

    // get toml config path, creating a default file if missing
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

    //process config
    private static void processTomlConfig(Path configFile) {
        try {
            FileConfig config = FileConfig.of(configFile.toFile(), TomlFormat.instance());

            config.load();
            config.entrySet().forEach(entry -> processTomlEntry(entry.getKey(), entry.getValue()));
            config.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //add entries to colormap
    private static void processTomlEntry(String key, Object value) {
        Optional.ofNullable(parseColor(key))
                .ifPresent(color -> Stream.of(value.toString().split(","))
                        .map(String::trim)
                        .map(entityId -> entityId.replaceAll("\\[|\\]|\"", ""))
                        .forEach(entityId -> entityColorMap.put(entityId, color)));
    }

    // write default config file
    private static void createDefaultConfigFile(Path configFile) {
        final String defaultConfig =
                "# ExtraGore Particle Color Manager Configuration\n" +
                        "# ------------------------------------------------------\n" +
                        "# This file allows you to assign custom blood particle colors to Minecraft entities.\n" +
                        "# Colors are defined using the RGB format and can be applied to both vanilla and modded entities.\n" +
                        "\n" +
                        "# How to Use:\n" +
                        "# 1. Define a color using RGB values: \"R,G,B\".\n" +
                        "# 2. Assign the color value to entities by listing their IDs in brackets.\n" +
                        "# 3. Example: \"102,205,170\" = [\"minecraft:turtle\", \"minecraft:parrot\"]\n" +
                        "# 4. You can modify or delete any predefined groups except the red one.\n" +
                        "# 5. Feel free to add your custom color groups in the \"Custom Color Groups\" section.\n" +
                        "\n" +
                        "# Note: Incorrectly formatted lines or unrecognized entity IDs will be ignored.\n" +
                        "# ------------------------------------------------------\n" +
                        "\n" +
                        "# Violet Color Group (128,0,128)\n" +
                        "\"128,0,128\" = [\"minecraft:enderman\", \"minecraft:endermite\", \"minecraft:phantom\", \"minecraft:shulker\", \"minecraft:silverfish\", \"minecraft:warden\"]\n" +
                        "\n" +
                        "# White Color Group (255,255,255)\n" +
                        "\"255,255,255\" = [\"minecraft:skeleton\", \"minecraft:ghast\", \"minecraft:iron_golem\", \"minecraft:skeleton_horse\", \"minecraft:snow_golem\", \"minecraft:stray\", \"minecraft:vex\", \"minecraft:wither_skeleton\", \"minecraft:allay\"]\n" +
                        "\n" +
                        "# Green Color Group (0,255,0)\n" +
                        "\"0,255,0\" = [\"minecraft:cave_spider\", \"minecraft:creeper\", \"minecraft:slime\", \"minecraft:spider\", \"minecraft:witch\"]\n" +
                        "\n" +
                        "# Yellow Color Group (255,255,0)\n" +
                        "\"255,255,0\" = [\"minecraft:blaze\", \"minecraft:magma_cube\", \"minecraft:strider\"]\n" +
                        "\n" +
                        "# Blue Color Group (0,0,255)\n" +
                        "\"0,0,255\" = [\"minecraft:squid\", \"minecraft:elder_guardian\", \"minecraft:guardian\", \"minecraft:glow_squid\"]\n" +
                        "\n" +
                        "# ------------------------------------------------------\n" +
                        "# Custom Color Groups\n" +
                        "# Add your custom color definitions here following the above format.\n" +
                        "# Example: \"YourColor\" = [\"entity1\", \"entity2\"]\n" +
                        "\n" +
                        "# ------------------------------------------------------\n";

        try {
            Files.write(configFile, defaultConfig.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // get color
    private static Color parseColor(String colorStr) {
        try {
            int[] rgb = Stream.of(colorStr.replace("\"", "").split(","))
                    .mapToInt(Integer::parseInt)
                    .toArray();
            return rgb.length == 3 ? new Color(rgb[0], rgb[1], rgb[2]) : null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    // get entity color
    public static Color getColorForEntity(LivingEntity entity) {
        final ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return Optional.ofNullable(entityId)
                .map(ResourceLocation::toString)
                .map(id -> entityColorMap.getOrDefault(id, new Color(255, 0, 0)))
                .orElse(new Color(255, 0, 0));
    }

    //update the red color group at every initialization
    private static void updateRedColorGroup() {
        final Set<String> allEntityIds = getAllEntitiesFromRegistry();
        final Set<String> assignedEntities = new HashSet<>();
        final Path configFile = getConfigFilePath();

        try {
            List<String> lines = Files.readAllLines(configFile);
            boolean foundRedGroupStart = false;

            for (int i = 0; i < lines.size();) {
                final String line = lines.get(i).trim();

                if (line.startsWith("# Auto generated red color group") || line.startsWith("\"255,0,0\"")) {
                    foundRedGroupStart = true;
                    lines.remove(i);
                }
                else if (foundRedGroupStart) {
                    if (line.endsWith("]")) {
                        lines.remove(i);
                        foundRedGroupStart = false;
                    } else {
                        lines.remove(i);
                    }
                }
                else if (!foundRedGroupStart && line.matches("\"\\d+,\\d+,\\d+\" = \\[.*\\]")) {
                    String[] parts = line.split(" = ");
                    String[] entities = parts[1].trim()
                        .replaceAll("\\[|\\]|\"", "")
                        .split(",");

                    for (String entity : entities) {
                        assignedEntities.add(entity.trim());
                    }
                    i++;
                }
                else {
                    i++;
                }
            }

            if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) {
                lines.add("");
                lines.add("");
            }

            lines.add("# Auto generated red color group - do not edit. Use this as reference for unused entity IDs.");
            final String redColorGroupStart = "\"255,0,0\" = [";
            lines.add(redColorGroupStart);

            allEntityIds.stream()
                .filter(id -> !assignedEntities.contains(id))
                .filter(id -> {
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
                return entityType != null && isEntityInRedGroup(entityType);
                })
                .forEach(id -> lines.add("    \"" + id + "\","));

            if (!lines.get(lines.size() - 1).equals(redColorGroupStart)) {
                String lastLine = lines.get(lines.size() - 1);
                lines.set(lines.size() - 1, lastLine.substring(0, lastLine.length() - 1));
            }
            lines.add("]");

            Files.write(configFile, lines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // check if entitytype is in red group (mob category) whitelist
    private static boolean isEntityInRedGroup(EntityType<?> entityType) {
        MobCategory classification = entityType.m_20674_();
        return classification == MobCategory.CREATURE || classification == MobCategory.MONSTER || classification == MobCategory.AXOLOTLS
                || classification == MobCategory.WATER_CREATURE || classification == MobCategory.WATER_AMBIENT || classification == MobCategory.UNDERGROUND_WATER_CREATURE || classification == MobCategory.AMBIENT;
    }

    // get all entities from registry as a strings
    private static Set<String> getAllEntitiesFromRegistry() {
        return ForgeRegistries.ENTITY_TYPES.getKeys()
                .stream()
                .map(ResourceLocation::toString)
                .collect(Collectors.toSet());
    }
}
