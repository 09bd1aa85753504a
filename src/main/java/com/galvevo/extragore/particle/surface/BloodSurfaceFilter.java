/*
 * Turns configured block ids into a set of blocks and decides whether a block passes the
 * configured list mode. configure rebuilds the set only when the mode or the entries change, and
 * allows reads the mode and set that configure left behind.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.ModConfigurationClient;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Resolves the configured block list into blocks, ignoring invalid or unknown block ids. */
public final class BloodSurfaceFilter {
    private ModConfigurationClient.BlockListMode mode = ModConfigurationClient.BlockListMode.NONE;
    private List<? extends String> entries = List.of();
    /**
     * An identity set, so blocks are matched by reference rather than by equals.
     */
    private final Set<Block> blocks = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Returns true when the mode or the entries changed and the block set was rebuilt. */
    public boolean configure(ModConfigurationClient.BlockListMode replacementMode,
            List<? extends String> replacementEntries) {
        if (replacementMode == null) {
            replacementMode = ModConfigurationClient.BlockListMode.NONE;
        }
        if (replacementEntries == null) {
            replacementEntries = List.of();
        }
        // The nulls were normalized just above, so a null mode and list compare the same as NONE
        // with an empty list.
        if (mode == replacementMode && entries.equals(replacementEntries)) {
            return false;
        }
        mode = replacementMode;
        // List.copyOf keeps an immutable copy, so later edits to the caller's list cannot mask a
        // difference at the next comparison.
        entries = List.copyOf(replacementEntries);
        blocks.clear();
        for (String entry : entries) {
            // Entries are trimmed and lowercased with Locale.ROOT before parsing. Ids that
            // m_135820_ cannot parse, or that the block registry lacks, are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(entry.trim().toLowerCase(Locale.ROOT));
            Block block;
            if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)
                    || (block = ForgeRegistries.BLOCKS.getValue(id)) == null) {
                continue;
            }
            blocks.add(block);
        }
        return true;
    }

    public boolean allows(Block block) {
        // NONE allows every block, BLACKLIST allows blocks outside the set, and WHITELIST allows
        // only blocks inside it.
        return mode == ModConfigurationClient.BlockListMode.NONE
                || mode == ModConfigurationClient.BlockListMode.BLACKLIST && !blocks.contains(block)
                || mode == ModConfigurationClient.BlockListMode.WHITELIST && blocks.contains(block);
    }
}
