// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ComputeFovModifierEvent (plain, working).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted when the movement FOV modifier of the local player is computed. */
public class ComputeFovModifierEvent extends Event {
}
