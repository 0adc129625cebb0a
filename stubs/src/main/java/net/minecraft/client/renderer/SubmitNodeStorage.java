/* Stand-in for Minecraft's SubmitNodeStorage: keeps each model submitted in a frame, with its pose, render type and tint. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public record ModelSubmit(Model<?> model, PoseStack.Pose pose, RenderType renderType, int tintColor) {}

    private final List<ModelSubmit> models = new ArrayList<>();

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, Object sprite, int outlineColor) {
        models.add(new ModelSubmit(model, poseStack.last().copy(), renderType, tintColor));
    }

    public List<ModelSubmit> models() {
        return models;
    }
}
