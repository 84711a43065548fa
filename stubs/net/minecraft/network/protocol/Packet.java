// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.Packet (plain, working).
package net.minecraft.network.protocol;

/** A vanilla game packet; {@code T} is the kind of listener that receives it. */
public interface Packet<T> {
    /** Runs the packet on the receiving side; a packet the stand-in's client does not act on does nothing. */
    default void handle(T handler) {
    }
}
