// Stand-in for Minecraft 1.21.1's net.minecraft.tags.BlockTags (plain, working).
package net.minecraft.tags;

import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * The member names are written in code here, while Minecraft's tag key holds only an id and
     * gets its blocks from data pack tag files.
     */
    public static final TagKey<Block> LOGS = TagKey.vanilla(Registries.BLOCK, "logs", Stream.concat(
            TagKey.woods().stream().flatMap(wood -> Stream.of(wood + "_log", wood + "_wood",
                    "stripped_" + wood + "_log", "stripped_" + wood + "_wood")),
            Stream.of("crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "stripped_crimson_stem",
                    "stripped_warped_stem", "stripped_crimson_hyphae", "stripped_warped_hyphae"))
            .toArray(String[]::new));
    public static final TagKey<Block> PLANKS = TagKey.vanilla(Registries.BLOCK, "planks", Stream.concat(
            TagKey.woods().stream().map(wood -> wood + "_planks"),
            Stream.of("bamboo_planks", "crimson_planks", "warped_planks")).toArray(String[]::new));
    public static final TagKey<Block> DIRT = TagKey.vanilla(Registries.BLOCK, "dirt", "dirt", "grass_block",
            "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");

    private BlockTags() {
    }
}
