/*
 * Adds a horizontal facing and the two Sonorous flags from NoteProps to every note block state. It
 * then passes each placement state through NotePlacement.apply, so those properties take values
 * from the placement context. Both steps run here because setReturnValue cancels, so
 * NoteBlockInstrumentMixin's hook on the same return never runs.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.NotePlacement;
import com.bradevex.noteblocks.NoteProps;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NoteBlock.class, priority = 1500)
public class NoteBlockFacingMixin {

    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"), require = 0)
    private void bradevex$addFacing(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        // Appended at TAIL after the vanilla properties. Setting these properties on a note block
        // state works only because they are registered here.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, NoteProps.SONOROUS, NoteProps.SONOROUS_ERROR);
    }

    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true, require = 0)
    private void bradevex$placementFacing(BlockPlaceContext context, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // A null result means vanilla refused the placement, and it is left that way.
        if (state == null) {
            return;
        }
        // setReturnValue cancels, so NoteBlockInstrumentMixin's hook on the same return never runs:
        // apply does both facing and pling here.
        cir.setReturnValue(NotePlacement.apply(context, state));
    }
}
