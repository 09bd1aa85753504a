// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(MobCategory category, float width, float height) {
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public MobCategory m_20674_() { return category; }

    public float width() { return width; }

    public float height() { return height; }
}
