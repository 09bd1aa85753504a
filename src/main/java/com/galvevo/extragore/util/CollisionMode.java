package com.galvevo.extragore.util;

/**
 * Enum representing different collision modes for particles.
 */
public enum CollisionMode {
    BOUNCE,      // Particle bounces when it collides with an obstacle
    STUCK,       // Particle sticks when it collides with an obstacle
    /**
     * The server turns 30% of these into NONE; the rest spawn at half size.
     */
    MAGIC,         // Magic mode (30% chance for a particle not to collide)
    NONE          // Particle does not collide with obstacles
}
