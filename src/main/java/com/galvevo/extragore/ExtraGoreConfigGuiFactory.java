/*
 * Supplies the Forge configuration screen for the extragore mod and keeps its config file pruned
 * and ordered. Opening the screen builds a list of category elements from the live Configuration,
 * after ModConfigurationClient removes obsolete entries and reorders properties, and GuiConfig
 * displays them. One change handler, registered at most once through a static flag, repeats the
 * same prune-and-order steps and saves the file whenever a change for this mod is reported. The
 * Configuration is fetched from ConfigManager by reflection, and each step copes with it being
 * absent.
 */
package com.galvevo.extragore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Config;
import net.minecraftforge.common.config.ConfigElement;
import net.minecraftforge.common.config.ConfigManager;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.client.config.GuiConfig;
import net.minecraftforge.fml.client.config.IConfigElement;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ExtraGoreConfigGuiFactory implements IModGuiFactory {
    /**
     * Static so the guard spans every factory instance; it is set before registering and never
     * cleared, so repeated calls never add a second handler.
     */
    private static boolean syncHandlerRegistered;

    // Forge calls this after mods are loaded so the GUI factory can register client-only hooks safely.
    @Override
    public void initialize(Minecraft minecraftInstance) {
        registerConfigSyncHandler();
    }

    @Override
    public boolean hasConfigGui() {
        return true;
    }

    @Override
    public GuiScreen createConfigGui(GuiScreen parentScreen) {
        // Registering here as well covers a screen opened before initialize has run; the flag
        // turns the repeat into a no-op.
        registerConfigSyncHandler();
        return new ExtraGoreConfigGui(parentScreen);
    }

    @Override
    public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return java.util.Collections.emptySet();
    }

    private static void registerConfigSyncHandler() {
        if (syncHandlerRegistered) {
            return;
        }

        syncHandlerRegistered = true;
        MinecraftForge.EVENT_BUS.register(new ConfigSyncHandler());
    }

    @Nonnull
    private static List<IConfigElement> buildOrderedConfigElements() {
        // Grab the raw config after syncing so categories and properties can be reordered
        // locally for display without changing how Forge stores or writes the config.
        Configuration configuration = getActiveConfiguration();
        // When the lookup finds nothing, one sync is tried in case it creates the Configuration,
        // then the lookup is repeated once.
        if (configuration == null) {
            ConfigManager.sync("extragore", Config.Type.INSTANCE);
            configuration = getActiveConfiguration();
        }

        if (configuration == null) {
            // With no Configuration the screen still opens, just with no entries.
            return Collections.emptyList();
        }

        boolean removedObsoleteEntries = ModConfigurationClient.removeObsoleteConfigEntries(configuration);
        ModConfigurationClient.applyGuiPropertyOrder(configuration);
        // Saving only when something was removed avoids rewriting the file merely for opening the
        // screen; the reorder alone stays in memory.
        if (removedObsoleteEntries) {
            configuration.save();
        }

        List<IConfigElement> elements = new ArrayList<IConfigElement>();
        // Categories appear in the order getTopLevelCategoryOrder gives, not the file's order;
        // listed names the file lacks are skipped.
        for (String categoryName : ModConfigurationClient.getTopLevelCategoryOrder()) {
            addCategoryElement(elements, configuration, categoryName);
        }

        return elements;
    }

    private static void addCategoryElement(@Nonnull List<IConfigElement> elements, @Nonnull Configuration configuration, @Nonnull String categoryName) {
        if (!configuration.hasCategory(categoryName)) {
            return;
        }

        ConfigElement element = new ConfigElement(configuration.getCategory(categoryName));
        if (!element.showInGui()) {
            return;
        }

        elements.add(element);
    }

    @Nullable
    private static Configuration getActiveConfiguration() {
        // The mod id and config id used here must match those given to GuiConfig below, or the
        // lookup and the screen refer to different configs.
        try {
            Method method = ConfigManager.class.getDeclaredMethod("getConfiguration", String.class, String.class);
            method.setAccessible(true);
            return (Configuration) method.invoke(null, "extragore", "extragore/general_blood_config");
        } catch (ReflectiveOperationException ignored) {
            // Any reflective failure comes back as null, which every caller treats as no
            // configuration.
            return null;
        }
    }

    private static final class ConfigSyncHandler {
        @SubscribeEvent
        public void onConfigChanged(@Nonnull ConfigChangedEvent.OnConfigChangedEvent event) {
            if (!"extragore".equals(event.getModID())) {
                return;
            }

            // Syncing can write the config file out in a different order.
            // Re-applying the local property order immediately after each change keeps
            // the file aligned with the in-game display order.
            ConfigManager.sync("extragore", Config.Type.INSTANCE);
            Configuration configuration = getActiveConfiguration();
            if (configuration != null) {
                ModConfigurationClient.removeObsoleteConfigEntries(configuration);
                ModConfigurationClient.applyGuiPropertyOrder(configuration);
                // Unlike the screen path, this saves on every change, so the reordered layout is
                // written to disk each time.
                configuration.save();
            }
        }
    }

    public static final class ExtraGoreConfigGui extends GuiConfig {
        public ExtraGoreConfigGui(GuiScreen parentScreen) {
            // The two false arguments mark no entry as needing a world or game restart; the title
            // comes from the config.extragore.client translation key.
            super(
                parentScreen,
                buildOrderedConfigElements(),
                "extragore",
                "extragore/general_blood_config",
                false,
                false,
                I18n.func_135052_a("config.extragore.client")
            );
        }
    }
}
