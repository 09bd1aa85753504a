/*
 * Client-only contract that exposes a particle's position and horizontal motion, so liquid code
 * can move it and change its X and Z velocity.
 */
package com.galvevo.extragore.particle.state.liquid;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public interface BloodLiquidParticle
{
    double getPosX();
    double getPosY();
    double getPosZ();
    void moveParticle(double x, double y, double z);
    double getMotionX();
    double getMotionZ();
    void setMotionX(double motionX);
    void setMotionZ(double motionZ);
}
