// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A Class registers its static @SubscribeEvent methods, any other object its instance
     * @SubscribeEvent methods. Each such method takes exactly one Event parameter.
     */
    void register(Object target);

    /** The event type is resolved from the lambda or method reference. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /**
     * This returns nothing, while Forge's post returns whether the event was cancelled.
     */
    void post(Event event);
}
