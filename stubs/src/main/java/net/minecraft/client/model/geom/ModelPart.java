/* Stand-in for Minecraft's ModelPart: a baked part, its boxes and its named children. */
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

public record ModelPart(List<Cube> cubes, PartPose pose, Map<String, ModelPart> children) {
    /** A box from its corner and size, textured from (u, v) on the layer's sheet. */
    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {}
}
