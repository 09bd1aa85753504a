// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.eventbus.api;

/** The base of every event; nothing in the stand-in or the mod cancels one. */
public class Event {
}
