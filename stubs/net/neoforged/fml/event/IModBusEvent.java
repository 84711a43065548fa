// Stand-in for NeoForge 21.1's net.neoforged.fml.event.IModBusEvent (plain, working).
package net.neoforged.fml.event;

/** Marker of the events that travel on a mod's own bus. */
public interface IModBusEvent {
}
