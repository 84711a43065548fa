// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState (plain, working).
package net.minecraft.world.level.block.state;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** A block with a value for each of its properties; equal blocks and values make equal states. */
public final class BlockState {
    private static final Map<ResourceLocation, Set<ResourceLocation>> BLOCK_TAGS = new HashMap<>();

    private final Block block;
    private final BlockBehaviour.Properties properties;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.properties = block.properties;
        this.values = Map.copyOf(values);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in "
                    + block);
        }
        return property.getValueClass().cast(value);
    }

    /**
     * This builds a new state each time, and states are equal when their values match. Minecraft
     * instead returns one shared instance from a table of neighbouring states, so there states
     * compare by identity.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in "
                    + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** The state this one becomes after its neighbour in {@code direction} changed. */
    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos,
            BlockPos neighborPos) {
        return block.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    /** A player uses this block with an empty hand (or an item that did nothing on it). */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Membership read from {@code data/<ns>/tags/block/<path>.json} on the classpath. */
    public boolean is(TagKey<Block> tag) {
        // Tags are read from JSON files on the classpath and cached for good, unlike Minecraft,
        // which binds tags from loaded data packs. A "#" entry pulls in the nested tag. The set is
        // cached before its file is read, so a tag that reaches itself stops instead of looping.
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        return key != null && tagMembers(tag.location()).contains(key);
    }

    public boolean isAir() {
        return properties.isAir;
    }

    public boolean canBeReplaced() {
        return properties.replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return properties.replaceable;
    }

    public boolean liquid() {
        return !getFluidState().isEmpty();
    }

    /** True for blocks that stop movement (everything but air and no-collision blocks). */
    public boolean blocksMotion() {
        // Only the collision flag decides this here, unlike Minecraft, which requires a solid
        // block and excludes a few blocks such as cobweb.
        return properties.hasCollision;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return properties.hasCollision && properties.canOcclude;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return properties.mapColor;
    }

    public FluidState getFluidState() {
        // This is always empty in this stub, so liquid() is always false. In Minecraft the block
        // supplies the fluid, such as water for a waterlogged state.
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values);
    }

    private static synchronized Set<ResourceLocation> tagMembers(ResourceLocation tag) {
        Set<ResourceLocation> cached = BLOCK_TAGS.get(tag);
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> members = new HashSet<>();
        BLOCK_TAGS.put(tag, members);
        String path = "data/" + tag.getNamespace() + "/tags/block/" + tag.getPath() + ".json";
        try (InputStream in = BlockState.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (JsonElement value : root.getAsJsonArray("values")) {
                    String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                            : value.getAsString();
                    if (id.startsWith("#")) {
                        members.addAll(tagMembers(ResourceLocation.parse(id.substring(1))));
                    } else {
                        members.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return members;
    }
}
