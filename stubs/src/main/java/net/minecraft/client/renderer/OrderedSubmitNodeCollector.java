/* Stand-in for Minecraft's OrderedSubmitNodeCollector: where a frame's models are submitted. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface OrderedSubmitNodeCollector {
    /** sprite: an atlas sprite to draw with, or null for the render type's texture. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, Object sprite, int outlineColor);
}
