// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the game's and the mod's classes itself and passes them through Mixin; libraries, the JDK,
 * Mixin and the launcher come from the parent. The mod's roots are searched first for classes and
 * resources. Forge's loading layer and the stand-in's own game-side code are not transformed.
 */
public final class GameClassLoader extends ClassLoader {
    private static final String[] GAME = {"net.minecraft.", "com.mojang.", "net.minecraftforge.", "com.galvevo.",
            "net.irisshaders.", "me.jellysquid.", "org.embeddedt.", "standin.game."};
    private static final String[] UNTRANSFORMED = {"net.minecraftforge.fml.loading.", "standin.game."};

    private final URLClassLoader mod;
    private IMixinTransformer transformer;

    public GameClassLoader(List<Path> modRoots, ClassLoader parent) {
        super("game", parent);
        List<URL> urls = new ArrayList<>();
        for (Path root : modRoots) {
            try {
                urls.add(root.toUri().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(root.toString(), e);
            }
        }
        mod = new URLClassLoader(urls.toArray(URL[]::new), null);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                if (transformer != null && !starts(name, UNTRANSFORMED)) bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The untransformed bytes of a class this loader defines itself, or null for the parent's classes. */
    byte[] classBytes(String name) {
        String file = name.replace('.', '/') + ".class";
        URL url = mod.findResource(file);
        if (url == null && starts(name, GAME)) url = getParent().getResource(file);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = mod.findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls = Collections.list(mod.findResources(name));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }

    /** Closes the mod's files once the run is over. */
    void closeMod() throws IOException {
        mod.close();
    }

    private static boolean starts(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
