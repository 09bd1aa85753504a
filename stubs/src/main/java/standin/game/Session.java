// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;

import net.irisshaders.iris.Iris;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModList;

/**
 * One run of the stand-in game: the window, the client, the mod loaded as Forge loads it, the first
 * resource reload, then the session script. A server start only loads the mod.
 */
public final class Session {
    private Session() {
    }

    public static void run(PrintStream out, boolean server, Discovery discovery, Path script) throws Exception {
        ModLoader loader = new ModLoader(discovery);
        if (server) {
            loader.construct(Dist.DEDICATED_SERVER);
            out.println("side: dedicated server");
            out.println("subscribers: " + loader.registered);
            return;
        }
        try (Window window = new Window(854, 480)) {
            Resources resources = new Resources();
            Minecraft minecraft = new Minecraft(resources, window.getWidth(), window.getHeight());
            loader.construct(Dist.CLIENT);
            // Oculus loads the pack its settings name as the game starts.
            if (ModList.get().isLoaded("oculus")) Iris.loadShaderpack();
            out.println("side: client");
            out.println("subscribers: " + loader.registered);
            List<PreparableReloadListener> listeners = new ArrayList<>();
            loader.postModBus(new RegisterClientReloadListenersEvent(listeners));
            List<ShaderInstance> shaders = new ArrayList<>();
            Callable<List<ShaderInstance>> reload = () -> reload(loader, minecraft, resources, listeners, shaders);
            reload.call();
            new Script(out, minecraft, new Frames(minecraft), reload).play(script);
        }
    }

    /**
     * The game's resource reload: the shaders registered anew, replacing (and closing) the loaded
     * ones; then each listener prepares on a worker, waits at the barrier until all have prepared,
     * then applies on the client thread; then the level renderer's allChanged. Returns the loaded
     * shaders.
     */
    private static List<ShaderInstance> reload(ModLoader loader, Minecraft minecraft, Resources resources,
            List<PreparableReloadListener> listeners, List<ShaderInstance> loaded) throws InterruptedException {
        List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();
        // The shader registration is posted before any listener runs here; in Forge it is posted
        // during the game renderer's own shader reload, which is one of the reload listeners.
        loader.postModBus(new RegisterShadersEvent(resources, shaders));
        for (Map.Entry<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) shader.getValue().accept(shader.getKey());
        loaded.forEach(ShaderInstance::close);
        loaded.clear();
        for (Map.Entry<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) loaded.add(shader.getKey());
        CompletableFuture<Void> prepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                if (waiting.decrementAndGet() == 0) prepared.complete(null);
                return prepared.thenApply(ignored -> value);
            }
        };
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            done.add(listener.m_5540_(barrier, resources, profiler, profiler, Util.m_183991_(), minecraft));
        }
        CompletableFuture<Void> all = CompletableFuture.allOf(done.toArray(CompletableFuture[]::new));
        // The calling thread only polls queued tasks until every listener has finished, whereas
        // the game keeps running its loop with the loading overlay drawn.
        while (!all.isDone()) {
            minecraft.runAllTasks();
            Thread.sleep(1);
        }
        all.join();
        // The reload ends with the level's sections built again.
        minecraft.f_91060_.allChanged();
        return loaded;
    }
}
