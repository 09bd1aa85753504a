/*
 * Classifies an entity as small, normal or large from the mean of its width and height values, and
 * reports how far that mean lies outside the normal band.
 */
package com.galvevo.extragore.event;

import net.minecraft.world.entity.Entity;

public class EntitySizeUtil {
    
    public enum SizeCategory {
        SMALL,
        NORMAL,
        LARGE
    }
    
    public static class SizeInfo {
        public final SizeCategory category;
        public final float excess;
        
        public SizeInfo(SizeCategory category, float excess) {
            this.category = category;
            this.excess = excess;
        }
        
        /**
         * The normal band is 1.0 to 2.0 inclusive, and excess is the distance past the nearer
         * bound: 0.6 gives SMALL with 0.4, 2.5 gives LARGE with 0.5, and exactly 2.0 stays NORMAL
         * with 0.
         */
        public static SizeInfo calculateSizeInfo(float averageSize) {
            if (averageSize < 1.0f) {
                return new SizeInfo(SizeCategory.SMALL, 1.0f - averageSize);
            } else if (averageSize > 2.0f) {
                return new SizeInfo(SizeCategory.LARGE, averageSize - 2.0f);
            } else {
                return new SizeInfo(SizeCategory.NORMAL, 0.0f);
            }
        }
    }
    
    public static SizeInfo getSizeInfo(Entity entity) {
        float width = entity.m_20205_();
        float height = entity.m_20206_();
        float averageSize = (width + height) / 2.0f;
        return SizeInfo.calculateSizeInfo(averageSize);
    }
}
