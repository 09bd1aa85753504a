// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** Reads the command line, sets Mixin up once per JVM and runs the session in a fresh game loader. */
public final class Launch {
    private static IMixinTransformer transformer;
    private static MixinEnvironment.Side side;
    private static List<String> configs;
    private static List<String> hostMods;

    private Launch() {
    }

    public static void run(PrintStream out, String[] args) throws Exception {
        boolean server = false;
        List<Path> mod = new ArrayList<>();
        List<String> with = new ArrayList<>();
        Path runDir = null, script = null;
        String mixinConfig = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> server = true;
                // Each flag that takes a value reads it with ++i, so a flag given last with no
                // value throws ArrayIndexOutOfBoundsException instead of the usage message below.
                case "--mod" -> mod.add(Path.of(args[++i]).toAbsolutePath());
                case "--run" -> runDir = Path.of(args[++i]).toAbsolutePath();
                case "--mixin.config" -> mixinConfig = args[++i];
                case "--with" -> with.addAll(List.of(args[++i].split(",")));
                default -> {
                    if (args[i].startsWith("--") || script != null) throw new IllegalArgumentException("Unknown argument " + args[i]);
                    script = Path.of(args[i]).toAbsolutePath();
                }
            }
        }
        if (mod.isEmpty() || runDir == null || script == null) {
            throw new IllegalArgumentException("Usage: standin.Client [--server] [--with embeddium[,oculus]] --mod <jar or folder>..."
                    + " --run <folder> [--mixin.config <name>] <script>");
        }
        // A --mixin.config list replaces the manifests entirely; with neither, the list is empty
        // and no Mixin configs are added.
        List<String> mixins = mixinConfig != null ? List.of(mixinConfig.split(",")) : manifestConfigs(mod);

        GameClassLoader loader = new GameClassLoader(mod, Launch.class.getClassLoader());
        loader.setTransformer(transformer(server ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT, mixins, with, loader));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // Discovery runs first and alone: Session's own loading already loads transformed classes.
            Class<?> discovery = Class.forName("standin.game.Discovery", true, loader);
            Object found = discovery.getMethod("find", List.class, Path.class, List.class).invoke(null, mod, runDir, with);
            Class.forName("standin.game.Session", true, loader)
                    .getMethod("run", PrintStream.class, boolean.class, discovery, Path.class)
                    .invoke(null, out, server, found, script);
        } catch (InvocationTargetException e) {
            // The session's own exception is rethrown unwrapped, but an Error or other
            // non-Exception cause stays wrapped in InvocationTargetException.
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        } finally {
            thread.setContextClassLoader(previous);
            loader.closeMod();
        }
    }

    /** The manifest's MixinConfigs of the first mod root that has a manifest. */
    private static List<String> manifestConfigs(List<Path> mod) throws IOException {
        for (Path root : mod) {
            Manifest manifest = null;
            if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    manifest = jar.getManifest();
                }
            } else if (Files.isRegularFile(root.resolve("META-INF/MANIFEST.MF"))) {
                try (InputStream in = Files.newInputStream(root.resolve("META-INF/MANIFEST.MF"))) {
                    manifest = new Manifest(in);
                }
            }
            String value = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
            if (value != null) return List.of(value.split(","));
        }
        return List.of();
    }

    /**
     * Mixin is set up on the first run: its configs, side and the host mods its config plugin saw hold
     * for the JVM's life, and later runs reuse the transformer with their own loader.
     */
    private static synchronized IMixinTransformer transformer(MixinEnvironment.Side runSide, List<String> runConfigs,
            List<String> runHostMods, GameClassLoader loader) {
        // The service's loader is switched before the reuse check, so a reused transformer loads
        // through this run's loader even when the check then throws.
        MixinService.loader = loader;
        if (transformer != null) {
            // Mixin's setup lasts for the whole JVM, so a later run with another side, config list
            // or --with list fails. Lists compare by order: "a,b" after "b,a" is refused.
            if (runSide != side || !runConfigs.equals(configs) || !runHostMods.equals(hostMods)) {
                throw new IllegalStateException("Mixin was set up for " + side + " " + configs + " with " + hostMods
                        + " in this JVM");
            }
            return transformer;
        }
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        for (String config : runConfigs) Mixins.addConfiguration(config.trim());
        MixinEnvironment.getDefaultEnvironment().setSide(runSide);
        MixinService.phase.accept(MixinEnvironment.Phase.DEFAULT);
        transformer = MixinService.factory.createTransformer();
        side = runSide;
        configs = runConfigs;
        hostMods = List.copyOf(runHostMods);
        return transformer;
    }
}
