// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataAccessor (plain, working).
package net.minecraft.network.syncher;

/** The key of one synched entity field: an id unique within the entity class and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
