/* Stand-in for Minecraft's Variant: a model id and its rotation. */
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Quadrant;

import net.minecraft.resources.Identifier;

public record Variant(Identifier modelLocation, SimpleModelState modelState) {
    public Variant(Identifier modelLocation) {
        this(modelLocation, new SimpleModelState(Quadrant.R0, Quadrant.R0));
    }

    public Variant withYRot(Quadrant y) {
        return new Variant(modelLocation, new SimpleModelState(modelState.x(), y));
    }

    /**
     * Keeps no uvLock flag, which Minecraft's SimpleModelState also carries.
     */
    public record SimpleModelState(Quadrant x, Quadrant y) {}
}
