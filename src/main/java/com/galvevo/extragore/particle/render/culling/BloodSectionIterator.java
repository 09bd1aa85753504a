/*
 * Collects up to 256 section indices from 0 to 255 as bytes and replays them once, in insertion
 * order, as unsigned ints. clear resets both the fill and read positions for reuse.
 */
package com.galvevo.extragore.particle.render.culling;

import java.util.NoSuchElementException;

import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

public final class BloodSectionIterator implements ByteIterator {
    private final byte[] sections = new byte[256];
    private int size, position;

    public void clear() { position = 0; size = 0; }

    public boolean add(int section) {
        if (section < 0 || section > 255 || size == sections.length) return false;
        sections[size++] = (byte) section; return true;
    }

    @Override public boolean hasNext() { return position < size; }

    @Override public int nextByteAsInt() { if (!hasNext()) throw new NoSuchElementException(); return Byte.toUnsignedInt(sections[position++]); }
}
