// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.core;

/** A registry of values; ResourceKeys name one. The stand-in's registries are MappedRegistry. */
public interface Registry<T> extends Iterable<T> {
}
