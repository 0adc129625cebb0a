/*
 * Runs at the start of the client level's setBlock and compares the block still at the position
 * with the incoming state. A Sift portal replaced by anything that is not a lit portal signals
 * SonorousNoteMemory that the portal closed. A note block appearing or vanishing directly above a
 * Sonorous note is reported as a placement or a removal. Removals are reported only when
 * PortalFinder finds a portal for that position. Nothing is checked while Sonorous note particles
 * are disabled in the config.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.SonorousNoteMemory;
import com.bradevex.noteblocks.SonorousNoteMemoryServer;
import com.bradevex.noteblocks.client.flight.PortalFinder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side watch of note blocks placed or removed above a Sonorous note, and of Sift portals closing.
 */
@Mixin(value = ClientLevel.class, priority = 1500)
public class ClientLevelNoteBlockWatchMixin {

    /**
     * Matches by registry id text, so no Sift class is referenced. Air returns false before any
     * registry lookup.
     */
    private static boolean isSiftPortal(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "the_sift:sift_portal".equals(id.toString());
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), require = 0)
    private void bradevex$watchNoteBlocks(BlockPos pos, BlockState newState, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        if (!ModConfig.get().enableSonorousNoteParticles) {
            return;
        }
        ClientLevel level = (ClientLevel) (Object) this;
        // Because the hook runs at HEAD, this is still the block being replaced. The hook also
        // fires when setBlock later fails.
        BlockState oldState = level.getBlockState(pos);
        if (isSiftPortal(oldState) && !SonorousNoteMemoryServer.isLitPortal(newState)) {
            SonorousNoteMemory.onPortalClosed();
        }
        boolean oldNote = oldState.is(Blocks.NOTE_BLOCK);
        boolean newNote = newState.is(Blocks.NOTE_BLOCK);
        // A retune (note block to note block) and a change between two non-note blocks both stop
        // here. The client only reacts to a note block appearing or disappearing.
        if (oldNote == newNote) {
            return;
        }
        // The Sonorous check looks at the block under the changed position, whether the note block
        // is arriving or leaving.
        if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
            return;
        }
        if (oldNote && !newNote) {
            // A null result means no portal was found for this position, so the removal is not
            // recorded.
            if (PortalFinder.find(level, pos) == null) {
                return;
            }
            // A state without a NOTE property is recorded as pitch 0.
            int note = oldState.hasProperty(BlockStateProperties.NOTE)
                    ? oldState.getValue(BlockStateProperties.NOTE) : 0;
            // The position may be a mutable one that the caller reuses, so a fixed copy is handed
            // on.
            SonorousNoteMemory.onNoteBlockRemoved(level, pos.immutable(), note);
        } else if (!oldNote && newNote) {
            SonorousNoteMemory.onNoteBlockPlaced(level, pos.immutable(), newState);
        }
    }
}
