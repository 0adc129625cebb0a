/*
 * Adjusts the block state picked for a newly placed note block and leaves null or any other
 * block's state unchanged. When the config enables it and the state has a horizontal facing
 * property, the block is turned back toward the placer; then the instrument is switched to PLING
 * if the mod's check on the placement context allows it.
 */
package com.bradevex.noteblocks;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public final class NotePlacementFix {
    private NotePlacementFix() {
    }

    public static BlockState apply(BlockPlaceContext context, BlockState state) {
        if (state == null || !state.is(Blocks.NOTE_BLOCK)) {
            return state;
        }

        if (ModConfig.get().enableFacing && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // The opposite of the placer's horizontal direction makes the block face them: a
            // player looking north gets a block facing south.
            Direction facing = context.getHorizontalDirection().getOpposite();
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }

        // States already set to PLING are skipped, so the debug line and setValue run only when
        // the instrument really changes.
        if (state.hasProperty(NoteBlock.INSTRUMENT)
                && state.getValue(NoteBlock.INSTRUMENT) != NoteBlockInstrument.PLING
                && BradevexNoteBlocksMod.shouldApplySonorousPling(context)) {
            BradevexNoteBlocksMod.debug("Setting PLING on note block at {}", context.getClickedPos());
            state = state.setValue(NoteBlock.INSTRUMENT, NoteBlockInstrument.PLING);
        }
        return state;
    }
}
