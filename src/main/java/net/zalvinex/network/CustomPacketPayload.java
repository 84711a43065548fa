/*
 * Marks a network payload that reports its Type, which pairs the payload class with a
 * ResourceLocation id.
 */
package net.zalvinex.network;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Class<T> messageClass, ResourceLocation id) {
    }
}
