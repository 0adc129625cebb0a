/* Stand-in for Minecraft's LevelRenderer: a frame's block entity pass, into a collector that records what was submitted. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    public SubmitNodeStorage renderLevel() {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        submitBlockEntities(new PoseStack(), new LevelRenderState(), storage);
        return storage;
    }

    /** No block entity in the stand-in has a renderer of its own. */
    private void submitBlockEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector collector) {
    }
}
