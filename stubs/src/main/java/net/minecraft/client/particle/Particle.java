// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A client particle: position, previous position, motion, colour, age and lifetime. */
public abstract class Particle {
    /** level */
    protected final ClientLevel f_107208_;
    /** xo, yo, zo */
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    /** x, y, z */
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    /** xd, yd, zd */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** removed */
    protected boolean f_107220_;
    /** random */
    protected final RandomSource f_107223_ = RandomSource.create();
    /** age, lifetime */
    protected int f_107224_;
    protected int f_107225_;
    /** rCol, gCol, bCol, alpha */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = this.f_107209_ = x;
        this.f_107213_ = this.f_107210_ = y;
        this.f_107214_ = this.f_107211_ = z;
    }

    /** tick: ages the particle and moves it by its motion; it is removed at the end of its lifetime. */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) m_107274_();
        else m_6257_(f_107215_, f_107216_, f_107217_);
    }

    /** move: without collision against blocks */
    public void m_6257_(double dx, double dy, double dz) {
        f_107212_ += dx;
        f_107213_ += dy;
        f_107214_ += dz;
    }

    /** remove */
    public void m_107274_() {
        f_107220_ = true;
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();
}
