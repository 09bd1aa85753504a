// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity kept as plain fields: position, motion, rotation, flags and synced data. */
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    protected Vec3 position = Vec3.f_82478_;
    protected Vec3 deltaMovement = Vec3.f_82478_;
    protected float yRot;
    protected float xRot;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    protected boolean sprinting;
    protected boolean removed;
    protected Entity vehicle;

    public float f_19789_;
    public int f_19802_;
    public boolean f_19862_;
    public boolean f_19863_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level m_9236_() { return level; }

    public SynchedEntityData getEntityData() { return entityData; }

    /** An entity event sent by the server; a plain entity has none to apply. */
    public void handleEntityEvent(byte id) { }

    public EntityType<?> m_6095_() { return type; }

    /** Places the entity at its feet position. */
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    /** Yaw and pitch in degrees. */
    public void setRot(float yaw, float pitch) { yRot = yaw; xRot = pitch; }

    public int m_19879_() { return id; }

    public DamageSources m_269291_() { return level.damageSources(); }

    public boolean m_6084_() { return !removed; }

    public boolean m_5833_() { return false; }

    public float m_20205_() { return type.width(); }

    public float m_20206_() { return type.height(); }

    public Vec3 position() { return position; }

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    /** y at the given fraction of the height. */
    public double m_20227_(double scale) { return position.f_82480_ + m_20206_() * scale; }

    public double m_20188_() { return position.f_82480_ + getEyeHeight(); }

    /** Eyes at 85% of the height. */
    protected float getEyeHeight() { return m_20206_() * 0.85F; }

    public Vec3 m_20184_() { return deltaMovement; }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0D;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + m_20206_(), position.f_82481_ + half);
    }

    public float m_146908_() { return yRot; }

    /** Unit view vector from pitch and yaw in degrees (yaw 0 looks to +z). */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The block just below the feet. */
    public BlockPos m_20097_() {
        // Looks only 1e-5 below the feet, where Minecraft uses the block the entity stands on or
        // else looks 0.2 below, so results can differ near thin blocks and edges.
        return new BlockPos(Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82480_ - 1.0E-5D), Mth.m_14107_(position.f_82481_));
    }

    public boolean m_20096_() { return onGround; }

    public boolean m_20069_() { return wasTouchingWater; }

    public boolean m_20142_() { return sprinting; }

    public boolean m_20159_() { return vehicle != null; }
}
