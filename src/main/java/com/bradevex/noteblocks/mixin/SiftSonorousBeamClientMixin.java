/*
 * Hooks the external Sonorous deepslate block entity and, after each loadAdditional, passes the
 * entity to both client effects. The hook therefore fires on every data load, whether from a sync
 * or from chunk loading. @Pseudo and require = 0 keep loading from failing when the target is
 * missing.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.client.SonorousAmbientWave;
import com.bradevex.noteblocks.client.SonorousErrorFlash;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each incoming data load of a Beam (Sonorous deepslate) block entity to
 * {@link SonorousErrorFlash} and {@link SonorousAmbientWave}.
 */
@Pseudo
@Mixin(targets = "mielon.thesift.block.entity.SonorousDeepslateBlockEntity")
public abstract class SiftSonorousBeamClientMixin {

    /**
     * TAIL runs after the block entity has read its new data, so both handlers see the updated
     * state.
     */
    @Inject(method = "loadAdditional", at = @At("TAIL"), require = 0)
    private void bradevex$onBeamSync(ValueInput input, CallbackInfo ci) {
        // Error flash is notified before the ambient wave, and both get the same block entity
        // instance.
        SonorousErrorFlash.onSiftBeamLoaded((BlockEntity) (Object) this);
        SonorousAmbientWave.onSiftBeamLoaded((BlockEntity) (Object) this);
    }
}
