/*
 * Defines a two-block-tall block whose lower and upper halves share one facing and keep each other
 * alive. Placement is refused unless the cell above is free and inside the build height. The game
 * places the lower half and setPlacedBy then adds the upper half. updateShape turns either half
 * into air once its partner is no longer the opposite half of this block, so removing one removes
 * both. Using either half on the server opens a HeadquartersTerminalMenu bound to the lower half's
 * position.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.HeadquartersTerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The two-block-tall Headquarters terminal. The lower and upper halves carry the matching parts of the
 * terminal model and face the player who placed it; using either half opens the research terminal.
 */
public final class HeadquartersTerminalBlock extends Block {
    /**
     * Horizontal facing only: four values, never up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public HeadquartersTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every new state starts as the lower half facing north; placement overrides the facing,
        // and only setPlacedBy switches a state to UPPER.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor and
        // the other methods would throw.
        builder.add(FACING, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The upper half needs room above.
        if (pos.getY() >= level.getMaxBuildHeight() - 1
                || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            // Returning null makes the game cancel the placement. Example: with a build height of
            // 320, a click at y 319 is refused because the upper half would have to go to y 320.
            return null;
        }
        // The facing is the opposite of the direction the player looks, so the front turns toward
        // the placer; HALF stays LOWER from the default state.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half copies the lower state, facing included, with only HALF changed;
        // UPDATE_ALL notifies neighbours and clients. getStateForPlacement already checked that
        // this cell can be replaced.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // A half whose partner is gone goes with it.
        if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
                && !(neighbor.is(this) && neighbor.getValue(HALF) != half)) {
            // Example: a lower half told from above that its neighbour is now air or another block
            // becomes air itself; updates from the other sides fall through to the default
            // handling.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports success; the server branch below opens the menu and syncs it to
        // the client.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // The menu stays valid while the player is in reach of the lower half.
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        // The game supplies the menu id and the opener; only the access position is chosen here,
        // and the block's name becomes the screen title.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, opener) -> new HeadquartersTerminalMenu(id, ContainerLevelAccess.create(level, base)),
                getName()));
        // CONSUME on the server marks the use as handled.
        return InteractionResult.CONSUME;
    }
}
