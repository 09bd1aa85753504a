// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.util.iterator;

/** Iterates unsigned byte values (0-255) without boxing. */
public interface ByteIterator {
    boolean hasNext();

    int nextByteAsInt();
}
