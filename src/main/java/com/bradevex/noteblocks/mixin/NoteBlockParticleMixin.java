/*
 * Redirects the addParticle call inside NoteBlock.triggerEvent. On the client, a note particle
 * above a note block that sits on a Sonorous note goes to SonorousNoteParticles.spawn instead.
 * Every other case calls addParticle with the original arguments, so vanilla output is kept.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.BradevexNoteBlocksMod;
import com.bradevex.noteblocks.ModConfig;
import com.bradevex.noteblocks.SonorousNoteParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = NoteBlock.class, priority = 1500)
public class NoteBlockParticleMixin {

    @Redirect(method = "triggerEvent", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
            require = 0)
    private void bradevex$sonorousNotes(Level level, ParticleOptions options, double x, double y, double z, double xd,
            double yd, double zd) {
        // While RECURSION reports TRUE, the particle passes straight through to the normal call.
        if (Boolean.TRUE.equals(SonorousNoteParticles.RECURSION.get())) {
            level.addParticle(options, x, y, z, xd, yd, zd);
            return;
        }
        // Nothing is replaced on the server or when the option is off. The original call still
        // runs.
        if (!level.isClientSide() || !ModConfig.get().enableSonorousNoteParticles) {
            level.addParticle(options, x, y, z, xd, yd, zd);
            return;
        }
        // Compares both the options object and its type to recognise NOTE particles.
        boolean isNote = options == ParticleTypes.NOTE || options.getType() == ParticleTypes.NOTE;
        if (isNote) {
            // The particle spawns about one block above its note block, so y-1 finds the note
            // block. Unlike the client-level hook, there is no second, lower lookup here.
            BlockPos notePos = BlockPos.containing(x, y - 1.0, z);
            BlockState below = level.getBlockState(notePos.below());
            if (BradevexNoteBlocksMod.isSonorousNote(below)) {
                BradevexNoteBlocksMod.debug("NoteBlock triggerEvent multi-note at {}", notePos);
                SonorousNoteParticles.spawn(level, options, x, y, z, xd);
                // Returning here skips addParticle, so the vanilla single particle is dropped in
                // favour of the effect.
                return;
            }
        }
        level.addParticle(options, x, y, z, xd, yd, zd);
    }
}
