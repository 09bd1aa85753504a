// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Gives the drawing order of primitives from their centroids. */
@FunctionalInterface
public interface VertexSorting {
    int[] sort(Vector3f[] centroids);
}
