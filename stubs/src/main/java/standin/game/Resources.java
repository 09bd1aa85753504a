// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The game's and the mods' resources: assets/<namespace>/<path> as the game loader finds them. */
final class Resources implements ResourceManager {
    @Override
    public InputStream m_215595_(ResourceLocation location) throws IOException {
        String name = "assets/" + location.getNamespace() + "/" + location.getPath();
        // Reads only from the class path; the game reads from its resource packs.
        InputStream in = Resources.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }
}
