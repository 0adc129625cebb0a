/*
 * Intercepts every particle the client level spawns. For a note particle emitted just above a note
 * block that sits on a Sonorous note, it swaps the single vanilla particle for the multi-particle
 * effect from SonorousNoteParticles and cancels the original. Any other particle, or any particle
 * spawned while RECURSION reports TRUE, passes through untouched.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.SonorousNoteParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class ClientLevelNoteParticleMixin {

    @Inject(method = "doAddParticle", at = @At("HEAD"), cancellable = true, require = 0)
    private void bradevex$multiNote(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow, double x,
            double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
        // Checked first so that particles spawned while RECURSION is set are never intercepted
        // again.
        if (Boolean.TRUE.equals(SonorousNoteParticles.RECURSION.get())) {
            return;
        }
        if (!ModConfig.get().enableSonorousNoteParticles) {
            return;
        }
        // Compares both the options object and its type, so a NOTE particle matches whichever of
        // the two forms it arrives in.
        if (options != ParticleTypes.NOTE && options.getType() != ParticleTypes.NOTE) {
            return;
        }
        ClientLevel level = (ClientLevel) (Object) this;
        // The note particle sits about one block above its note block. For example, y=65.7 gives
        // 64.7, which is block y=64.
        BlockPos notePos = BlockPos.containing(x, y - 1.0, z);
        BlockState noteState = level.getBlockState(notePos);
        boolean isNoteBlock = noteState.getBlock() instanceof NoteBlock || noteState.is(Blocks.NOTE_BLOCK);
        if (!isNoteBlock) {
            // Second try for particles spawned lower. With y=64.9, y-1 gives block 63, which
            // misses, while y-0.2 gives 64.7, which is block 64.
            BlockPos alt = BlockPos.containing(x, y - 0.2, z);
            BlockState altState = level.getBlockState(alt);
            if (altState.getBlock() instanceof NoteBlock || altState.is(Blocks.NOTE_BLOCK)) {
                notePos = alt;
                isNoteBlock = true;
            }
        }
        if (!isNoteBlock) {
            return;
        }
        // The effect applies only when the block under the note block is a Sonorous note.
        BlockState below = level.getBlockState(notePos.below());
        if (!BradevexNoteBlocksMod.isSonorousNote(below)) {
            return;
        }
        BradevexNoteBlocksMod.debug("doAddParticle multi-note at {} alwaysShow={}", notePos, alwaysShow);
        // Of the velocity arguments, only xd is forwarded to the replacement effect.
        SonorousNoteParticles.spawn(level, options, x, y, z, xd);
        // Cancelling stops the vanilla single particle from being drawn on top of the replacement.
        ci.cancel();
    }
}
