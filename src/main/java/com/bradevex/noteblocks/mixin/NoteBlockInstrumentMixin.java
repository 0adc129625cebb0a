/*
 * Keeps a note block that rests on a Sonorous note set to PLING, and keeps its SONOROUS flag
 * matching the block below. Placement goes through NotePlacement.applyPling. Later recomputations
 * by getStateWithInstrument and updateShape go through applySonorousInstrument, which replaces the
 * returned state only when a value actually changes.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.NotePlacement;
import com.bradevex.noteblocks.NoteProps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NoteBlock.class, priority = 1500)
public class NoteBlockInstrumentMixin {

    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true, require = 0)
    private void bradevex$plingOnPlacement(BlockPlaceContext context, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // A null result means placement was refused, so there is nothing to adjust.
        if (state == null) {
            return;
        }
        cir.setReturnValue(NotePlacement.applyPling(context, state));
    }

    @Inject(method = "getStateWithInstrument", at = @At("RETURN"), cancellable = true, require = 0)
    private void bradevex$forcePling(LevelReader level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<BlockState> cir) {
        // Runs after vanilla has chosen an instrument from nearby blocks, and overrides that
        // choice when the block below is a Sonorous note.
        applySonorousInstrument(level, pos, cir);
    }

    @Inject(method = "updateShape", at = @At("RETURN"), cancellable = true, require = 0)
    private void bradevex$updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random, CallbackInfoReturnable<BlockState> cir) {
        // updateShape runs when a neighbour changes, such as the block below being placed or
        // broken, which is when SONOROUS needs to flip.
        applySonorousInstrument(level, pos, cir);
    }

    private static void applySonorousInstrument(LevelReader level, BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        // Skipped only when both options are off. Either one alone enables both the PLING forcing
        // and the SONOROUS sync.
        if (!ModConfig.get().keepPlingOnUpdate && !ModConfig.get().enableSonorousPling) {
            return;
        }
        BlockState current = cir.getReturnValue();
        // Leaves alone any returned state that has no instrument, such as a state of a different
        // block.
        if (current == null || !current.hasProperty(NoteBlock.INSTRUMENT)) {
            return;
        }
        boolean sonorousBelow = BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()));
        NoteBlockInstrument instrument = current.getValue(NoteBlock.INSTRUMENT);
        BlockState result = current;
        // For example, vanilla picks HARP over a Sonorous note and this changes it to PLING. The
        // instrument is only ever forced toward PLING, never away from it.
        if (sonorousBelow && instrument != NoteBlockInstrument.PLING) {
            BradevexNoteBlocksMod.debug("Forcing PLING at {} (Sonorous below)", pos);
            result = result.setValue(NoteBlock.INSTRUMENT, NoteBlockInstrument.PLING);
        }
        // Checked with hasProperty because SONOROUS exists only when NoteBlockFacingMixin has
        // added it to the state definition.
        if (result.hasProperty(NoteProps.SONOROUS) && result.getValue(NoteProps.SONOROUS) != sonorousBelow) {
            result = result.setValue(NoteProps.SONOROUS, sonorousBelow);
        }
        // result is a new object only after a setValue call changed a value. Identity therefore
        // shows whether anything changed, and an unchanged return is left untouched.
        if (result != current) {
            cir.setReturnValue(result);
        }
    }
}
