// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        return new JavaRandom(seed);
    }

    void m_188584_(long seed);

    long m_188505_();

    /** Backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void m_188584_(long seed) { random.setSeed(seed); }

        @Override
        public long m_188505_() { return random.nextLong(); }
    }
}
