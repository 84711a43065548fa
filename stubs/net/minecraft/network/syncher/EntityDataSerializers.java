// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializers (plain, working).
package net.minecraft.network.syncher;

/**
 * Bare markers here; Minecraft's serializers also carry network codecs.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };
}
