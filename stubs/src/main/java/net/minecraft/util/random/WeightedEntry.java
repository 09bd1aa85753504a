// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.util.random;

public interface WeightedEntry {
    /**
     * An int; the game's entries return a Weight.
     */
    int weight();

    class Wrapper<T> implements WeightedEntry {
        private final T data;
        private final int weight;

        public Wrapper(T data, int weight) {
            this.data = data;
            this.weight = weight;
        }

        public T m_146310_() { return data; }

        @Override
        public int weight() { return weight; }
    }
}
