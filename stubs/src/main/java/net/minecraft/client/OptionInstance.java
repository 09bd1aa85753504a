// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    public void set(T value) {
        // Stores any value unchecked, unlike the game's set.
        this.value = value;
    }
}
