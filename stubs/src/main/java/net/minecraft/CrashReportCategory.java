// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class CrashReportCategory {
    private final String title;
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public static void m_178950_(CrashReportCategory category, LevelHeightAccessor level, BlockPos pos, BlockState state) {
        if (state != null) category.setDetail("Block", state);
        // level is ignored here; the game formats the location using it.
        category.setDetail("Block location", pos);
    }

    public CrashReportCategory setDetail(String name, Object value) {
        entries.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("-- ").append(title).append(" --");
        entries.forEach((name, value) -> text.append("\n\t").append(name).append(": ").append(value));
        return text.toString();
    }
}
