/*
 * Hooks the external SonorousBeams class by name and reports each Beam group failure to
 * SonorousNoteMemoryServer with its level. @Pseudo and require = 0 let the game load when that
 * class or method is absent. The TAIL injection fires only when failGroup reaches its final
 * return.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.SonorousNoteMemoryServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a Beam group failing its puzzle ({@code SonorousBeams.failGroup})
 * to {@link SonorousNoteMemoryServer}.
 */
@Pseudo
@Mixin(targets = "mielon.thesift.portal.SonorousBeams")
public abstract class SiftBeamsServerMixin {

    @Inject(method = "failGroup", at = @At("TAIL"), require = 0)
    private static void bradevex$onSequenceError(ServerLevel level, BlockPos groupPos, CallbackInfo ci) {
        // The ServerLevel is passed on as a plain Level; the failing group's position is not
        // forwarded.
        SonorousNoteMemoryServer.onSiftError(level);
    }
}
