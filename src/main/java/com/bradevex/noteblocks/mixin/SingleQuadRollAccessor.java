/*
 * Generated accessor that lets the flight mixin read and write a SingleQuadParticle's current
 * roll, and write its previous roll, for rotation interpolation.
 */
package com.bradevex.noteblocks.mixin;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link SingleQuadParticle}'s roll fields so flight motion can drive
 * the sprite's rotation.
 */
@Mixin(SingleQuadParticle.class)
public interface SingleQuadRollAccessor {
    @Accessor("roll")
    float bradevex$getRoll();

    @Accessor("roll")
    void bradevex$setRoll(float roll);

    /**
     * Only a setter exists for oRoll, because callers only copy the old roll into it.
     */
    @Accessor("oRoll")
    void bradevex$setORoll(float roll);
}
