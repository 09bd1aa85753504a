// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/**
 * Forge's discovery of the mod file, run before any game class loads (so Mixin's config plugin finds
 * the loading mod list): the run folder, the ids in META-INF/mods.toml, and the @Mod and
 * @Mod.EventBusSubscriber classes read from the class files without loading them. It uses only
 * Forge's loading layer, which is not transformed.
 */
public final class Discovery {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** An @Mod.EventBusSubscriber class; sides are Dist names, an empty modId means the file's mod. */
    record Subscriber(String className, List<String> sides, String modId, boolean modBus) {
    }

    /** The stand-in host mods that are loaded too (embeddium, oculus); their files are the stand-in's own. */
    static final List<String> HOST_MODS = List.of("embeddium", "oculus");

    final List<String> modIds = new ArrayList<>();
    final List<String> hostMods = new ArrayList<>();
    final Map<String, String> modClasses = new LinkedHashMap<>();
    final List<Subscriber> subscribers = new ArrayList<>();

    private Discovery() {
    }

    public static Discovery find(List<Path> modRoots, Path runDir, List<String> with) throws IOException {
        FMLPaths.setGameDir(runDir);
        Discovery found = new Discovery();
        List<Path> roots = new ArrayList<>();
        for (Path root : modRoots) roots.add(Files.isDirectory(root) ? root : jar(root));
        Path toml = null;
        // Only the first root holding META-INF/mods.toml counts, and the mod file's root is the
        // folder two levels above that toml. Forge reads every mod file in the mods folder
        // instead.
        for (Path root : roots) if (toml == null && Files.isRegularFile(root.resolve("META-INF/mods.toml"))) toml = root.resolve("META-INF/mods.toml");
        if (toml == null) throw new IllegalArgumentException("No META-INF/mods.toml in " + modRoots);
        Config config;
        try (Reader reader = Files.newBufferedReader(toml)) {
            config = new TomlParser().parse(reader);
        }
        if (!"javafml".equals(config.get("modLoader"))) throw new IllegalArgumentException("Not a javafml mod: " + toml);
        for (Config mod : config.<List<Config>>get("mods")) found.modIds.add(mod.get("modId"));
        List<ModFileInfo> files = new ArrayList<>(List.of(new ModFileInfo(new ModFile(toml.getParent().getParent()), found.modIds)));
        for (String host : with) {
            if (!HOST_MODS.contains(host)) throw new IllegalArgumentException("Unknown host mod " + host + ", known: " + HOST_MODS);
            if (!found.hostMods.contains(host)) found.hostMods.add(host);
        }
        if (found.hostMods.contains("oculus") && !found.hostMods.contains("embeddium")) {
            throw new IllegalArgumentException("Oculus runs on Embeddium: --with embeddium,oculus");
        }
        // The stand-in's host mods live in the stand-in's own class folder or jar.
        if (!found.hostMods.isEmpty()) files.add(new ModFileInfo(new ModFile(standInRoot()), found.hostMods));
        LoadingModList.set(files);
        for (Path root : roots) found.scan(root);
        return found;
    }

    /** The folder or jar root that holds the stand-in's classes. */
    private static Path standInRoot() throws IOException {
        String self = "standin/game/Discovery.class";
        URL url = Discovery.class.getClassLoader().getParent().getResource(self);
        try {
            if (url.getProtocol().equals("jar")) {
                String file = url.toString().substring("jar:".length(), url.toString().indexOf("!/"));
                return jar(Path.of(URI.create(file)));
            }
            Path path = Path.of(url.toURI());
            for (int i = self.split("/").length; i > 0; i--) path = path.getParent();
            return path;
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static Path jar(Path file) throws IOException {
        URI uri = URI.create("jar:" + file.toUri());
        FileSystem system;
        try {
            system = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            system = FileSystems.getFileSystem(uri);
        }
        return system.getPath("/");
    }

    private void scan(Path root) throws IOException {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            ClassNode node = new ClassNode();
            try (InputStream in = Files.newInputStream(file)) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
            if (node.visibleAnnotations == null) continue;
            String name = node.name.replace('/', '.');
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (annotation.desc.equals(MOD)) modClasses.put((String) value(annotation, "value", null), name);
                if (annotation.desc.equals(SUBSCRIBER)) {
                    List<String> sides = new ArrayList<>(List.of("CLIENT", "DEDICATED_SERVER"));
                    List<?> values = (List<?>) value(annotation, "value", null);
                    if (values != null) sides.retainAll(values.stream().map(side -> ((String[]) side)[1]).toList());
                    String[] bus = (String[]) value(annotation, "bus", null);
                    subscribers.add(new Subscriber(name, sides, (String) value(annotation, "modid", ""),
                            bus != null && bus[1].equals("MOD")));
                }
            }
        }
    }

    private static Object value(AnnotationNode annotation, String key, Object fallback) {
        if (annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
            }
        }
        return fallback;
    }
}
