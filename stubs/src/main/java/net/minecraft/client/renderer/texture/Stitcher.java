// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Packs sprites into one atlas of at most the given size: shelves filled tallest first, in the
 * smallest power-of-two square-or-wider atlas that holds them all.
 */
public class Stitcher<T extends Stitcher.Entry> {
    private final List<T> entries = new ArrayList<>();
    private final Map<T, int[]> positions = new IdentityHashMap<>();
    private final int maxWidth;
    private final int maxHeight;
    private int width;
    private int height;

    /** The mip level does not change the layout here: sprites are placed at any pixel. */
    public Stitcher(int maxWidth, int maxHeight, int mipLevel) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** registerSprite */
    public void m_246099_(T entry) {
        entries.add(entry);
    }

    /** stitch: places every registered sprite or throws StitcherException */
    public void m_118193_() {
        List<T> sorted = new ArrayList<>(entries);
        // Sprites equal in height and width keep their registration order; the game's stitcher
        // breaks such ties by name.
        sorted.sort(Comparator.<T>comparingInt(Entry::m_245330_).thenComparingInt(Entry::m_246492_).reversed());
        int widest = 1;
        for (T entry : sorted) widest = Math.max(widest, entry.m_246492_());
        int side = 1;
        while (side < widest) side <<= 1;
        for (; side <= maxWidth; side <<= 1) if (place(sorted, side)) return;
        throw new StitcherException(sorted.get(0));
    }

    /** Fills shelves of the given width; false when the atlas would grow past its limits. */
    private boolean place(List<T> sorted, int side) {
        positions.clear();
        int x = 0, y = 0, shelf = 0;
        for (T entry : sorted) {
            int w = entry.m_246492_(), h = entry.m_245330_();
            if (w > side) return false;
            if (x + w > side) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            positions.put(entry, new int[] {x, y});
            x += w;
            shelf = Math.max(shelf, h);
        }
        int used = y + shelf;
        int tall = 1;
        while (tall < used) tall <<= 1;
        if (tall > maxHeight) return false;
        width = side;
        height = Math.max(1, tall);
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Position {x, y} of a stitched entry. */
    public int[] position(T entry) {
        return positions.get(entry);
    }

    public interface Entry {
        /** width */
        int m_246492_();

        /** height */
        int m_245330_();

        /** name */
        ResourceLocation m_246162_();
    }
}
