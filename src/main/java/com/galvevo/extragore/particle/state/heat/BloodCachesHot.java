/*
 * Tracks an on/off flag and a whitelist-mode block filter; a block counts as hot only while the
 * flag is set and the filter allows it.
 */
package com.galvevo.extragore.particle.state.heat;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.particle.surface.BloodSurfaceFilter;

import java.util.List;

import net.minecraft.world.level.block.Block;

public final class BloodCachesHot
{
	private final BloodSurfaceFilter		filter	= new BloodSurfaceFilter();
	private boolean							enabled;

	public boolean configure(final boolean enabled, final List<? extends String> entries)
	{
		final boolean changed = this.enabled != enabled;
		this.enabled = enabled;
		// The filter is configured before the flag result is combined, so it is always updated.
		// Returns true if the flag changed or the filter reports true.
		return this.filter.configure(ModConfigurationClient.BlockListMode.WHITELIST, entries) || changed;
	}

	public boolean contains(final Block block)
	{
		return this.enabled && this.filter.allows(block);
	}

	public boolean enabled()
	{
		return this.enabled;
	}
}
