// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    /**
     * Only these three registries exist here; Forge's ForgeRegistries holds many more.
     */
    public static final IForgeRegistry<Block> BLOCKS = create("block");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = create("entity_type");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = create("particle_type");

    private ForgeRegistries() {
    }

    private static <V> IForgeRegistry<V> create(String name) {
        return new ForgeRegistry<>(new MappedRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation(name))));
    }
}
