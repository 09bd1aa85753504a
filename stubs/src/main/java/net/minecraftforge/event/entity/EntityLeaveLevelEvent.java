// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Posted when an entity is removed from a level. */
public class EntityLeaveLevelEvent extends EntityEvent {
    /**
     * No level is taken here, while Forge's event also holds the level.
     */
    public EntityLeaveLevelEvent(Entity entity) {
        super(entity);
    }
}
