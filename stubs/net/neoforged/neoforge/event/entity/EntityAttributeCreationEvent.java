// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent (plain, working).
package net.neoforged.neoforge.event.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once the registries are filled; each put becomes the entity type's default attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Set<EntityType<?>> seen = new HashSet<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (!seen.add(entity)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        }
        DefaultAttributes.put(entity, map);
    }
}
