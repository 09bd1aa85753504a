/*
 * Sorts an entity into small, normal or large by the mean of its width and height. It also reports
 * how far that mean lies outside the 1.0 to 2.0 band.
 */
package com.galvevo.extragore.util;

import net.minecraft.world.entity.Entity;

public class EntitySizeUtil {
    public enum SizeCategory {
        SMALL,
        NORMAL,
        LARGE
    }

    public static class SizeInfo {
        public final SizeCategory category;
        public final float excess; // Отклонение размера от базового диапазона

        public SizeInfo(SizeCategory category, float excess) {
            this.category = category;
            this.excess = excess;
        }

        // Хелпер для создания SizeInfo
        public static SizeInfo calculateSizeInfo(float averageSize) {
            // Example: a mean of 0.6 gives SMALL with excess 0.4, and 2.5 gives LARGE with excess
            // 0.5. The bounds 1.0 and 2.0 count as NORMAL with excess 0.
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
