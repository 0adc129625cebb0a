/*
 * Adjusts a note block's state while it is being placed. apply first sets a horizontal facing from
 * the player's look direction. It then switches the instrument to pling and sets the sonorous flag
 * when the block below is sonorous deepslate in note mode. Both steps hand back the input state
 * unchanged for any other block, or when a setting is off or the state lacks the property.
 */
package com.bradevex.noteblocks;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public final class NotePlacement {

    private NotePlacement() {}

    /**
     * Returns the state as given unless it is a note block that carries HORIZONTAL_FACING and
     * facing is enabled in the config.
     */
    public static BlockState applyFacing(BlockPlaceContext context, BlockState state) {
        if (state == null || !state.is(Blocks.NOTE_BLOCK)) return state;

        ModConfig cfg = ModConfig.get();
        if (!cfg.enableFacing) return state;
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state;

        Direction look = context.getHorizontalDirection();
        // flipFacing turns the block toward the player: looking north gives a facing of south.
        Direction facing = cfg.flipFacing ? look.getOpposite() : look;
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    public static BlockState applyPling(BlockPlaceContext context, BlockState state) {
        if (state == null || !state.is(Blocks.NOTE_BLOCK)) return state;
        if (!state.hasProperty(NoteBlock.INSTRUMENT)) return state;
        if (!BradevexNoteBlocksMod.shouldApplySonorousPling(context)) return state;

        if (state.getValue(NoteBlock.INSTRUMENT) != NoteBlockInstrument.PLING) {
            BradevexNoteBlocksMod.debug("Setting PLING on note block at {}", context.getClickedPos());
            state = state.setValue(NoteBlock.INSTRUMENT, NoteBlockInstrument.PLING);
        }

        // The hasProperty guard keeps setValue from throwing on states that lack the sonorous
        // property.
        if (state.hasProperty(NoteProps.SONOROUS) && !state.getValue(NoteProps.SONOROUS)) {
            state = state.setValue(NoteProps.SONOROUS, true);
        }
        return state;
    }

    /**
     * Facing is applied first, so the pling step receives and keeps the rotated state.
     */
    public static BlockState apply(BlockPlaceContext context, BlockState state) {
        return applyPling(context, applyFacing(context, state));
    }
}
