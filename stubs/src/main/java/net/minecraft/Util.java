// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Unbounded, unlike the game's sized worker pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {}

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
