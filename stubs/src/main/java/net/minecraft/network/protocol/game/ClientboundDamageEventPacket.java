// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Entity ids of -1 mean no entity. */
public record ClientboundDamageEventPacket(int f_268504_, Holder<DamageType> sourceType, int sourceCauseId,
        int sourceDirectId, Optional<Vec3> sourcePosition) {
    /**
     * The game's packet resolves a numeric type id via the registry; this one holds the holder.
     */
    public DamageSource m_269591_(Level level) {
        Entity cause = level.m_6815_(sourceCauseId), direct = level.m_6815_(sourceDirectId);
        return sourcePosition.map(position -> new DamageSource(sourceType, position))
                .orElseGet(() -> new DamageSource(sourceType, direct, cause));
    }
}
