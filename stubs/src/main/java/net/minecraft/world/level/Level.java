// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A level kept as plain maps: block states, block entities and light by packed position, loaded
 * chunks by packed chunk position, entities by id. Unset positions hold air; unset light is 0 for
 * block light and 15 for sky light.
 */
public abstract class Level implements LevelAccessor {
    public final boolean f_46443_;
    /** Seeded the same in every level, so a session script plays out the same on every run. */
    public final RandomSource f_46441_ = RandomSource.m_216335_(0L);

    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final Holder<Biome> biome;
    private final DamageSources damageSources;
    protected long gameTime;
    protected final Long2ObjectOpenHashMap<BlockState> blockStates = new Long2ObjectOpenHashMap<>();
    protected final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    protected final LongOpenHashSet loadedChunks = new LongOpenHashSet();
    protected final Int2ObjectOpenHashMap<Entity> entities = new Int2ObjectOpenHashMap<>();
    protected final Long2IntOpenHashMap blockLight = new Long2IntOpenHashMap();
    protected final Long2IntOpenHashMap skyLight = new Long2IntOpenHashMap();

    protected Level(boolean clientSide, ResourceKey<Level> dimension, int minBuildHeight, int height,
            Holder<Biome> biome, DamageSources damageSources) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = minBuildHeight + height;
        this.biome = biome;
        this.damageSources = damageSources;
        this.skyLight.defaultReturnValue(15);
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public long m_46467_() { return gameTime; }

    public DamageSources damageSources() { return damageSources; }

    @Nullable
    public Entity m_6815_(int id) { return entities.get(id); }

    /** Adds the entity under its id; the way a stand-in level is filled. */
    public void addEntity(Entity entity) { entities.put(entity.m_19879_(), entity); }

    @Override
    public int m_141937_() { return minBuildHeight; }

    @Override
    public int m_151558_() { return maxBuildHeight; }

    /** Whether the chunk holding the position is loaded. */
    public boolean m_46749_(BlockPos pos) {
        // Ignores y, where Minecraft answers false for any position outside the build height.
        return loadedChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blockStates.get(pos.m_121878_());
        // Unset positions give this default state at any y, where Minecraft returns void air
        // outside the build height.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Puts a state at a position and loads its chunk; the way a stand-in level is built. */
    public void setBlockState(BlockPos pos, BlockState state) {
        blockStates.put(pos.m_121878_(), state);
        loadedChunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * A block change: the old state's block entity is removed, the new state's block makes its own.
     * False when the state is already there. Mixins hook this method by name.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Flags and recursionLeft are ignored: unlike Minecraft, there is no build-height check,
        // neighbour or shape update, lighting or client sync.
        if (m_8055_(pos) == state) return false;
        // The block entity is always replaced, even when the new state keeps the same block, where
        // Minecraft keeps it for the same block and only updates its state.
        BlockEntity old = blockEntities.remove(pos.m_121878_());
        if (old != null) old.setRemoved();
        setBlockState(pos, state);
        if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity entity = block.newBlockEntity(pos, state);
            entity.setLevel(this);
            blockEntities.put(pos.m_121878_(), entity);
        }
        return true;
    }

    /** The block at the position handles the event if it is still the given block. */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = m_8055_(pos);
        // Runs at once, where a Minecraft server level queues the event, runs it later in the tick
        // and checks the block then.
        if (state.m_60734_() == block) block.triggerEvent(state, this, pos, id, param);
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    /** The level's block entities, for the renderer. */
    public Iterable<BlockEntity> loadedBlockEntities() { return blockEntities.values(); }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return (layer == LightLayer.SKY ? skyLight : blockLight).get(pos.m_121878_());
    }

    /**
     * One biome for every position.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }
}
