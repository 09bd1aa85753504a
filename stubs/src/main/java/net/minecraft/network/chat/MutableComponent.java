// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.chat;

/** A translatable text kept as its translation key ("" for the empty text). */
public class MutableComponent implements Component {
    private final String key;

    public MutableComponent(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return "translation{key='" + key + "'}"; }
}
