// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Lacks the game's default getName, which gives the class's simple name.
 */
@FunctionalInterface
public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager resources, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor prepareExecutor, Executor applyExecutor);

    /** The point where the prepare stage hands its result to the apply stage. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T prepared);
    }
}
