/*
 * Boots the mod's client configuration in a temporary game folder and checks a full cycle:
 * ConfigTracker writes general_blood_config.toml with defaults, ModConfigurationClient reads them
 * back, and a hand-edited file takes effect after reloadChanged. The order matters: the game
 * folder is set and a Minecraft instance exists before ClientProxy.initialize runs, and
 * loadConfigs must run before the file is read from disk. configurationRevision is sampled before
 * loading, after loading and after the reload, and each step must change it.
 */
package com.galvevo.extragore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.galvevo.extragore.proxy.ClientProxy;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigurationClientTest {
    @TempDir
    Path gameDir;

    @Test
    void clientConfigIsWrittenReadBackAndRevised() throws IOException {
        // Points FMLPaths.CONFIGDIR into the temp folder, so the written toml lands there.
        FMLPaths.setGameDir(gameDir);
        // The game makes its client before it loads the mod; the mod's profile listener needs it.
        if (Minecraft.m_91087_() == null) new Minecraft(location -> { throw new FileNotFoundException(location.toString()); }, 16, 16);
        // Makes a container with id extragore the active one while ClientProxy.initialize runs.
        ModLoadingContext.get().setActiveContainer(new ModContainer("extragore"));
        ClientProxy.initialize();

        long initial = ModConfigurationClient.configurationRevision();
        Path configDir = FMLPaths.CONFIGDIR.get();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
        Path file = configDir.resolve("extragore/general_blood_config.toml");
        String written = Files.readString(file, StandardCharsets.UTF_8);
        // The replace calls below rely on these exact default lines; if one were written
        // differently, replace would leave it unchanged and the later assertions would fail.
        assertTrue(written.contains("hide_blocks = 40.0"), written);
        assertTrue(written.contains("particle_limit = 4096"), written);
        assertEquals(40.0D, ModConfigurationClient.LOD_HIDE_BLOCKS.get());
        assertEquals(ModConfigurationClient.BlockListMode.NONE, ModConfigurationClient.WALL_BLOCK_LIST_MODE.get());
        long loaded = ModConfigurationClient.configurationRevision();
        assertNotEquals(initial, loaded);

        // Three text edits: hide_blocks 40.0 to 64.0, particle_limit 4096 to 99999, wall_mode NONE
        // to WHITELIST.
        Files.writeString(file, written.replace("hide_blocks = 40.0", "hide_blocks = 64.0")
                .replace("particle_limit = 4096", "particle_limit = 99999")
                .replace("wall_mode = \"NONE\"", "wall_mode = \"WHITELIST\""), StandardCharsets.UTF_8);
        ConfigTracker.INSTANCE.reloadChanged();
        assertEquals(64.0D, ModConfigurationClient.LOD_HIDE_BLOCKS.get());
        assertEquals(ModConfigurationClient.BlockListMode.WHITELIST, ModConfigurationClient.WALL_BLOCK_LIST_MODE.get());
        // Outside 1..8192 the spec puts the default back.
        assertEquals(4096, ModConfigurationClient.getBloodParticleLimit(false));
        // The reload must move the revision again.
        assertNotEquals(loaded, ModConfigurationClient.configurationRevision());
    }
}
