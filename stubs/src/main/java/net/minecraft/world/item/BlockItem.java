/* Stand-in for Minecraft's BlockItem: placing its block where a player clicked. */
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    /** True when the block was placed: the spot is free and the block gave a state for it. */
    public boolean place(BlockPlaceContext context) {
        if (!context.getLevel().getBlockState(context.getClickedPos()).isAir()) return false;
        BlockState state = block.getStateForPlacement(context);
        return state != null && context.getLevel().setBlock(context.getClickedPos(), state, 3);
    }
}
