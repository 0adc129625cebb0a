/*
 * Adds NoteLasers' laser submissions into the level renderer's frame, right after all block
 * entities have been submitted, using the same node collector.
 */
package com.bradevex.noteblocks.mixin;

import com.bradevex.noteblocks.client.laser.NoteLasers;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Submits Sonorous beam-note lasers through the vanilla node collector pipeline. */
@Mixin(LevelRenderer.class)
public abstract class NoteLaserSubmitMixin {

    /**
     * TAIL queues the lasers after every block entity in the same submission pass.
     */
    @Inject(method = "submitBlockEntities", at = @At("TAIL"), require = 0)
    private void bradevex$submitNoteBeamLasers(PoseStack poseStack, LevelRenderState levelRenderState,
            SubmitNodeCollector submitNodeCollector, CallbackInfo ci) {
        // The cast throws unless the collector passed in is also an OrderedSubmitNodeCollector.
        NoteLasers.submit((OrderedSubmitNodeCollector) submitNodeCollector);
    }
}
