// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.viewport;

/** The camera position in world coordinates. */
public class CameraTransform {
    /**
     * Embeddium also splits each coordinate into integer and fraction fields, but this stub keeps
     * only the doubles.
     */
    public final double x;
    public final double y;
    public final double z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
