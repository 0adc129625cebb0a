/* Stand-in for Minecraft's LevelRenderState: what a frame draws of the level (nothing the stand-in keeps). */
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
