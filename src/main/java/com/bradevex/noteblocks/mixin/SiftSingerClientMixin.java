/*
 * Hooks the external singer entity by name and passes the entity to SonorousAmbientWave on every
 * tick. @Pseudo and require = 0 keep loading from failing when that class is missing.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.client.SonorousAmbientWave;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards each tick of Sift's singer entity to {@link SonorousAmbientWave}.
 */
@Pseudo
@Mixin(targets = "mielon.thesift.entity.SingerEntity")
public abstract class SiftSingerClientMixin {

    /**
     * HEAD placement means the hook sees the entity before the singer's own tick logic runs.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void bradevex$onSingerTick(CallbackInfo ci) {
        SonorousAmbientWave.onSiftSingerTick((Entity) (Object) this);
    }
}
