// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the mod did, read from its public state by name (the stand-in is built without the mod): the
 * blood events it emitted, the blood alive, where it rests and its colours, the block entity draws
 * blood observed, the blood atlas uploads, the F3 line, with Oculus the shader pack and the adapter
 * the mod installed for it, and the open screen.
 */
final class Report {
    private Report() {
    }

    static void print(PrintStream out, Level level, int entities) throws ReflectiveOperationException {
        Class<?> damage = Class.forName("com.galvevo.extragore.event.BloodClientDamage");
        out.println("events emitted: " + damage.getMethod("emittedEvents").invoke(null));
        Object last = damage.getMethod("lastEvent").invoke(null);
        if (last != null) {
            out.println(String.format(Locale.ROOT, "last event: %s %s damage %.2f health %.2f/%.2f",
                    get(last, "entityType"), get(last, "kind"), (Float) get(last, "damage"),
                    (Float) get(last, "postHitHealth"), (Float) get(last, "maxHealth")));
        }
        Object blood = Class.forName("com.galvevo.extragore.particle.BloodParticleHandler").getMethod("simulation").invoke(null);
        int size = blood == null ? 0 : (Integer) get(blood, "size");
        Map<String, Integer> resting = new TreeMap<>(), colours = new TreeMap<>();
        for (int i = 0; i < size; i++) {
            String where = "falling";
            if ((Boolean) get(blood, "settled", i)) {
                where = (Boolean) get(blood, "wall", i) ? "wall" : block(level, (Double) get(blood, "x", i),
                        (Double) get(blood, "y", i) - 0.01D, (Double) get(blood, "z", i));
            }
            resting.merge(where, 1, Integer::sum);
            colours.merge(String.format(Locale.ROOT, "#%06X", (Integer) get(blood, "rgb", i)), 1, Integer::sum);
        }
        out.println("blood alive: " + size);
        out.println("blood resting: " + resting);
        out.println("blood colours: " + colours);
        Object collision = Class.forName("com.galvevo.extragore.particle.BloodParticleHandler").getMethod("collision").invoke(null);
        out.println("block entity draws observed: " + (collision == null ? 0 : get(get(collision, "models"), "rendererObservations")));
        out.println("blood atlas uploads: " + Class.forName("com.galvevo.extragore.particle.render.texture.BloodTextures")
                .getMethod("uploadCount").invoke(null));
        ArrayList<String> left = new ArrayList<>();
        left.add("P: 0. T: " + entities);
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left));
        out.println("f3: " + left.get(0));
        if (ModList.get().isLoaded("oculus")) {
            out.println("shader pack: " + Iris.getCurrentPackName() + (IrisApi.getInstance().isShaderPackInUse() ? " (in use)" : " (not in use)"));
            Object adapter = Class.forName("com.galvevo.extragore.compatibility.shader.common.ShaderAdapters").getMethod("current").invoke(null);
            out.println("shader adapter: " + get(adapter, "id"));
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    private static String block(Level level, double x, double y, double z) {
        BlockPos pos = new BlockPos.MutableBlockPos().m_122169_(x, y, z);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        return String.valueOf(id);
    }

    private static Object get(Object target, String name, Object... index) throws ReflectiveOperationException {
        Method method = index.length == 0 ? target.getClass().getMethod(name) : target.getClass().getMethod(name, int.class);
        return method.invoke(target, index);
    }
}
