// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfig;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge's loading of the discovered mods: each @Mod class constructed with its container as the
 * active one, its @Mod.EventBusSubscriber classes registered for the running side, then on a client
 * the CLIENT configs (Forge's own first) loaded from the run folder's config folder.
 */
final class ModLoader {
    final List<ModContainer> mods = new ArrayList<>();
    final List<String> registered = new ArrayList<>();
    private final Discovery discovery;

    private final ModContainer forge = new ModContainer("forge");

    /** Sets the mod list: the game, Forge, booklinggear, the host mods started with, and the discovered mods. */
    ModLoader(Discovery discovery) {
        this.discovery = discovery;
        for (String id : discovery.modIds) mods.add(new ModContainer(id));
        List<ModContainer> all = new ArrayList<>(List.of(new ModContainer("minecraft"), forge, new ModContainer("booklinggear")));
        for (String id : discovery.hostMods) all.add(new ModContainer(id));
        all.addAll(mods);
        ModList.set(all);
    }

    void construct(Dist dist) throws ReflectiveOperationException {
        FMLEnvironment.dist = dist;
        ModLoadingContext context = ModLoadingContext.get();
        if (dist == Dist.CLIENT) {
            context.setActiveContainer(forge);
            context.registerConfig(ModConfig.Type.CLIENT, ForgeConfig.clientSpec);
        }
        ClassLoader loader = ModLoader.class.getClassLoader();
        // Mods are constructed one after another in list order here, each with its subscribers
        // registered right after it; Forge constructs mods in parallel on its worker threads.
        for (ModContainer container : mods) {
            context.setActiveContainer(container);
            String modClass = discovery.modClasses.get(container.getModId());
            if (modClass == null) throw new IllegalStateException("No @Mod class for " + container.getModId());
            // A missing @Mod class or a failing constructor throws at once here and ends the run;
            // Forge gathers such failures and reports them together.
            Class.forName(modClass, true, loader).getConstructor().newInstance();
            for (Discovery.Subscriber subscriber : discovery.subscribers) {
                String owner = subscriber.modId().isEmpty() ? mods.get(0).getModId() : subscriber.modId();
                if (!owner.equals(container.getModId()) || !subscriber.sides().contains(dist.name())) continue;
                IEventBus bus = subscriber.modBus() ? container.getEventBus() : MinecraftForge.EVENT_BUS;
                bus.register(Class.forName(subscriber.className(), true, loader));
                registered.add(subscriber.className() + (subscriber.modBus() ? " (mod bus)" : ""));
            }
        }
        context.setActiveContainer(null);
        if (dist == Dist.CLIENT) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    /** Posts an event on every mod's own bus. */
    void postModBus(Event event) {
        for (ModContainer container : mods) container.getEventBus().post(event);
    }
}
