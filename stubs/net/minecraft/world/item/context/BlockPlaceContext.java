// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.context.BlockPlaceContext (plain, working).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** A block item's placement: the clicked block when it can be replaced, else the block against the face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getHitResult());
        BlockPos clicked = super.getClickedPos();
        this.replaceClicked = getLevel().getBlockState(clicked).canBeReplaced(this);
        this.relativePos = replaceClicked ? clicked : clicked.relative(getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(relativePos).canBeReplaced(this);
    }
}
