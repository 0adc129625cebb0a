/*
 * Server-side tracking of note blocks above a Sonorous note, and of Sift portals closing. The
 * setBlock HEAD hook reads the old state and reports a portal closing or a note retune at once.
 * For a note block appearing or vanishing, it pushes a {kind, pitch} pair onto a per-thread stack.
 * The TAIL hook pops the newest pair and forwards it to SonorousNoteMemoryServer only if setBlock
 * returned true. The destroyBlock and removeBlock hooks report removals straight away at their
 * HEAD, without waiting for a result. Everything is skipped when the Sonorous particle option is
 * off.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.SonorousNoteMemoryServer;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server-side detection of note block place/remove/tune above a Sonorous note,
 * and of Sift portals closing. The old state is captured at the HEAD of
 * {@code setBlock} and applied at its TAIL once the change succeeded.
 */
@Mixin(Level.class)
public abstract class LevelBlockWatchMixin {

    /**
     * Matches by registry id text so no Sift class is referenced. Air is rejected before the
     * lookup.
     */
    private static boolean isSiftPortal(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "the_sift:sift_portal".equals(id.toString());
    }

    /**
     * Captured old-state information for an in-flight {@code setBlock} call that
     * we want to observe. Pushed at HEAD and consumed at the TAIL.
     */
    private static final ThreadLocal<ArrayDeque<int[]>> dnb$captured = new ThreadLocal<>();

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), require = 0)
    private void dnb$captureNoteChange(BlockPos pos, BlockState newState, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        if (!ModConfig.get().enableSonorousNoteParticles) {
            return;
        }
        Level level = (Level) (Object) this;
        // ClientLevel is also a Level, so this hook fires on the client too and must stop here.
        if (level.isClientSide()) {
            return;
        }
        // Read at HEAD, so this is the block about to be replaced.
        BlockState oldState = level.getBlockState(pos);
        if (isSiftPortal(oldState) && !SonorousNoteMemoryServer.isLitPortal(newState)) {
            // Reported immediately, whether or not setBlock then succeeds.
            SonorousNoteMemoryServer.onPortalClosed(level);
        }
        boolean oldNote = oldState.is(Blocks.NOTE_BLOCK);
        boolean newNote = newState.is(Blocks.NOTE_BLOCK);

        // A note block replaced by a note block counts as a retune. It is reported with the new
        // pitch right away and never touches the stack.
        if (oldNote && newNote) {
            if (BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))
                    && newState.hasProperty(BlockStateProperties.NOTE)) {
                // The new state's NOTE value is sent, not the old one, because the tune that
                // results is what gets recorded.
                SonorousNoteMemoryServer.onNoteBlockTuned(level, pos.immutable(),
                        newState.getValue(BlockStateProperties.NOTE));
            }
            return;
        }
        // After the retune case, equal flags mean neither state is a note block.
        if (oldNote == newNote) {
            return;
        }
        if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
            // Only note blocks above a Sonorous note are tracked.
            return;
        }

        // Each thread gets its own stack, created on first use. Only calls that pass every filter
        // above push an entry.
        ArrayDeque<int[]> stack = dnb$captured.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            dnb$captured.set(stack);
        }
        int kind = oldNote ? 1 : 2; // 1=removal, 2=placement
        // Only removals carry a real pitch. Placements record 0, and the TAIL hook never reads it.
        int note = (oldNote && oldState.hasProperty(BlockStateProperties.NOTE))
                ? oldState.getValue(BlockStateProperties.NOTE) : 0;
        stack.addLast(new int[] { kind, note });
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("TAIL"), require = 0)
    private void dnb$applyNoteChange(BlockPos pos, BlockState newState, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        // Runs on every setBlock and returns at once when no entry is waiting.
        ArrayDeque<int[]> stack = dnb$captured.get();
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Popped before the success check, so a failed call still consumes the entry its HEAD
        // pushed.
        int[] captured = stack.pollLast();
        // A false return means setBlock made no change, so nothing is reported.
        if (!cir.getReturnValueZ()) {
            return;
        }
        Level level = (Level) (Object) this;
        BlockPos immutable = pos.immutable();
        // Kind 1 is a removal carrying the old pitch. Any other kind is a placement.
        if (captured[0] == 1) {
            SonorousNoteMemoryServer.onNoteBlockRemoved(level, immutable, captured[1]);
        } else {
            SonorousNoteMemoryServer.onNoteBlockPlaced(level, immutable);
        }
    }

    @Inject(method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z",
            at = @At("HEAD"), require = 0)
    private void dnb$captureDestroy(BlockPos pos, boolean drop, Entity breaker, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        // Delegates to the shared immediate-removal check.
        dnb$captureRemoval(pos);
    }

    @Inject(method = "removeBlock(Lnet/minecraft/core/BlockPos;Z)Z",
            at = @At("HEAD"), require = 0)
    private void dnb$captureRemove(BlockPos pos, boolean moved, CallbackInfoReturnable<Boolean> cir) {
        // Delegates to the same check as destroyBlock.
        dnb$captureRemoval(pos);
    }

    /**
     * Unlike the setBlock path, this reports as soon as it is called, using the pitch of the note
     * block still in place. It does not wait for the operation to succeed.
     */
    private void dnb$captureRemoval(BlockPos pos) {
        if (!ModConfig.get().enableSonorousNoteParticles) {
            return;
        }
        Level level = (Level) (Object) this;
        if (level.isClientSide()) {
            return;
        }
        BlockState oldState = level.getBlockState(pos);
        if (!oldState.is(Blocks.NOTE_BLOCK)) {
            return;
        }
        if (!BradevexNoteBlocksMod.isSonorousNote(level.getBlockState(pos.below()))) {
            return;
        }
        // A state without a NOTE property is reported as pitch 0.
        SonorousNoteMemoryServer.onNoteBlockRemoved(level, pos.immutable(),
                oldState.hasProperty(BlockStateProperties.NOTE)
                        ? oldState.getValue(BlockStateProperties.NOTE) : 0);
    }
}
