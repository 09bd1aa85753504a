/*
 * Picks a particle colour for a living entity by looking up its entity type's registry id in the
 * configured id lists, falling back to red when no list matches or the type has no registry key.
 */
package com.galvevo.extragore.particle;

import com.galvevo.extragore.ModConfiguration;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleColorManager {
    
    private static final Color RED_COLOR = new Color(255, 0, 0);
    private static final Color VIOLET_COLOR = new Color(43, 13, 108);
    private static final Color WHITE_COLOR = new Color(255, 255, 255);
    private static final Color BLUE_COLOR = new Color(55, 84, 118);
    private static final Color GREEN_COLOR = new Color(46, 227, 46);
    private static final Color YELLOW_COLOR = new Color(255, 251, 0);
    
    public static Color getColorForEntity(LivingEntity entity) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());

        if (entityId != null) {
            // The lists are compared against this namespace:path string, so configured entries
            // must use that exact form to match.
            String entityIdStr = entityId.toString();

            // The lists are checked in a fixed order, so an id that appears in several lists gets
            // the first match: violet wins over white, white over blue, and so on down to yellow.
            if (ModConfiguration.VIOLET_ENTITY_IDS.get().contains(entityIdStr)) {
                return VIOLET_COLOR;
            } else if (ModConfiguration.WHITE_ENTITY_IDS.get().contains(entityIdStr)) {
                return WHITE_COLOR;
            } else if (ModConfiguration.BLUE_ENTITY_IDS.get().contains(entityIdStr)) {
                return BLUE_COLOR;
            } else if (ModConfiguration.GREEN_ENTITY_IDS.get().contains(entityIdStr)) {
                return GREEN_COLOR;
            } else if (ModConfiguration.YELLOW_ENTITY_IDS.get().contains(entityIdStr)) {
                return YELLOW_COLOR;
            }
            
        }
        
        return RED_COLOR;
    }
}
